/*
 * Timeout settings for CDN requests, read from JSON with Moshi; any absent field falls back to the
 * constants below.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CdnTimeoutSettings(
    val connectTimeoutMilliseconds: Int = DEFAULT_TIMEOUT_CONNECT,
    val readTimeoutMilliseconds: Int = DEFAULT_TIMEOUT_READ,
    @Json(name = "apiWaitTimeMilliseconds") val decisionCallWaitTime: Long = DEFAULT_DECISION_CALL_WAIT_TIME
)

/**
 * Values are in milliseconds: 10000 connect, 5000 read, 30000 decision wait.
 */
const val DEFAULT_TIMEOUT_CONNECT = 10 * 1000

const val DEFAULT_TIMEOUT_READ = 5 * 1000

const val DEFAULT_DECISION_CALL_WAIT_TIME = 30 * 1000L
