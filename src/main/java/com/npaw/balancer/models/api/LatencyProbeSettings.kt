/*
 * Probe timing in milliseconds; the defaults give a 500 ms call timeout, 1 s between calls and 5 s
 * between bursts.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LatencyProbeSettings (
        val callTimeoutMilliseconds: Long = 500,
        val timeBetweenCallsMilliseconds: Long = 1000,
        val timeBetweenBurstsMilliseconds: Long = 5000,
        val chunkExpirationProbingMs: Int? = null
)
