/*
 * Immutable data class that carries diagnostic flags and a report timeout for the shared
 * diagnostics interface.
 */
package com.npaw.diagnostics

data class DiagnosticOptions(
        override val balancerEnabled: Boolean,
        override val videoAnalyticsEnabled: Boolean,
        override val adAnalyticsEnabled: Boolean,
        override val reportTriggerTimeoutMilliseconds: Long
) : com.npaw.shared.diagnostics.DiagnosticOptions
