/*
 * Builds the JSON body of a P2P statistics ping and decides which fields it carries. Moshi
 * serializes the data class, mapping each property to the snake_case key in its Json annotation.
 * The companion builds a ping from two BalancerStats.P2PStats snapshots, the previous one and the
 * current one. Counters are differenced against the previous snapshot, while sums, sample counts
 * and extremes are taken from the current snapshot. A second factory gives a ping with fixed "P2P"
 * labels, no counters and every min/max field set to its sentinel.
 */
package com.npaw.balancer.analytics.ping

import com.npaw.balancer.models.stats.BalancerStats
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only provider, internalProvider and isP2P have no default, so they are the only values a caller
 * must supply. Every other property defaults to null. The name property is Transient, so Moshi
 * leaves it out of the JSON and it needs a default value for the generated adapter to build an
 * instance. The min/max pairs are either real extremes or the MAX_VALUE/MIN_VALUE sentinels set by
 * the factories. A sentinel is itself a non-null number, so a field that holds one is not absent.
 */
@JsonClass(generateAdapter = true)
data class P2PPing(
    @Transient
    val name: String = "",
    @Json(name = "provider")
    val provider: String,
    @Json(name = "internal_provider")
    val internalProvider: String,
    @Json(name = "resource")
    val resource: String? = null,
    @Json(name = "is_p2p")
    val isP2P: Boolean,
    @Json(name = "downloaded_chunks")
    val downloadedChunks: Int? = null,
    @Json(name = "uploaded_chunks")
    val uploadedChunks: Int? = null,
    @Json(name = "downloaded_bytes")
    val downloadedBytes: Long? = null,
    @Json(name = "uploaded_bytes")
    val uploadedBytes: Long? = null,
    @Json(name = "video_downloaded_chunks")
    val videoDownloadedChunks: Int? = null,
    @Json(name = "video_downloaded_bytes")
    val videoDownloadedBytes: Long? = null,
    @Json(name = "time")
    val time: Long? = null,
    @Json(name = "upload_time")
    val uploadTime: Long? = null,
    @Json(name = "video_time")
    val videoTime: Long? = null,
    @Json(name = "response_bytes")
    val sumResponseBytes: Long? = null,
    @Json(name = "min_response_bytes")
    val minResponseBytes: Long? = null,
    @Json(name = "max_response_bytes")
    val maxResponseBytes: Long? = null,
    @Json(name = "response_bytes_samples")
    val responseBytesSamples: Int? = null,
    @Json(name = "response_time")
    val sumResponseTime: Long? = null,
    @Json(name = "min_response_time")
    val minResponseTime: Long? = null,
    @Json(name = "max_response_time")
    val maxResponseTime: Long? = null,
    @Json(name = "response_time_samples")
    val responseTimeSamples: Int? = null,
    @Json(name = "avg_ping_time")
    val avgPingTime: Double? = null,
    @Json(name = "min_ping_time")
    val minPingTime: Long? = null,
    @Json(name = "max_ping_time")
    val maxPingTime: Long? = null,
    @Json(name = "throughput")
    val sumThroughput: Long? = null,
    @Json(name = "min_throughput")
    val minThroughput: Long? = null,
    @Json(name = "max_throughput")
    val maxThroughput: Long? = null,
    @Json(name = "throughput_samples")
    val throughputSamples: Int? = null,
    @Json(name = "network_latency")
    val sumNetworkLatency: Long? = null,
    @Json(name = "max_network_latency")
    val maxNetworkLatency: Long? = null,
    @Json(name = "min_network_latency")
    val minNetworkLatency: Long? = null,
    @Json(name = "network_latency_samples")
    val networkLatencySamples: Int? = null,
    @Json(name = "min_bandwidth")
    val minBandwidth: Double? = null,
    @Json(name = "max_bandwidth")
    val maxBandwidth: Double? = null,
    @Json(name = "errors")
    val errors: Int? = null,
    @Json(name = "missed_downloaded_chunks")
    val missedDownloadedChunks: Int? = null,
    @Json(name = "other_errors")
    val otherErrors: Int? = null,
    @Json(name = "timeout_errors")
    val timeoutErrors: Int? = null,
    @Json(name = "late_downloaded_bytes")
    val lateDownloadedBytes: Long? = null,
    @Json(name = "late_uploaded_bytes")
    val lateUploadedBytes: Long? = null,
    @Json(name = "late_uploaded_chunks")
    val lateUploadedChunks: Int? = null,
    @Json(name = "active_peers")
    val activePeers: Int? = null,
    @Json(name = "peers")
    val peers: Int? = null,
    @Json(name = "peers_available")
    val peersAvailable: Int? = null,
    @Json(name = "min_peers_available")
    val minPeersAvailable: Int? = null,
    @Json(name = "max_peers_available")
    val maxPeersAvailable: Int? = null,
    @Json(name = "peers_used")
    val peersUsed: Int? = null,
    @Json(name = "peers_parallel_used")
    val peersParallelUsed: Int? = null,
    @Json(name = "min_peers_parallel_used")
    val minPeersParallelUsed: Int? = null,
    @Json(name = "max_peers_parallel_used")
    val maxPeersParallelUsed: Int? = null,
    @Json(name = "peer_discovery_time")
    val peerDiscoveryTime: Long? = null,
    @Json(name = "peer_connection_time")
    val peerConnectionTime: Long? = null
) {
    // The companion is named Factory, and both builders set isP2P to true. fromP2P needs a current
    // snapshot but accepts a null previous one. defaultP2PPing takes no input and returns the same
    // values on every call.
    companion object Factory {
        /**
         * Build a diff version of the current p2p stats. These changes are computed in comparison
         * to an older version of the p2p stats which can result in null values,
         * with few exceptions (min/max etc) where we carry over the current values of those
         * instead.
         */
        fun fromP2P(
            lastP2PStats: BalancerStats.P2PStats?,
            p2pStats: BalancerStats.P2PStats
        ): P2PPing {
            // With no previous snapshot, each baseline below is zero, so the first ping reports
            // the current totals as they stand. For example, a current downloadedChunks of 40 with
            // a null lastP2PStats gives 40 - 0 = 40. If the previous snapshot exists but the
            // current value is null, the field is still null, because the subtraction is skipped.
            val previousDownloadedChunks = lastP2PStats?.downloadedChunks ?: 0
            val previousDownloadedBytes = lastP2PStats?.downloadedBytes ?: 0L
            val previousUploadedChunks = lastP2PStats?.uploadedChunks ?: 0
            val previousUploadedBytes = lastP2PStats?.uploadedBytes ?: 0L
            val previousVideoDownloadedChunks = lastP2PStats?.videoDownloadedChunks ?: 0
            val previousVideoDownloadedBytes = lastP2PStats?.videoDownloadedBytes ?: 0L
            // The three time fields follow the same subtraction rule as the byte and chunk
            // counters. For example, a previous videoTime of 6000 and a current one of 9000 give
            // 3000. A current value equal to the previous one is sent as absent rather than 0.
            val previousTime = lastP2PStats?.time ?: 0L
            val previousUploadTime = lastP2PStats?.uploadTime ?: 0L
            val previousVideoTime = lastP2PStats?.videoTime ?: 0L
            // The previous failedRequests counts need a double safe call because either the
            // snapshot or its failedRequests may be null. The current snapshot's failedRequests is
            // read without a safe call, so these four deltas are never null from a missing current
            // value. They become null only when the delta is zero; for example, a total of 7 after
            // 4 gives errors = 3.
            val previousTotal = lastP2PStats?.failedRequests?.total ?: 0
            val previousAbsent = lastP2PStats?.failedRequests?.absent ?: 0
            val previousError = lastP2PStats?.failedRequests?.error ?: 0
            val previousTimeout = lastP2PStats?.failedRequests?.timeout ?: 0
            // The discarded counters are the baselines for the late_downloaded_bytes,
            // late_uploaded_bytes and late_uploaded_chunks fields. The snapshot names differ from
            // the JSON keys, so search for both when tracing a value.
            val previousDiscardedDownloadedBytes = lastP2PStats?.discardedDownloadedBytes ?: 0L
            val previousDiscardedUploadedBytes = lastP2PStats?.discardedUploadedBytes ?: 0L
            val previousDiscardedUploadedSegment = lastP2PStats?.discardedUploadedSegment ?: 0
            // Peer counts are differenced like the other counters rather than sent as a current
            // level. For example, 5 active peers last time and 3 now give activePeers = -2, not 3.
            // Their min/max companions in the ping are not differenced; they come straight from
            // the current snapshot.
            val previousActivePeers = lastP2PStats?.activePeers ?: 0
            val previousTotalPeers = lastP2PStats?.totalPeers ?: 0
            val previousPeersAvailable = lastP2PStats?.peersAvailable ?: 0
            val previousPeersUsed = lastP2PStats?.totalPeers ?: 0
            val previousPeersParallelUsed = lastP2PStats?.peersParallelUsed ?: 0
            // Peer discovery and connection times are subtracted from their previous values like
            // the other counters. For example, 250 after 250 gives null, so the field is left out
            // of that ping.
            val previousPeerDiscoveryTime = lastP2PStats?.peerDiscoveryTime ?: 0L
            val previousPeerConnectionTime = lastP2PStats?.peerConnectionTime ?: 0L

            // Counter fields are sent as current minus previous. A delta of exactly zero becomes
            // null so the field is left out. For example, 15 - 15 gives null, and 12 - 15 gives
            // -3, which is kept. A null current value gives null whatever the baseline is. The sum
            // and sample fields, and the ping time and bandwidth extremes and average, are copied
            // unchanged, not differenced. Each min field falls back
            // to MAX_VALUE and each max field to MIN_VALUE. These are identities for minOf/maxOf:
            // minOf(x, Long.MAX_VALUE) is x, so a side with no samples never changes a merged
            // extreme.
            return P2PPing(
                name = p2pStats.name,
                provider = p2pStats.provider,
                internalProvider = p2pStats.internalProvider,
                resource = p2pStats.resource,
                isP2P = true,
                downloadedChunks = (p2pStats.downloadedChunks?.minus(previousDownloadedChunks))?.takeIf { it != 0 },
                uploadedChunks = (p2pStats.uploadedChunks?.minus(previousUploadedChunks))?.takeIf { it != 0 },
                downloadedBytes = (p2pStats.downloadedBytes?.minus(previousDownloadedBytes))?.takeIf { it != 0L },
                uploadedBytes = (p2pStats.uploadedBytes?.minus(previousUploadedBytes))?.takeIf { it != 0L },
                videoDownloadedChunks = (p2pStats.videoDownloadedChunks?.minus(previousVideoDownloadedChunks))?.takeIf { it != 0 },
                videoDownloadedBytes = (p2pStats.videoDownloadedBytes?.minus(previousVideoDownloadedBytes))?.takeIf { it != 0L },
                time = (p2pStats.time?.minus(previousTime))?.takeIf { it != 0L },
                uploadTime = (p2pStats.uploadTime?.minus(previousUploadTime))?.takeIf { it != 0L },
                videoTime = (p2pStats.videoTime?.minus(previousVideoTime))?.takeIf { it != 0L },
                sumResponseBytes = p2pStats.sumResponseBytes,
                minResponseBytes = p2pStats.minimumResponseBytes ?: Long.MAX_VALUE,
                maxResponseBytes = p2pStats.maximumResponseBytes ?: Long.MIN_VALUE,
                responseBytesSamples = p2pStats.responseBytesSamples,
                sumResponseTime = p2pStats.sumResponseTime,
                minResponseTime = p2pStats.minimumResponseTime ?: Long.MAX_VALUE,
                maxResponseTime = p2pStats.maximumResponseTime ?: Long.MIN_VALUE,
                responseTimeSamples = p2pStats.responseTimeSamples,
                sumThroughput = p2pStats.sumThroughput,
                minThroughput = p2pStats.minThroughput ?: Long.MAX_VALUE,
                maxThroughput = p2pStats.maxThroughput ?: Long.MIN_VALUE,
                throughputSamples = p2pStats.throughputSamples,
                sumNetworkLatency = p2pStats.sumNetworkLatency,
                maxNetworkLatency = p2pStats.maxNetworkLatency ?: Long.MIN_VALUE,
                minNetworkLatency = p2pStats.minNetworkLatency ?: Long.MAX_VALUE,
                networkLatencySamples = p2pStats.latencySamples,
                avgPingTime = p2pStats.avgPingTime,
                minPingTime = p2pStats.minPingTime,
                maxPingTime = p2pStats.maxPingTime,
                minBandwidth = p2pStats.minBandwidth,
                maxBandwidth = p2pStats.maxBandwidth,
                errors = (p2pStats.failedRequests.total - previousTotal).takeIf { it != 0 },
                missedDownloadedChunks = (p2pStats.failedRequests.absent - previousAbsent).takeIf { it != 0 },
                otherErrors = (p2pStats.failedRequests.error - previousError).takeIf { it != 0 },
                timeoutErrors = (p2pStats.failedRequests.timeout - previousTimeout).takeIf { it != 0 },
                lateDownloadedBytes = (p2pStats.discardedDownloadedBytes?.minus(previousDiscardedDownloadedBytes))?.takeIf { it != 0L },
                lateUploadedBytes = (p2pStats.discardedUploadedBytes?.minus(previousDiscardedUploadedBytes))?.takeIf { it != 0L },
                lateUploadedChunks = (p2pStats.discardedUploadedSegment?.minus(previousDiscardedUploadedSegment))?.takeIf { it != 0 },
                activePeers = (p2pStats.activePeers?.minus(previousActivePeers))?.takeIf { it != 0 },
                peers = (p2pStats.totalPeers?.minus(previousTotalPeers))?.takeIf { it != 0 },
                peersAvailable = (p2pStats.peersAvailable?.minus(previousPeersAvailable))?.takeIf { it != 0 },
                minPeersAvailable = p2pStats.minPeersAvailable ?: Int.MAX_VALUE,
                maxPeersAvailable = p2pStats.maxPeersAvailable ?: Int.MIN_VALUE,
                peersUsed = (p2pStats.totalPeers?.minus(previousPeersUsed))?.takeIf { it != 0 },
                peersParallelUsed = (p2pStats.peersParallelUsed?.minus(previousPeersParallelUsed))?.takeIf { it != 0 },
                minPeersParallelUsed = p2pStats.minPeersParallelUsed ?: Int.MAX_VALUE,
                maxPeersParallelUsed = p2pStats.maxPeersParallelUsed ?: Int.MIN_VALUE,
                peerDiscoveryTime = (p2pStats.peerDiscoveryTime?.minus(previousPeerDiscoveryTime))?.takeIf { it != 0L },
                peerConnectionTime = (p2pStats.peerConnectionTime?.minus(previousPeerConnectionTime))?.takeIf { it != 0L }
            )

        }

        /**
         * Every min field starts at MAX_VALUE and every max field at MIN_VALUE, matching the
         * fallbacks fromP2P uses when a snapshot has no extreme. Any real sample then replaces the
         * sentinel when combined with minOf or maxOf. The ping time and bandwidth extremes stay
         * null here, and so do all counters, sums and sample counts. Name, provider and
         * internalProvider are all "P2P", but only provider and internalProvider are serialized.
         */
        fun defaultP2PPing() =
            P2PPing(
                name = "P2P",
                provider = "P2P",
                internalProvider = "P2P",
                isP2P = true,
                minResponseBytes = Long.MAX_VALUE,
                maxResponseBytes = Long.MIN_VALUE,
                minResponseTime = Long.MAX_VALUE,
                maxResponseTime = Long.MIN_VALUE,
                minThroughput = Long.MAX_VALUE,
                maxThroughput = Long.MIN_VALUE,
                maxNetworkLatency = Long.MIN_VALUE,
                minNetworkLatency = Long.MAX_VALUE,
                minPeersAvailable = Int.MAX_VALUE,
                maxPeersAvailable = Int.MIN_VALUE,
                minPeersParallelUsed = Int.MAX_VALUE,
                maxPeersParallelUsed = Int.MIN_VALUE
            )
    }
}
