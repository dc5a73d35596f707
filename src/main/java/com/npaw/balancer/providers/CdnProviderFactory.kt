/*
 * Keeps one CdnProvider per CDN name, shared across calls, and remembers which providers each
 * OkHttp Call was bound to. getAndBindProviders builds or refreshes providers from the settings'
 * active CDN list and records that list under the call. getProviders looks providers up by
 * settings or by call without creating any. getAndUnbindProviders drops the call's entry. Both
 * maps are concurrent, so binding and lookups can happen on different threads.
 */
package com.npaw.balancer.providers

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.shared.core.NpawCore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import okhttp3.Call
import okhttp3.OkHttpClient

class CdnProviderFactory(
    private val accountCode: String,
    private val options: BalancerOptions,
    private val coreAnalytics: NpawCore,
    private val okHttpClient: OkHttpClient,
    private val apiHost: String,
) : ProviderFactory {

    private val cdnListsByName: ConcurrentMap<String, CdnProvider> = ConcurrentHashMap()
    private val cdnListsByCall: ConcurrentMap<Call, List<CdnProvider>> = ConcurrentHashMap()

    override fun getAndBindProviders(settings: Settings, call: Call): List<CdnProvider> {
        val activeCdnList = settings.activeCdnList
        val providers = ArrayList<CdnProvider>(activeCdnList.size)
        for (cdnInfo in activeCdnList) {
            // An existing provider is given the newest CDN info for its name before it is reused.
            cdnListsByName[cdnInfo.name]?.let { it.info = cdnInfo }
            var cdnProvider = cdnListsByName[cdnInfo.name]
            if (cdnProvider == null) {
                cdnProvider = CdnProvider(
                    accountCode,
                    options,
                    settings,
                    cdnInfo,
                    coreAnalytics,
                    okHttpClient,
                    apiHost,
                )
                // putIfAbsent keeps whichever provider another thread stored first, so each name
                // maps to one instance even under a race, and the one just built is then
                // discarded.
                cdnProvider = cdnListsByName.putIfAbsent(cdnInfo.name, cdnProvider) ?: cdnProvider
            }
            providers.add(cdnProvider)
        }
        // Binding the same call again replaces its earlier list.
        cdnListsByCall[call] = providers
        return providers
    }

    override fun getProviders(settings: Settings): List<CdnProvider> {
        val activeCdnList = settings.activeCdnList
        val providers = mutableListOf<CdnProvider>()
        for (cdnInfo in activeCdnList) {
            // Names never bound through getAndBindProviders are skipped, so the result can be
            // shorter than the active list, or empty.
            cdnListsByName[cdnInfo.name]?.let { providers.add(it) }
        }
        return providers
    }

    override fun getProviders(call: Call): List<CdnProvider> {
        return cdnListsByCall[call] ?: emptyList()
    }

    /**
     * An unknown or already unbound call yields an empty list.
     */
    override fun getAndUnbindProviders(call: Call): List<CdnProvider> {
        return cdnListsByCall.remove(call) ?: emptyList()
    }
}
