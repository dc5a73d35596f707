/*
 * Holds the diagnostics switches and report timeout read from JSON, where the timeout arrives
 * under the key "timeout", and exposes them through the shared DiagnosticOptions interface.
 */
package com.npaw.balancer.diagnostics

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DiagnosticOptions(
    override val balancerEnabled: Boolean,
    override val videoAnalyticsEnabled: Boolean,
    override val adAnalyticsEnabled: Boolean,
    @Json(name = "timeout")
    override val reportTriggerTimeoutMilliseconds: Long
) : com.npaw.shared.diagnostics.DiagnosticOptions
