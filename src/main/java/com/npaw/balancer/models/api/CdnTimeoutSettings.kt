package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing keys take these defaults. decisionCallWaitTime is read from apiWaitTimeMilliseconds.
 */
@JsonClass(generateAdapter = true)
data class CdnTimeoutSettings(
    val connectTimeoutMilliseconds: Int = 10_000,
    val readTimeoutMilliseconds: Int = 5_000,
    @Json(name = "apiWaitTimeMilliseconds") val decisionCallWaitTime: Long = 30_000L
)

/**
 * 10 * 1000 gives 10,000.
 */
const val DEFAULT_TIMEOUT_CONNECT = 10 * 1000

const val DEFAULT_TIMEOUT_READ = 5 * 1000

/**
 * The L suffix makes this a Long.
 */
const val DEFAULT_DECISION_CALL_WAIT_TIME = 30 * 1000L
