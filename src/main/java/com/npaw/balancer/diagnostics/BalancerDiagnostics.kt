package com.npaw.balancer.diagnostics

/**
 * Public, unlike the internal declarations beside it, so code outside this module can see it.
 */
val mandatoryCDNEvents: Set<String> = setOf("cdn")
