/*
 * Peer-to-peer settings read by P2pInfoJsonAdapter; only enabled is required, and every other
 * property may be null.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class P2pInfo(
    val enabled: Boolean,
    val consumeOnly: Boolean?,
    val peerRequestsPerAnnounce: Int?,
    val cachedSegmentsCount: Int?,
    val cachedSegmentExpiration: Int?,
    val maxParallelP2PDownloads: Int?,
    var trackerAnnounce: String?,
    val trackerStats: String?,
)
