package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Diagnostic tool configuration. Fields missing from the JSON take the declared defaults.
 * [reportTriggerTimeoutMilliseconds] is read from and written to the `"timeout"` key.
 *
 * @property balancerEnabled Enables balancer diagnostics.
 * @property videoAnalyticsEnabled Enables video analytics diagnostics.
 * @property adAnalyticsEnabled Enables ad analytics diagnostics.
 * @property appAnalyticsEnabled Enables app analytics diagnostics.
 * @property reportTriggerTimeoutMilliseconds Diagnostic report timeout in milliseconds
 *   (wire field name: `timeout`).
 */
@JsonClass(generateAdapter = true)
data class DiagnosticConfigSettings(
    val balancerEnabled: Boolean = false,
    val videoAnalyticsEnabled: Boolean = false,
    val adAnalyticsEnabled: Boolean = false,
    val appAnalyticsEnabled: Boolean = false,
    @Json(name = "timeout") val reportTriggerTimeoutMilliseconds: Long = 300000L,
)
