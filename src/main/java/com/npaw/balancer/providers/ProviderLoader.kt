/*
 * Routes each intercepted OkHttp request through an ordered list of CDN providers and falls back
 * to the unmodified chain when none of them returns a response. onManifestAPISettings runs
 * whenever the CDN list is refreshed: it restarts the endless latency probing and creates or
 * updates the shared Bolina proxy. intercept applies the CDN timeouts and asks ActiveSwitcher for
 * the provider order. It then tries each provider, records provider switches and quality failures
 * in StatsCollector, and remembers the winning provider and request for the prober. The proxy
 * reference, the last-segment provider and the last chunk request are shared with LatencyProber
 * and the providers. destroy releases the proxy before it cancels the scope.
 */
package com.npaw.balancer.providers

import android.content.Context
import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.ChunkRequest
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.models.stats.CdnRequestStatus
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.isManifest
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.balancer.utils.extensions.unbanAllIfAllBanned
import com.npaw.bolina.BolinaService
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Response

internal class ProviderLoader(
    internal val accountCode: String,
    internal val options: BalancerOptions,
    private val context: Context,
    private val providerFactories: List<ProviderFactory>,
    private val statsCollector: StatsCollector,
    internal val diagnostics: BalancerDiagnostics,
    private val core: NpawCore,
    okHttpClientProvider: Balancer.OkHttpClientProvider,
    defaultDispatcher: CoroutineDispatcher,
    ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Starts as null and is filled by updateBolinaSettings. destroy sets it back to null. The same
     * reference is passed to LatencyProber and to every provider attempt in intercept, so they all
     * see the current proxy.
     */
    private val bolinaProxyReference = AtomicReference<BolinaService.Proxy?>(null)
    /**
     * Serializes proxy creation, update and destruction across launched coroutines, so that only
     * one of them changes the proxy at a time.
     */
    private val bolinaProxyMutex = Mutex()

    /**
     * Because of the SupervisorJob, a failure in one launched child does not cancel the probing or
     * the Bolina setup running beside it. Uncaught throwables are logged and reported to
     * diagnostics instead.
     */
    private val scope = CoroutineScope(SupervisorJob() + defaultDispatcher + CoroutineExceptionHandler { _, throwable ->
        Log.balancer.error(throwable.toString())
        diagnostics.registerApiThrowable(throwable)
    })

    /**
     * Counts the intercepts where every provider failed. It is only ever incremented, and its
     * current value goes to stats on every intercept.
     */
    private val cdnLoaderFailures = AtomicInteger()

    /**
     * Holds the single probing loop for the current CDN list. onManifestAPISettings cancels it and
     * replaces it on each refresh.
     */
    private var probeJob: Job? = null

    internal val latencyProber = LatencyProber(providerFactories, okHttpClientProvider, bolinaProxyReference, ioDispatcher, options)

    private val activeSwitcher = ActiveSwitcher(providerFactories, diagnostics, options)

    internal val deviceId: String? = core.coreParams.getDeviceId()
    /**
     * The first call only creates the proxy from the account code and device id. The config is
     * applied through updateConfig only on later calls, once a proxy already exists.
     */
    private suspend fun updateBolinaSettings(accountCode: String, uuid: String?, config: String?) = coroutineScope {
        bolinaProxyMutex.withLock {
            try {
                val proxy = bolinaProxyReference.get()
                if (proxy == null) {
                    val newProxy = BolinaService.Proxy.createOrNull(context, accountCode, uuid)
                    // If another writer has already stored a proxy, the newly created one is
                    // destroyed so that no second proxy stays alive.
                    if (!bolinaProxyReference.compareAndSet(null, newProxy)) {
                        newProxy?.destroy()
                    }
                } else {
                    proxy.updateConfig(config)
                }
            } catch (throwable: NoClassDefFoundError) {
                Log.balancer.debug("Ignoring Bolina setup because of missing Bolina addon dependency")
            }
        }
    }

    fun onManifestAPISettings(manifestSettings: Settings) {
        probeJob?.cancel("CDN List has been refreshed")
        // Clears the last chunk request so the new probing loop does not reuse a request made
        // against the previous CDN list.
        latencyProber.lastDownloadedVideoSegmentRequest = null
        probeJob = scope.launch {
            val useActiveSwitching = manifestSettings.activeSwitching != SwitchingMethod.NONE
            // Values from the manifest settings override the local options when they are non-null.
            // For example, with noProbing null in settings, options.noProbing false and
            // activeSwitching CDN_PRIORITY, probing starts.
            val noProbing = manifestSettings.noProbing ?: options.noProbing
            val probeOnlyOnBanned = manifestSettings.probeOnlyOnBanned ?: options.probeOnlyOnBanned

            if (noProbing || !useActiveSwitching) {
                return@launch
            }

            latencyProber.probeCdnsEndlessly(manifestSettings, probeOnlyOnBanned)
        }
        scope.launch {
            Log.balancer.debug("CDN List has been refreshed. Active CDNs:")
            manifestSettings.activeCdnList.forEach {
                Log.balancer.debug("\tCDN ${it.name} from Provider ${it.provider}${if (it.provider == "CODAVEL" && it.name.contains("BOLINA")) " (Bolina)" else ""}${if (it.provider == "STREBOOS" || it.provider == "STREBOPX") " (StreamBooster)" else ""}")
                // Runs once for each matching CDN entry. Because of the mutex, a second match
                // reaches the updateConfig branch.
                if (it.provider == "CODAVEL" && it.name.contains("BOLINA")) {
                    updateBolinaSettings(accountCode, deviceId, manifestSettings.nativeConfig)
                }
            }
        }
    }

    @Throws(IOException::class)
    fun intercept(chain: Interceptor.Chain, settings: Settings): Response {
        val call = chain.call()
        val request = chain.request()

        val timeoutAppliedChain = applyTimeouts(chain, settings)

        // Asks ActiveSwitcher for the providers in the order they should be tried for this call.
        val orderedValidProviders = activeSwitcher.sortedValidProviders(settings, call)

        val loadedCdns = mutableListOf<Provider>()
        // Collects every factory's providers, valid or not, for the unban check and the stats
        // report.
        providerFactories.forEach { loadedCdns.addAll(it.getProviders(settings)) }

        for (candidateProvider in orderedValidProviders) {
            val newResponse =
                candidateProvider.getResponseOrNull(
                    timeoutAppliedChain,
                    call,
                    request,
                    bolinaProxyReference,
                    activeSwitcher.providerUsedForLastVideoSegment,
                    statsCollector
                ) ?: run {
                    // A null response means this provider failed. Before the next candidate is
                    // tried, all providers are unbanned if every one of them is now banned.
                    val noProbing = settings.noProbing ?: options.noProbing
                    loadedCdns.unbanAllIfAllBanned(noProbing)
                    continue
                }
            candidateProvider.onSuccessfulResponse(request, newResponse)
            // Since && binds tighter than ||, video URLs always qualify. Manifest URLs qualify
            // only when balanceManifests or signManifestUsingApi is set.
            if (request.url.isVideo() || request.url.isManifest() && (options.balanceManifests || options.signManifestUsingApi)) {
                if (candidateProvider != activeSwitcher.providerUsedForLastVideoSegment && activeSwitcher.providerUsedForLastVideoSegment?.provider != null) {
                    // Only a change of provider string counts as a switch. Moving to another CDN
                    // of the same provider is not counted.
                    if (candidateProvider.provider != activeSwitcher.providerUsedForLastVideoSegment?.provider) {
                        Log.balancer.debug("Changed CDN provider: ${activeSwitcher.providerUsedForLastVideoSegment?.provider} to ${candidateProvider.provider}")
                        Log.balancer.debug("Incrementing switches of ${activeSwitcher.providerUsedForLastVideoSegment?.provider}")
                        activeSwitcher.providerUsedForLastVideoSegment?.incrementSwitches()

                        val ema = activeSwitcher.providerUsedForLastVideoSegment?.emaBandwidthBitsPerSecond

                        // Runs only under CDN_PRIORITY. For example, an EMA of 1,500,000 bit/s
                        // against a minimum of 2,000,000 also counts as a switch due to quality.
                        if (
                            settings.activeSwitching == SwitchingMethod.CDN_PRIORITY &&
                            ema != null &&
                            ema < settings.minimumBandwidthBitsPerSecond
                        ) {
                            Log.balancer.debug("CDN provider ${activeSwitcher.providerUsedForLastVideoSegment?.provider} did not meet the minimum bandwidth criteria... Incrementing switches due to quality")
                            activeSwitcher.providerUsedForLastVideoSegment?.incrementSwitchesDueToQuality()
                            if (activeSwitcher.providerUsedForLastVideoSegment?.isCodavel == true) {
                                Log.balancer.debug("Setting quality as a reason for switching for ${activeSwitcher.providerUsedForLastVideoSegment?.provider}")
                                statsCollector.onCodavelFailedResponse(CdnRequestStatus.FAILED_DUE_TO_QUALITY)
                            }
                        }

                        if (activeSwitcher.providerUsedForLastVideoSegment?.isCodavel == true && !candidateProvider.isCodavel) {
                            statsCollector.onCodavelSwitched()
                        }

                        if (candidateProvider.isCodavel) {
                            statsCollector.onCodavelSuccessfulResponse()
                        }
                    }
                }
                // Stores the winning provider and request, which the next switch check and the
                // prober read.
                latencyProber.lastDownloadedVideoSegmentRequest = ChunkRequest(request)
                activeSwitcher.providerUsedForLastVideoSegment = candidateProvider
            }
            core.registerCommonVariable(Balancer.PRODUCT_KEY, Balancer.LAST_USED_CDN, candidateProvider.name)
            // Reports the current failure count without incrementing it.
            statsCollector.onCdnListUpdated(cdnLoaderFailures.get(), loadedCdns, settings.inactiveCdnList)
            // Every ordered provider is notified of the response, not only the one that returned
            // it.
            for (provider in orderedValidProviders) {
                provider.onResponseBodyStart(timeoutAppliedChain, call, newResponse)
            }
            return newResponse
        }

        // This point is reached when the ordered list is empty or every provider returned null.
        val failures = cdnLoaderFailures.incrementAndGet()
        statsCollector.onCdnListUpdated(failures, loadedCdns, settings.inactiveCdnList)

        // Uses the original chain, so the CDN timeouts are not applied to this fallback request.
        val newResponse = chain.proceed(request)

        // Only the prober's request is updated here. providerUsedForLastVideoSegment keeps its
        // previous value.
        if (request.url.isVideo() || request.url.isManifest() && (options.balanceManifests || options.signManifestUsingApi)) {
            latencyProber.lastDownloadedVideoSegmentRequest = ChunkRequest(request)
        }
        for (provider in orderedValidProviders) {
            provider.onResponseBodyStart(timeoutAppliedChain, call, newResponse)
        }
        return newResponse
    }

    /**
     * Returns at once. The proxy is destroyed under the mutex first, and the scope, together with
     * any probing, is cancelled only after that coroutine completes.
     */
    fun destroy() {
        scope.launch {
            bolinaProxyMutex.withLock {
                try {
                    val proxy = bolinaProxyReference.get()
                    proxy?.destroy()
                    bolinaProxyReference.set(null)
                } catch (throwable: NoClassDefFoundError) {
                    Log.balancer.debug("Ignoring Bolina setup because of missing Bolina addon dependency")
                }
            }
        }.invokeOnCompletion {
            try {
                scope.cancel("CDN Loader has been destroyed through destroy()")
            } catch (e: Exception) {
                Log.balancer.error("CDN Balancer instance error on destroy(): $e")
            }
        }
    }

    companion object {
        /**
         * A negative setting leaves the chain's own timeout in place. For example, a connect
         * timeout of 5000 and a read timeout of -1 changes only the connect timeout. Zero is
         * passed through, which OkHttp treats as no timeout.
         */
        internal fun applyTimeouts(chain: Interceptor.Chain, settings: Settings): Interceptor.Chain =
            with(settings.cdnTimeoutSettings) {
                var retChain = chain
                if (connectTimeoutMilliseconds >= 0) {
                    retChain = retChain.withConnectTimeout(connectTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                }
                if (readTimeoutMilliseconds >= 0) {
                    retChain = retChain.withReadTimeout(readTimeoutMilliseconds, TimeUnit.MILLISECONDS)
                }
                retChain
            }
    }
}
