/*
 * Holds one session's NQS settings. beatTimeMS multiplies by 1000L, so a large beat time cannot
 * overflow Int.
 */
package com.npaw.shared.core.nqs

/**
 * NQS session config: host, session token and the ping, beat and session times in seconds.
 */
open class Config(
    open val host: String,
    open val token: String?,
    open val pingTime: Int,
    open val beatTime: Int,
    open val sessionTime: Int
) {
    open val beatTimeMS: Long
        get() = beatTime * 1000L
}
