/*
 * Tuning values for CDN bandwidth estimation, each with a default used when the JSON omits it.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CdnBandwidthEstimationSettings(
    val lastMeasurementWeight: Double = 0.5,
    val minimumDurationSinceLastUsedForTrialMilliseconds: Long = 30000,
    val maximumRelativeDeltaForTrial: Double = 0.2,
)
