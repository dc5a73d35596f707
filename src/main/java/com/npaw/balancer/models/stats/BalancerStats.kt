/*
 * Gathers the delivery statistics of a session into one value: CDN loader totals with a breakdown
 * per CDN, P2P figures, Codavel ban and switch counters, API call timings, the segment duration
 * and whether Bolina and P2P were available. Entries for each CDN are built by CdnStats.from,
 * which reads the counters of a CdnProvider at the moment it is called, so an entry shows that
 * provider's state only at that time. P2PStats, CodavelStats and ApiStats default most fields to
 * null, so a caller fills only what it measured. CdnLoader and FailedRequest use var fields and
 * can be changed after they are built, unlike the other types.
 */
package com.npaw.balancer.models.stats

import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.providers.CdnProvider

/**
 * Data class that contains all the information about the stats for Balancer, P2P, Codavel and the
 * Api. It also tells you whether Bolina and P2P were available or not.
 *
 * @param cdnStats A [CdnLoader] containing all information about Balancer
 * @param p2pStats A [P2PStats] with the P2P stats
 * @param codavelStats A [CodavelStats] with the Codavel stats
 * @param apiStats A [ApiStats] with the Api call stats
 * @param segmentDuration The segment duration
 * @param bolinaAvailable True if Bolina was available
 * @param p2pAvailable True if P2P was available
 */
data class BalancerStats(
    val cdnStats: CdnLoader,
    val p2pStats: P2PStats,
    val codavelStats: CodavelStats,
    val apiStats: ApiStats,
    val segmentDuration: Long,
    val bolinaAvailable: Boolean,
    val p2pAvailable: Boolean
) {
    /**
     * Holds the totals for the CDN loader. The totals are nullable so they can be left unset.
     * activeCdnList holds full CdnStats entries, but inactiveCdnList holds only CdnInfo, so
     * inactive CDNs carry their API description and no measured counters. All fields are var, so
     * the lists and counters can be replaced after construction.
     */
    data class CdnLoader(
        var responseUUID: String?,
        var totalDownloadedBytes: Long?,
        var totalDownloadedChunks: Int?,
        var failures: Int,
        var retries: Int,
        var activeSwitching: String,
        var averageBw: Double,
        var activeCdnList: List<CdnStats>,
        var inactiveCdnList: List<CdnInfo>
    )

    /**
     * Gives the measurements of one CDN. Several fields that count samples default to null while
     * later fields do not, so a caller that leaves them out must pass the later fields by name.
     * Each sum travels with its sample count, so an average can be worked out later, for example
     * sumResponseTime 900 with responseTimeSamples 3 gives 300.
     */
    data class CdnStats(
        val name: String,
        val provider: String,
        val internalProvider: String,
        val resource: String?,
        val time: Long,
        val downloadedBytes: Long,
        val downloadedChunks: Int,
        val videoTime: Long,
        val videoDownloadedBytes: Long,
        val videoDownloadedChunks: Int,
        val cacheHitResponseCount: Int,
        val cacheMissResponseCount: Int,
        val errors: Int,
        val minBandwidth: Double?,
        val avgBandwidth: Double?,
        val sumThroughput: Long? = null,
        val minThroughput: Long? = null,
        val maxThroughput: Long? = null,
        val throughputSamples: Int? = null,
        val maxBandwidth: Double?,
        val avgPingTime: Double?,
        val minPingTime: Long?,
        val maxPingTime: Long?,
        val sumNetworkLatency: Long?,
        val minNetworkLatency: Long?,
        val maxNetworkLatency: Long?,
        val latencySamples: Int? = null,
        val banned: Boolean,
        val bannedCount: Int,
        val unbannedCount: Int,
        val sumResponseTime: Long?,
        val minimumResponseTime: Long?,
        val maximumResponseTime: Long?,
        val responseTimeSamples: Int? = null,
        val sumResponseBytes: Long?,
        val minimumResponseBytes: Long?,
        val maximumResponseBytes: Long?,
        val responseBytesSamples: Int? = null,
        val switches: Int?,
        val switchesDueToQuality: Int?,
        val switchesDueToConnectivity: Int?,
        val switchesDueToErrors: Int?,
        val http1xx: Int?,
        val http2xx: Int?,
        val http3xx: Int?,
        val http4xx: Int?,
        val http5xx: Int?,
        val bannedTime: Long?,
        val unbannedTime: Long?,
        val compressedResponseBytes: Long?,
        val uncompressedResponseBytes: Long?,
        val sumVideoBytes: Long?,
        val sumVideoTime: Long?
    ) {
        // Because the companion is named Factory, callers can write CdnStats.from(cdn) or
        // CdnStats.Factory.from(cdn).
        companion object Factory {
            /**
             * Maps a provider's live counters onto a new CdnStats. internalProvider is
             * cdn.info.name when the provider code is one of the three listed, and
             * cdn.info.provider otherwise. resource is null when no video segment request has been
             * made yet. The sample counts come from different counters: throughput uses
             * videoRequestCountRef, latency uses probeCountRef, and both response time and
             * response bytes use requestCountRef. The compressed and uncompressed byte totals come
             * from the provider's video byte counters.
             */
            fun from(cdn: CdnProvider) = CdnStats(
                name = cdn.name,
                provider = cdn.info.provider,
                internalProvider = if (listOf("CODAVEL", "STREBOOS", "STREBOPX").contains(cdn.info.provider)) cdn.info.name else cdn.info.provider,
                resource = cdn.lastDownloadedVideoSegmentRequest?.url?.toString(),
                time = cdn.time,
                downloadedBytes = cdn.downloadedBytes,
                downloadedChunks = cdn.downloadedChunks,
                videoTime = cdn.videoTime,
                videoDownloadedBytes = cdn.videoDownloadedBytes,
                videoDownloadedChunks = cdn.videoDownloadedChunks,
                cacheHitResponseCount = cdn.cacheHitResponseCount,
                cacheMissResponseCount = cdn.cacheMissResponseCount,
                errors = cdn.errors,
                minBandwidth = cdn.minBandwidth,
                avgBandwidth = cdn.avgBandwidth,
                maxBandwidth = cdn.maxBandwidth,
                sumThroughput = cdn.sumThroughput,
                minThroughput = cdn.minThroughput,
                maxThroughput = cdn.maxThroughput,
                throughputSamples = cdn.videoRequestCountRef,
                minPingTime = cdn.minPingTime,
                avgPingTime = cdn.avgPingTime,
                maxPingTime = cdn.maxPingTime,
                sumNetworkLatency = cdn.sumNetworkLatency,
                minNetworkLatency = cdn.minNetworkLatency,
                maxNetworkLatency = cdn.maxNetworkLatency,
                latencySamples = cdn.probeCountRef,
                banned = cdn.isBanned,
                bannedCount = cdn.bannedCount,
                unbannedCount = cdn.unbannedCount,
                sumResponseTime = cdn.sumResponseTime,
                minimumResponseTime = cdn.minimumResponseTime,
                maximumResponseTime = cdn.maximumResponseTime,
                responseTimeSamples = cdn.requestCountRef,
                sumResponseBytes = cdn.sumResponseBytes,
                minimumResponseBytes = cdn.minimumResponseBytes,
                maximumResponseBytes = cdn.maximumResponseBytes,
                responseBytesSamples = cdn.requestCountRef,
                switches = cdn.switches,
                switchesDueToQuality = cdn.switchesDueToQuality,
                switchesDueToConnectivity = cdn.switchesDueToConnectivity,
                switchesDueToErrors = cdn.switchesDueToErrors,
                http1xx = cdn.http1xxResponses,
                http2xx = cdn.http2xxResponses,
                http3xx = cdn.http3xxResponses,
                http4xx = cdn.http4xxResponses,
                http5xx = cdn.http5xxResponses,
                bannedTime = cdn.bannedTime,
                unbannedTime = cdn.unbannedTime,
                compressedResponseBytes = cdn.videoCompressedBytes,
                uncompressedResponseBytes = cdn.videoUncompressedBytes,
                sumVideoBytes = cdn.sumVideoBytes,
                sumVideoTime = cdn.sumVideoTime,
            )
        }
    }

    /**
     * Holds the P2P figures under the same field names as CdnStats, with name, provider and
     * internalProvider all fixed to "P2P" by default, so the two can be reported side by side.
     * Kotlin evaluates the failedRequests default on each construction, so every P2PStats built
     * without one gets its own FailedRequest with all counters at zero, and changing it does not
     * affect other instances. It also holds peer and upload counters that CDN entries lack.
     */
    data class P2PStats(
        val name: String = "P2P",
        val provider: String = "P2P",
        val internalProvider: String = "P2P",
        val resource: String? = null,
        val time: Long? = null,
        val downloadedBytes: Long? = null,
        val downloadedChunks: Int? = null,
        val videoTime: Long? = null,
        val videoDownloadedBytes: Long? = null,
        val videoDownloadedChunks: Int? = null,
        val sumResponseTime: Long? = null,
        val minimumResponseTime: Long? = null,
        val maximumResponseTime: Long? = null,
        val sumResponseBytes: Long? = null,
        val minimumResponseBytes: Long? = null,
        val maximumResponseBytes: Long? = null,
        val sumThroughput: Long? = null,
        val minThroughput: Long? = null,
        val maxThroughput: Long? = null,
        val minBandwidth: Double? = null,
        val avgBandwidth: Double? = null,
        val maxBandwidth: Double? = null,
        val minPingTime: Long? = null,
        val avgPingTime: Double? = null,
        val maxPingTime: Long? = null,
        val minNetworkLatency: Long? = null,
        val sumNetworkLatency: Long? = null,
        val maxNetworkLatency: Long? = null,
        val activePeers: Int? = null,
        val totalPeers: Int? = null,
        val failedRequests: FailedRequest = FailedRequest(0, 0, 0, 0),
        val uploadTime: Long? = null,
        val uploadedBytes: Long? = null,
        val uploadedChunks: Int? = null,
        val discardedUploadedSegment: Int? = null,
        val discardedUploadedBytes: Long? = null,
        val discardedDownloadedBytes: Long? = null,
        val peersAvailable: Int? = null,
        val maxPeersAvailable: Int? = null,
        val minPeersAvailable: Int? = null,
        val peersUsed: Int? = null,
        val peersParallelUsed: Int? = null,
        val maxPeersParallelUsed: Int? = null,
        val minPeersParallelUsed: Int? = null,
        val peerDiscoveryTime: Long? = null,
        val peerConnectionTime: Long? = null,
        val responseBytesSamples: Int? = null,
        val responseTimeSamples: Int? = null,
        val throughputSamples: Int? = null,
        val latencySamples: Int? = null,
        val sumVideoBytes: Long? = null,
        val sumVideoTime: Long? = null
    )

    /**
     * Holds only the ban and switch state for Codavel, with no byte, timing or HTTP status data.
     * banned, bannedCount and unbannedCount must always be given, while the switch counters and
     * the banned and unbanned times may stay null.
     */
    data class CodavelStats(
        val banned: Boolean,
        val bannedCount: Int,
        val unbannedCount: Int,
        val switches: Int? = null,
        val switchesDueToQuality: Int? = null,
        val switchesDueToConnectivity: Int? = null,
        val switchesDueToErrors: Int? = null,
        val bannedTime: Long? = null,
        val unbannedTime: Long? = null
    )

    /**
     * Counts failed P2P requests by kind. total is a stored field that is not computed from error,
     * absent and timeout, so nothing here keeps it equal to their sum. The fields are var, so the
     * counts can be raised in place.
     */
    data class FailedRequest(
        // Represents the # of errors that happened
        var error: Int,
        var absent: Int,
        // Timeout error
        var timeout: Int,
        var total: Int
    )
    /**
     * Summarises the API calls. Every field defaults to null, so ApiStats() stands for no recorded
     * measurement. The response times are whole Long values, and the average is stored here, not
     * derived from a sum and a count.
     */
    data class ApiStats(
        val apiCallErrors: Int? = null,
        val apiCallResponses: Int? = null,
        val avgApiCallResponseTime: Long? = null,
        val minApiCallResponseTime: Long? = null,
        val maxApiCallResponseTime: Long? = null
    )
}
