/*
 * Holds FastData settings read from JSON under short keys. An absent key falls back to an empty
 * host, no token, and ping, beat and session times of 5, 30 and 120.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.npaw.shared.core.nqs.Config
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class FastDataConfig(
    @Json(name = "h")
    override val host: String = "",
    @Json(name = "c")
    override val token: String? = null,
    @Json(name = "pt")
    override val pingTime: Int = 5,
    @Json(name = "bt")
    override val beatTime: Int = 30,
    @Json(name = "st")
    override val sessionTime: Int = 120
) : Config(host, token, pingTime, beatTime, sessionTime)
