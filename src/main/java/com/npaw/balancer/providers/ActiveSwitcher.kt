/*
 * Orders the providers a request may try, following the switching method in the settings.
 * sortedValidProviders gathers providers from every factory and drops invalid ones. It then keeps
 * that order or re-sorts it by quality priority or by CDN priority. Both sorts depend on the
 * provider used for the last video segment, a field read here but set elsewhere. They also depend
 * on shouldBeTried, which can pick one stale or promising provider to rank first as a trial. Most
 * providers with no bandwidth estimate yet rank near the top, so unmeasured ones get used.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.isManifest
import com.npaw.shared.extensions.Log
import okhttp3.Call

class ActiveSwitcher(
        private val providerFactories: List<ProviderFactory>,
        private val diagnostics: BalancerDiagnostics,
        private val options: BalancerOptions
) {
    /**
     * Reference point for trials. Its bandwidth is the quality-priority target, and its latency
     * and bandwidth feed the latency-based estimate. While it is null, neither sort picks a trial
     * provider.
     */
    internal var providerUsedForLastVideoSegment: Provider? = null

    private fun sortedByQualityPriority(providers: List<Provider>, settings: Settings): List<Provider> {
        val targetBandwidth = providerUsedForLastVideoSegment?.emaBandwidthBitsPerSecond
        // The least recently used provider that passes shouldBeTried becomes the trial. With no
        // last provider, or no bandwidth for it, the target is null and no trial is picked.
        val candidateForTrial = providers
            .sortedBy { provider -> provider.lastDownloadedVideoElapsedTimeMilliseconds }
            .firstOrNull { provider -> shouldBeTried(provider, settings, targetBandwidth) }
        // rhs is the first argument, so lhs.compareTo(rhs) sorts by bandwidth in descending order.
        // Equal values keep the input order because sortedWith is stable.
        return providers.sortedWith(Comparator { rhs, lhs ->
            // Candidate for trial is prioritized over any other provider
            val lhsBandwidth = if (lhs != candidateForTrial) {
                when {
                    // A CODAVEL provider whose name contains BOLINA and that has no estimate ranks
                    // at the minimum bandwidth. Other unmeasured providers get Double.MAX_VALUE
                    // and sort first.
                    lhs is CdnProvider && lhs.info.provider == "CODAVEL" && lhs.info.name.contains("BOLINA") -> {
                        lhs.emaBandwidthBitsPerSecond ?: settings.minimumBandwidthBitsPerSecond
                    }
                    else -> lhs.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE
                }
            } else {
                Double.MAX_VALUE
            }
            val rhsBandwidth = if (rhs != candidateForTrial) {
                when {
                    rhs is CdnProvider && rhs.info.provider == "CODAVEL" && rhs.info.name.contains("BOLINA") -> {
                        rhs.emaBandwidthBitsPerSecond ?: settings.minimumBandwidthBitsPerSecond
                    }
                    else -> rhs.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE
                }
            } else {
                Double.MAX_VALUE
            }
            lhsBandwidth.compareTo(rhsBandwidth)
        })
    }

    private fun sortedByCdnPriority(providers: List<Provider>, settings: Settings): List<Provider> {
        val minimumBandwidth = settings.minimumBandwidthBitsPerSecond
        var providerForLeftTrial: Provider? = null
        var providerForRightTrial: Provider? = null
        // A trial is sought first among providers listed before the current one, and only if none
        // qualifies, among those after it. If the current provider is absent, takeWhile spans the
        // whole list. The target here is the minimum bandwidth, not the current provider's
        // bandwidth.
        providerUsedForLastVideoSegment?.let { currentProvider ->
            providerForLeftTrial = providers
                .takeWhile { provider -> provider != currentProvider }
                .sortedBy { provider -> provider.lastDownloadedVideoElapsedTimeMilliseconds }
                .firstOrNull { provider -> shouldBeTried(provider, settings, minimumBandwidth) }
            if (providerForLeftTrial == null) {
                providerForRightTrial = providers
                    .takeLastWhile { provider -> provider != currentProvider }
                    .sortedBy { provider -> provider.lastDownloadedVideoElapsedTimeMilliseconds }
                    .firstOrNull { provider -> shouldBeTried(provider, settings, minimumBandwidth) }
            }
        }
        // Trial providers, and any provider that is unmeasured or at or above the minimum, all get
        // Double.MAX_VALUE. They tie and keep the list order at the top, and only underperformers
        // fall below, by their own bandwidth descending. Example: list A, B, C with a 2 Mbps
        // minimum and A at 1 Mbps gives B, C, A.
        return providers.sortedWith(Comparator { rhs, lhs ->
            // Prioritizing the CDN specified on the configuration
            // Candidate for trial is prioritized over any other provider
            // When a CDN is underperforming it is moved to the bottom of the priority list
            val lhsBandwidth = if (lhs != providerForLeftTrial
                && !notUsedOrMeetsMinimumBandwidth(lhs, settings)
                && lhs != providerForRightTrial) {
                when {
                    lhs is CdnProvider && lhs.info.provider == "CODAVEL" && lhs.info.name.contains("BOLINA") -> {
                        lhs.emaBandwidthBitsPerSecond ?: settings.minimumBandwidthBitsPerSecond
                    }
                    else -> lhs.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE
                }
            } else {
                Double.MAX_VALUE
            }
            val rhsBandwidth = if (rhs != providerForLeftTrial
                && !notUsedOrMeetsMinimumBandwidth(rhs, settings)
                && rhs != providerForRightTrial) {
                when {
                    rhs is CdnProvider && rhs.info.provider == "CODAVEL" && rhs.info.name.contains("BOLINA") -> {
                        rhs.emaBandwidthBitsPerSecond ?: settings.minimumBandwidthBitsPerSecond
                    }
                    else -> rhs.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE
                }
            } else {
                Double.MAX_VALUE
            }
            lhsBandwidth.compareTo(rhsBandwidth)
        })
    }

    /**
     * Assumes bandwidth is inversely proportional to latency: a last provider at 50 ms and 10
     * Mbps, and a candidate at 100 ms, gives 5 Mbps. Returns null when any of the three values is
     * missing.
     */
    private fun getEstimatedBandwidthBasedOnLatency(provider: Provider): Double? {
        val lastLatency = providerUsedForLastVideoSegment?.emaLatencyMilliseconds
        val lastBandwidth = providerUsedForLastVideoSegment?.emaBandwidthBitsPerSecond
        return if (lastLatency != null
            && lastBandwidth != null
            && provider.emaLatencyMilliseconds != null) {
            (lastLatency * lastBandwidth) / provider.emaLatencyMilliseconds!!
        } else {
            null
        }
    }

    private fun shouldBeTried(provider: Provider, settings: Settings, targetBandwidth: Double?): Boolean {
        if (targetBandwidth == null) {
            return false
        }
        val noProbing = settings.noProbing ?: options.noProbing
        val elapsedMilliseconds = SystemClock.elapsedRealtime() - provider.lastDownloadedVideoElapsedTimeMilliseconds
        // A provider unused for at least the configured duration is always tried. Under noProbing
        // it is also unbanned here, so running a sort can change isBanned.
        return if (elapsedMilliseconds >= settings.cdnBandwidthEstimationSettings.minimumDurationSinceLastUsedForTrialMilliseconds) {
            if (noProbing) {
                provider.isBanned = false
            }
            true
        } else {
            // Otherwise the latency-based estimate is used, replaced by the provider's own
            // bandwidth when noProbing applies under quality priority.
            var estimatedBandwidth = getEstimatedBandwidthBasedOnLatency(provider)
            if (noProbing && settings.activeSwitching == SwitchingMethod.QUALITY_PRIORITY) {
                estimatedBandwidth = provider.emaBandwidthBitsPerSecond
            }
            if (estimatedBandwidth == null) {
                return false
            }
            // Example: a 10 Mbps target and an 8 Mbps estimate give -0.2, which passes when the
            // allowed relative delta is 0.25.
            val relativeDeltaAgainstTargetBandwidth = (estimatedBandwidth - targetBandwidth) / targetBandwidth
            // Mbps values are truncated to two decimals: 12,345,678 bps becomes 1234 / 100 =
            // 12.34.
            Log.balancer.debug("[QA] Switcher: Estimated future bandwidth for ${provider.name} is ${(estimatedBandwidth / 10000.0).toInt() / 100.0}Mbps (${"%.2f".format(relativeDeltaAgainstTargetBandwidth)} relative delta against target bandwidth of ${(targetBandwidth / 10000.0).toInt() / 100.0}Mbps)")
            relativeDeltaAgainstTargetBandwidth >= -settings.cdnBandwidthEstimationSettings.maximumRelativeDeltaForTrial
        }
    }

    private fun notUsedOrMeetsMinimumBandwidth(provider: Provider, settings: Settings): Boolean {
        // A provider with no bandwidth estimate counts as meeting the minimum.
        return (provider.emaBandwidthBitsPerSecond ?: Double.MAX_VALUE) >= settings.minimumBandwidthBitsPerSecond
    }

    fun sortedValidProviders(settings: Settings, call: Call): List<Provider> {
        val providers = mutableListOf<Provider>()
        // Providers keep factory order, then each factory's own order. NONE returns this order,
        // and CDN priority treats it as its priority list.
        providerFactories.forEach { factory ->
            providers.addAll(factory.getAndBindProviders(settings, call))
        }
        val validProviders = mutableListOf<Provider>()
        val noProbing = settings.noProbing ?: options.noProbing
        providers.forEach { provider ->
            val isValid = when {
                // With noProbing only isValidForTesting decides, so P2P providers are not excluded
                // from manifest requests in this case.
                noProbing -> {
                    provider.isValidForTesting()
                }
                provider is P2pProvider && call.request().url.isManifest() -> {
                    // We don't use P2P for manifests
                    false
                }
                else -> {
                    provider.isValid()
                }
            }
            if (isValid) {
                validProviders.add(provider)
            }
        }
        val sortedValidProviders = when (settings.activeSwitching) {
            SwitchingMethod.QUALITY_PRIORITY -> {
                sortedByQualityPriority(validProviders, settings)
            }
            SwitchingMethod.CDN_PRIORITY -> {
                sortedByCdnPriority(validProviders, settings)
            }
            SwitchingMethod.NONE -> {
                validProviders
            }
        }
        // The diagnostics receive the settings' active CDN list, not the sorted result.
        diagnostics.registerActiveCdnList(settings.activeCdnList)
        Log.balancer.debug("Switcher: CDN order for next request: ${sortedValidProviders.map { provider -> provider.name }}")
        return sortedValidProviders
    }
}
