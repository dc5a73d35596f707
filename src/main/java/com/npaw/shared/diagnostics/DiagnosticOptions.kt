/*
 * Read-only settings that tell diagnostics which features are enabled and how long the report
 * trigger timeout is.
 */
package com.npaw.shared.diagnostics

interface DiagnosticOptions {
    val balancerEnabled: Boolean
    val videoAnalyticsEnabled: Boolean
    val adAnalyticsEnabled: Boolean
    val reportTriggerTimeoutMilliseconds: Long
}
