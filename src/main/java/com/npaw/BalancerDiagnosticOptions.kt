/*
 * Carries two diagnostic settings that the provider passes to the balancer builder.
 */
package com.npaw

data class BalancerDiagnosticOptions(
    val balancerEnabled: Boolean,
    val reportTriggerTimeoutMilliseconds: Long
)
