/*
 * Contract for provider sources: bind providers to a call, look them up by settings or by call,
 * and unbind them when the call ends.
 */
package com.npaw.balancer.providers

import com.npaw.balancer.models.api.Settings
import okhttp3.Call

interface ProviderFactory {
    fun getAndBindProviders(settings: Settings, call: Call): List<Provider>
    fun getProviders(settings: Settings): List<Provider>
    fun getProviders(call: Call): List<Provider>
    fun getAndUnbindProviders(call: Call): List<Provider>

    fun onManifestDownload(urlString: String) {}
    fun onManifestApiSettings(manifestSettings: Settings, manifestUrl: String) {}
    fun destroy() {}
}
