/*
 * Mutable holder of three optional values, bound by Moshi to the JSON keys error_code,
 * error_message and expiration.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class SignedUrlErrorInfo(
    @Json(name = "error_code") var errorCode: String?,
    @Json(name = "error_message") var errorMessage: String?,
    var expiration: Long?
)
