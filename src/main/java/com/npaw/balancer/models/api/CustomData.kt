/*
 * Holds the settings sections read from one JSON object, mapping keys such as cdnTimeout to
 * properties. A missing section falls back to a default instance, except diagnosticTool, which
 * stays null when absent.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CustomData(

    @Json(name = "latencyProbe")
    val latencyProbeSettings: LatencyProbeSettings = LatencyProbeSettings(),

    @Json(name = "cdnBWEstimation")
    val cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings =
        CdnBandwidthEstimationSettings(),

    @Json(name = "bolina")
    val bolinaSettings: BolinaSettings = BolinaSettings(),

    @Json(name = "cdnTimeout")
    val cdnTimeoutSettings: CdnTimeoutSettings = CdnTimeoutSettings(),

    @Json(name = "diagnosticTool")
    val diagnosticConfigSettings: DiagnosticConfigSettings? = null
)
