/*
 * Maps three switching-method JSON strings to enum constants and gives each one a readable label.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class SwitchingMethod {

    @Json(name = "qualityPriority")
    QUALITY_PRIORITY,

    @Json(name = "cdnPriority")
    CDN_PRIORITY,

    @Json(name = "none")
    NONE;

    /**
     * The display labels differ from the JSON names, so Moshi cannot parse toString output back.
     */
    override fun toString(): String = when(this) {
        QUALITY_PRIORITY -> "Quality priority"
        CDN_PRIORITY -> "CDN priority"
        NONE -> "Disabled"
    }
}
