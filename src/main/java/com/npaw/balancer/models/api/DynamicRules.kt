/*
 * Holds four nullable string labels mapped from snake_case JSON keys; a missing key leaves its
 * property null.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DynamicRules(
    @Json(name = "media_type") var mediaType: String?,
    @Json(name = "user_type") var userType: String?,
    @Json(name = "content_type") var contentType: String?,
    @Json(name = "custom_1") var custom1: String?
)
