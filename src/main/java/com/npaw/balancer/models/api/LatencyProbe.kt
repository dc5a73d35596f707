package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/**
 * Configuration for latency probe
 *
 * @property callTimeoutMilliseconds Call timeout, in milliseconds
 * @property timeBetweenCallsMilliseconds Time between calls inside the same burst, in milliseconds
 * @property timeBetweenBurstsMilliseconds Time between bursts, in milliseconds
 */
@JsonClass(generateAdapter = true)
data class LatencyProbe(
    val callTimeoutMilliseconds: Long = 500L,
    val timeBetweenCallsMilliseconds: Long = 1000L,
    val timeBetweenBurstsMilliseconds: Long = 5000L
)
