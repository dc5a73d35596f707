/*
 * Settings holds balancer configuration decoded from JSON by a Moshi-generated adapter, with a
 * default for every field, and derives the CDN lists, host set and bandwidth thresholds from it.
 * The nested settings objects are read through customData. The active and inactive CDN lists
 * depend on activeSwitching. The timing properties measure elapsed realtime from a timestamp taken
 * lazily.
 */
package com.npaw.balancer.models.api

import android.os.SystemClock
import com.npaw.diagnostics.DiagnosticOptions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Settings(
    val UUID: String = java.util.UUID.randomUUID().toString(),
    val activeSwitching: SwitchingMethod = SwitchingMethod.NONE,
    @Json(name = "providers") val providersCdnList: List<CdnInfo> = emptyList(),
    @Json(name = "discarded") val discardedCdnList: List<CdnInfo> = emptyList(),
    val p2p: P2pInfo? = null,
    val minRequestSizeForBwEstimateKB: Int = 100,
    val decisionReloadIntervalPerManifestMilliseconds: Long = 30 * 1000,
    val probeOnlyOnBanned: Boolean? = null,
    val noProbing: Boolean? = null,
    val customData: CustomData = CustomData(),
    @Json(name = "boosterOpt") val nativeConfig: String? = null,
    val debug: Boolean? = null
) {
    /**
     * This is computed once, during construction, from activeCdnList. Null or blank hosts are
     * dropped, and duplicate hosts collapse into one entry.
     */
    val activeCdnHostSet = activeCdnList
        .mapNotNull { it.host?.takeIf { host -> host.isNotBlank() } }
        .toSet()

    /**
     * The threshold is scaled by 1,000, so an activationThreshold of 500 gives 500000.
     */
    val bolinaMinimumBandwidthBitsPerSecond = bolinaSettings.activationThreshold * 1_000

    /**
     * The value is clamped before it is scaled. For example, 500 becomes 1,000 and gives
     * 1,000,000.0, while 30,000 becomes 25,000 and gives 25,000,000.0.
     */
    val minimumBandwidthBitsPerSecond =
        (bolinaSettings.minimumQualityRequired.coerceIn(1_000..25_000) * 1_000).toDouble()

    val latencyProbeSettings: LatencyProbeSettings
        get() = customData.latencyProbeSettings

    val cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings
        get() = customData.cdnBandwidthEstimationSettings

    val bolinaSettings: BolinaSettings
        get() = customData.bolinaSettings

    val cdnTimeoutSettings: CdnTimeoutSettings
        get() = customData.cdnTimeoutSettings

    val diagnosticConfigSettings: DiagnosticConfigSettings?
        get() = customData.diagnosticConfigSettings

    /**
     * The clock is read on first access rather than at construction, so the duration counts from
     * the first read.
     */
    val initElapsedRealtimeMilliseconds by lazy { SystemClock.elapsedRealtime() }

    val durationSinceInitMilliseconds: Long
        get() = SystemClock.elapsedRealtime() - initElapsedRealtimeMilliseconds

    /**
     * This stays true until the elapsed time reaches decisionCallWaitTime.
     */
    val withinDecisionCallWaitTime: Boolean
        get() = durationSinceInitMilliseconds < cdnTimeoutSettings.decisionCallWaitTime

    val activeCdnList: List<CdnInfo>
        get() = when (activeSwitching) {
            // In these two modes the discarded CDNs are appended after the providers, and the
            // inactive list is empty.
            SwitchingMethod.QUALITY_PRIORITY,
            SwitchingMethod.CDN_PRIORITY -> providersCdnList + discardedCdnList
            else -> providersCdnList
        }

    val inactiveCdnList: List<CdnInfo>
        get() = when (activeSwitching) {
            SwitchingMethod.QUALITY_PRIORITY,
            SwitchingMethod.CDN_PRIORITY -> emptyList()
            else -> discardedCdnList
        }

    val diagnosticTool: DiagnosticOptions?
        get() = diagnosticConfigSettings?.run {
            // This is null when no diagnostic config is present.
            DiagnosticOptions(
                balancerEnabled,
                videoAnalyticsEnabled,
                adAnalyticsEnabled,
                reportTriggerTimeoutMilliseconds
            )
        }
}
