/*
 * Holds one cached segment. Its bytes are set after construction, so check isDataInitialized
 * before reading data; reading it earlier throws.
 */
package com.npaw.balancer.models.p2p

import android.os.SystemClock

/**
 * A cached segment: its key, URL, size and bytes; times are elapsedRealtime milliseconds.
 */
class SegmentInfo(val id: String, val url: String, val size: Long) {
    lateinit var data: ByteArray

    val isDataInitialized: Boolean
        get() = this::data.isInitialized

    val createdAt: Long = SystemClock.elapsedRealtime()

    var lastUsedAt: Long = createdAt
}
