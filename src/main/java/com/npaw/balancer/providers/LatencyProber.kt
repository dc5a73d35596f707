/*
 * Repeatedly probes CDN providers by replaying the most recent video segment request through each
 * provider that qualifies. probeCdnsEndlessly loops until its coroutine is cancelled. In each
 * burst it gathers providers from all factories, filters them with shouldBeProbed, probes them
 * with a client derived from the shared OkHttp client, and waits between calls and between bursts.
 * lastDownloadedVideoSegmentRequest is set from outside, and without a recent one no provider is
 * probed.
 */
package com.npaw.balancer.providers

import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.ChunkRequest
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.utils.extensions.unbanAllIfAllBanned
import com.npaw.bolina.BolinaService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient

class LatencyProber(
    private val providerFactories: List<ProviderFactory>,
    private val okHttpClientProvider: Balancer.OkHttpClientProvider,
    private val bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
    private val ioDispatcher: CoroutineDispatcher,
    private val options: BalancerOptions,
) {
    private var previousOkHttpClient: OkHttpClient? = null
    private lateinit var localOkHttpClient: OkHttpClient

    var lastDownloadedVideoSegmentRequest: ChunkRequest? = null

    /**
     * The probe client is rebuilt only when the provider hands out a different base client, so one
     * instance is reused across bursts. Its timeouts come from the settings passed at that
     * rebuild, and a change in settings alone does not rebuild it.
     */
    private fun provideProbeHTTPClient(manifestSettings: Settings): OkHttpClient {
        // The null check makes the first call take this branch, so the lateinit localOkHttpClient
        // is always assigned before it is read.
        return if (previousOkHttpClient == null || previousOkHttpClient != okHttpClientProvider.okHttpClient) {
            previousOkHttpClient = okHttpClientProvider.okHttpClient
            localOkHttpClient =
                (okHttpClientProvider.okHttpClient.newBuilder())
                    .connectTimeout(manifestSettings.latencyProbeSettings.callTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                    .readTimeout(manifestSettings.latencyProbeSettings.callTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                    .callTimeout(manifestSettings.latencyProbeSettings.callTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                    .build()
            localOkHttpClient
        } else {
            localOkHttpClient
        }
    }

    /**
     * A Bolina provider is one whose provider is CODAVEL and whose name contains BOLINA. It is
     * probed only when its estimate beats the settings minimum and every other provider is valid
     * and slower. For example, with a 2 Mbps minimum, Bolina at 5 Mbps and another valid provider
     * at 3 Mbps, it is probed. If that other provider is at 6 Mbps, it is not.
     */
    private fun shouldBeProbed(
        provider: Provider,
        providers: List<Provider>,
        settings: Settings,
        probeOnlyOnBanned: Boolean,
    ): Boolean {
        if (!provider.probingEnabled) {
            return false
        }
        if (probeOnlyOnBanned && !provider.isBanned) {
            return false
        }
        val isBolinaProvider = provider is CdnProvider && provider.info.provider == "CODAVEL" && provider.info.name.contains("BOLINA")
        return if (isBolinaProvider) {
            // A Bolina provider with no bandwidth estimate yet is never probed.
            val emaBandwidthBitsPerSecond = provider.emaBandwidthBitsPerSecond ?: return false
            val isBolinaFast = emaBandwidthBitsPerSecond > settings.bolinaMinimumBandwidthBitsPerSecond
            if (!isBolinaFast) {
                return false
            }
            // Every other provider must be valid and slower. One with no estimate counts as
            // Double.MAX_VALUE, so it blocks probing.
            providers.all { it === provider || it.isValid() && (it.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE) < emaBandwidthBitsPerSecond }
        } else {
            true
        }
    }

    suspend fun probeCdnsEndlessly(
        manifestSettings: Settings,
        probeOnlyOnBanned: Boolean,
    ) {
        // Cancellation is checked here at the start of each burst, and the delay calls also stop
        // on cancellation.
        while (coroutineContext.isActive) {
            val probeHTTPClient = provideProbeHTTPClient(manifestSettings)
            val providers = mutableListOf<Provider>()
            // Factories return only providers they already created, so probing covers CDNs that
            // some call has bound.
            providerFactories.forEach { factory ->
                providers.addAll(factory.getProviders(manifestSettings))
            }
            for (provider in providers) {
                val doProbing = shouldBeProbed(provider, providers, manifestSettings, probeOnlyOnBanned)
                if (doProbing) {
                    // The settings expiration overrides the options one when present. For example,
                    // a request stamped 10,000 with a 5,000 ms expiration is used until the clock
                    // reaches 15,000. After that, continue skips the provider without any delay.
                    val chunkRequest =
                        lastDownloadedVideoSegmentRequest?.let { chunkRequest ->
                            val expirationMilliseconds = manifestSettings.latencyProbeSettings.chunkExpirationProbingMs ?: options.chunkExpirationProbingMs
                            val expirationMilliTimestamp = chunkRequest.timestamp + expirationMilliseconds
                            val now = System.currentTimeMillis()
                            if (expirationMilliTimestamp > now) chunkRequest else null
                        } ?: continue
                    val request = chunkRequest.request
                    provider.probe(request, probeHTTPClient, bolinaProxyReference, ioDispatcher)
                    // The settings' noProbing flag takes precedence over the options' value.
                    val noProbing = manifestSettings.noProbing ?: options.noProbing
                    providers.unbanAllIfAllBanned(noProbing)
                    // This short pause follows only a provider that was actually probed, and
                    // skipped providers add no wait.
                    delay(manifestSettings.latencyProbeSettings.timeBetweenCallsMilliseconds)
                }
            }
            // The pause between bursts runs even when nothing was probed, so the loop never spins
            // without waiting.
            delay(manifestSettings.latencyProbeSettings.timeBetweenBurstsMilliseconds)
        }
    }
}
