package com.npaw.balancer.models.stats

/**
 * What the main manifest tells: its [type] ("hls" or "dash") and segment duration in milliseconds.
 */
data class ManifestMetadata(
    var type: String? = null,
    var segmentDuration: Long? = null
)
