/*
 * Holds one CDN entry as read from JSON by Moshi; provider and name are required, and every other
 * field may be null.
 */
package com.npaw.balancer.models.api

import com.npaw.balancer.models.api.cdn.Parser
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CdnInfo(
    val provider: String,
    val name: String,
    val host: String?,
    val path: String?,
    val parser: Parser?,
    val url: String?,
    val score: Double?,
    val price: Double?,
    val weight: Int?,
    val absolute: Boolean?,
    val dsnEnabled: Boolean?,
    var auth: AuthInfo?
)
