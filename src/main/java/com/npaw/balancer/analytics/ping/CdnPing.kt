/*
 * Turns two successive BalancerStats snapshots into per-CDN analytics records, which Moshi writes
 * as JSON with the snake_case keys given in the annotations. The companion builders split the
 * active CDN list by provider: fromRegularCdn takes every entry whose provider is not one of the
 * three names in its filter list, and fromCodavelCdns takes exactly those. Given the same current
 * snapshot, each active CDN therefore lands in one of the two maps. Both builders key their result
 * by CDN name and turn cumulative counters into per-interval deltas by subtracting the matching
 * entry of the previous snapshot. Gauges, sums, extremes and sample counts are copied from the
 * current snapshot. The caller supplies the previous snapshots on each call, and nothing is kept
 * between calls.
 */
package com.npaw.balancer.analytics.ping

import com.npaw.balancer.models.stats.BalancerStats
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CdnPing(

    //region Only used locally, not serialized
    @Transient val name: String = "",
    //endregion

    @Json(name = "provider") val provider: String,
    @Json(name = "internal_provider") val internalProvider: String,
    @Json(name = "resource") val resource: String?,

    // region [EXTERNAL] stats reported per CDN
    @Json(name = "is_banned") val isBanned: Boolean?,
    @Json(name = "is_active") val isActive: Boolean,
    @Json(name = "is_p2p") val isP2P: Boolean,
    @Json(name = "banned") val bannedCount: Int? = null,
    @Json(name = "unbanned") val unbannedCount: Int? = null,
    @Json(name = "switches") val switches: Int? = null,
    @Json(name = "switches_due_quality") val switchesDueQuality: Int? = null,
    @Json(name = "switches_due_connectivity") val switchesDueConnectivity: Int? = null,
    @Json(name = "switches_due_errors") val switchesDueErrors: Int? = null,
    @Json(name = "downloaded_chunks") val downloadedChunks: Int? = null,
    @Json(name = "downloaded_bytes") val downloadedBytes: Long? = null,
    @Json(name = "video_downloaded_chunks") val videoDownloadedChunks: Int? = null,
    @Json(name = "video_downloaded_bytes") val videoDownloadedBytes: Long? = null,
    @Json(name = "time") val time: Long? = null,
    @Json(name = "video_time") val videoTime: Long? = null,
    @Json(name = "min_bandwidth") val minBandwidth: Double? = null,
    @Json(name = "max_bandwidth") val maxBandwidth: Double? = null,
    @Json(name = "response_bytes") val sumResponseBytes: Long? = null,
    @Json(name = "min_response_bytes") val minResponseBytes: Long? = null,
    @Json(name = "max_response_bytes") val maxResponseBytes: Long? = null,
    @Json(name = "response_bytes_samples") val responseBytesSamples: Int? = null,
    @Json(name = "response_time") val sumResponseTime: Long? = null,
    @Json(name = "min_response_time") val minResponseTime: Long? = null,
    @Json(name = "max_response_time") val maxResponseTime: Long? = null,
    @Json(name = "response_time_samples") val responseTimeSamples: Int? = null,
    @Json(name = "throughput") val sumThroughput: Long? = null,
    @Json(name = "min_throughput") val minThroughput: Long? = null,
    @Json(name = "max_throughput") val maxThroughput: Long? = null,
    @Json(name = "throughput_samples") val throughputSamples: Int? = null,
    @Json(name = "avg_ping_time") val avgPingTime: Double? = null,
    @Json(name = "min_ping_time") val minPingTime: Long? = null,
    @Json(name = "max_ping_time") val maxPingTime: Long? = null,
    @Json(name = "network_latency") val sumNetworkLatency: Long? = null,
    @Json(name = "max_network_latency") val maxNetworkLatency: Long? = null,
    @Json(name = "min_network_latency") val minNetworkLatency: Long? = null,
    @Json(name = "network_latency_samples") val networkLatencySamples: Int? = null,
    @Json(name = "errors") val errors: Int? = null,
    @Json(name = "cache_hit_chunks") val cacheHitChunks: Int? = null,
    @Json(name = "cache_miss_chunks") val cacheMissChunks: Int? = null,
    @Json(name = "http_1XX") val http1xx: Int? = null,
    @Json(name = "http_2XX") val http2xx: Int? = null,
    @Json(name = "http_3XX") val http3xx: Int? = null,
    @Json(name = "http_4XX") val http4xx: Int? = null,
    @Json(name = "http_5XX") val http5xx: Int? = null,
    @Json(name = "banned_time") val bannedTime: Long? = null,
    @Json(name = "unbanned_time") val unbannedTime: Long? = null,
    @Json(name = "compressed_video_bytes") val compressedVideoBytes: Long? = null,
    @Json(name = "uncompressed_video_bytes") val uncompressedVideoBytes: Long? = null,
    // endregion

    // region [INTERNAL] stats of the underlying cdn, reported separately from the codavel ones

    @Json(name = "internal_is_banned") val internalIsBanned: Boolean? = null,
    @Json(name = "internal_banned") val internalBannedCount: Int? = null,
    @Json(name = "internal_unbanned") val internalUnbannedCount: Int? = null,
    @Json(name = "internal_switches") val internalSwitches: Int? = null,
    @Json(name = "internal_switches_due_quality") val internalSwitchesDueQuality: Int? = null,
    @Json(name = "internal_switches_due_connectivity") val internalSwitchesDueConnectivity: Int? = null,
    @Json(name = "internal_switches_due_errors") val internalSwitchesDueErrors: Int? = null,
    @Json(name = "internal_banned_time") val internalBannedTime: Long? = null,
    @Json(name = "internal_unbanned_time") val internalUnbannedTime: Long? = null,
    // endregion
) {
    // The builders hold no state, so the same pair of snapshots always yields the same map.
    companion object Factory {
        /**
         * Builds one record per active CDN outside the three excluded providers. A null
         * lastCdnLoaderStats, as on a first call, makes every delta equal the full current
         * counter. For example, downloadedChunks 120 gives 120 with no previous snapshot, 20 with
         * a previous value of 100, and null with a previous value of 120. Here isActive is always
         * true, isP2P is always false, and isBanned is the entry's own banned flag.
         */
        fun fromRegularCdn(
            lastCdnLoaderStats: BalancerStats.CdnLoader?,
            cdnLoaderStats: BalancerStats.CdnLoader,
        ): Map<String, CdnPing> {
            // The previous entries are keyed by name and not filtered by provider, so a CDN is
            // matched to its prior self by name alone. A CDN absent from the previous snapshot is
            // diffed against 0. When names repeat, associateBy keeps the last entry.
            val lastCdnStats = lastCdnLoaderStats?.activeCdnList?.associateBy { it.name }
            // The provider filter runs after associateBy, so when two entries share a name, only
            // the last one reaches the provider check. The excluded providers are handled by
            // fromCodavelCdns instead. An empty active list yields an empty map.
            val cdnStats =
                cdnLoaderStats.activeCdnList.associateBy { it.name }
                    .filter { !listOf("CODAVEL", "STREBOOS", "STREBOPX").contains(it.value.provider) }

            // Unlike the sums, the min/max response bytes, response time, network latency and
            // throughput, and the ping time and bandwidth extremes and average, are not
            // differenced. When a value is unknown, the min falls back to
            // Long.MAX_VALUE and the max to Long.MIN_VALUE.
            return cdnStats.map { entry ->
                val previousStats = lastCdnStats?.get(entry.key)
                // This shadows the outer cdnStats map; from here on, cdnStats is the single entry
                // being converted. Nullable counters such as switches and http1xx stay null
                // whenever the current value is null, whatever the previous value was, and a null
                // previous value counts as 0. Sums like sumResponseBytes, the sample counts, ping
                // times, bandwidths and banned/unbanned times are copied from the current snapshot
                // as they are, not differenced.
                val cdnStats = entry.value

                // Each pair keeps the map key, so toMap() returns the same names as the filtered
                // map, with no collisions. A missing minimum becomes Long.MAX_VALUE and a missing
                // maximum becomes Long.MIN_VALUE, so those fields are never null in the record.
                // minPingTime, maxPingTime and the bandwidths differ: they pass null through.
                entry.key to CdnPing(
                    name = cdnStats.name,
                    provider = cdnStats.provider,
                    internalProvider = cdnStats.internalProvider,
                    resource = cdnStats.resource,
                    // region [EXTERNAL] stats, counters as differences from the previous stats
                    isBanned = cdnStats.banned,
                    isActive = true,
                    isP2P = false,
                    bannedCount = (cdnStats.bannedCount - (previousStats?.bannedCount ?: 0)).takeIf { it != 0 },
                    unbannedCount = (cdnStats.unbannedCount - (previousStats?.unbannedCount ?: 0)).takeIf { it != 0 },
                    bannedTime = cdnStats.bannedTime,
                    unbannedTime = cdnStats.unbannedTime,
                    switches = cdnStats.switches?.let { (it - (previousStats?.switches ?: 0)).takeIf { it != 0 } },
                    switchesDueQuality = cdnStats.switchesDueToQuality?.let { (it - (previousStats?.switchesDueToQuality ?: 0)).takeIf { it != 0 } },
                    switchesDueConnectivity = cdnStats.switchesDueToConnectivity?.let { (it - (previousStats?.switchesDueToConnectivity ?: 0)).takeIf { it != 0 } },
                    switchesDueErrors = cdnStats.switchesDueToErrors?.let { (it - (previousStats?.switchesDueToErrors ?: 0)).takeIf { it != 0 } },
                    downloadedChunks = (cdnStats.downloadedChunks - (previousStats?.downloadedChunks ?: 0)).takeIf { it != 0 },
                    downloadedBytes = (cdnStats.downloadedBytes - (previousStats?.downloadedBytes ?: 0L)).takeIf { it != 0L },
                    videoDownloadedChunks = (cdnStats.videoDownloadedChunks - (previousStats?.videoDownloadedChunks ?: 0)).takeIf { it != 0 },
                    videoDownloadedBytes = (cdnStats.videoDownloadedBytes - (previousStats?.videoDownloadedBytes ?: 0L)).takeIf { it != 0L },
                    time = (cdnStats.time - (previousStats?.time ?: 0L)).takeIf { it != 0L },
                    videoTime = (cdnStats.videoTime - (previousStats?.videoTime ?: 0L)).takeIf { it != 0L },
                    sumResponseBytes = cdnStats.sumResponseBytes,
                    minResponseBytes = cdnStats.minimumResponseBytes ?: Long.MAX_VALUE,
                    maxResponseBytes = cdnStats.maximumResponseBytes ?: Long.MIN_VALUE,
                    responseBytesSamples = cdnStats.responseBytesSamples,
                    sumResponseTime = cdnStats.sumResponseTime,
                    minResponseTime = cdnStats.minimumResponseTime ?: Long.MAX_VALUE,
                    maxResponseTime = cdnStats.maximumResponseTime ?: Long.MIN_VALUE,
                    responseTimeSamples = cdnStats.responseTimeSamples,
                    avgPingTime = cdnStats.avgPingTime,
                    minPingTime = cdnStats.minPingTime,
                    maxPingTime = cdnStats.maxPingTime,
                    sumNetworkLatency = cdnStats.sumNetworkLatency,
                    minNetworkLatency = cdnStats.minNetworkLatency ?: Long.MAX_VALUE,
                    maxNetworkLatency = cdnStats.maxNetworkLatency ?: Long.MIN_VALUE,
                    networkLatencySamples = cdnStats.latencySamples,
                    minBandwidth = cdnStats.minBandwidth,
                    maxBandwidth = cdnStats.maxBandwidth,
                    sumThroughput = cdnStats.sumThroughput,
                    minThroughput = cdnStats.minThroughput ?: Long.MAX_VALUE,
                    maxThroughput = cdnStats.maxThroughput ?: Long.MIN_VALUE,
                    throughputSamples = cdnStats.throughputSamples,
                    errors = (cdnStats.errors - (previousStats?.errors ?: 0)).takeIf { it != 0 },
                    cacheHitChunks = (cdnStats.cacheHitResponseCount - (previousStats?.cacheHitResponseCount ?: 0)).takeIf { it != 0 },
                    cacheMissChunks = (cdnStats.cacheMissResponseCount - (previousStats?.cacheMissResponseCount ?: 0)).takeIf { it != 0 },
                    http1xx = cdnStats.http1xx?.let {(it - (previousStats?.http1xx ?: 0)).takeIf { it != 0 }},
                    http2xx = cdnStats.http2xx?.let {(it - (previousStats?.http2xx ?: 0)).takeIf { it != 0 }},
                    http3xx = cdnStats.http3xx?.let {(it - (previousStats?.http3xx ?: 0)).takeIf { it != 0 }},
                    http4xx = cdnStats.http4xx?.let {(it - (previousStats?.http4xx ?: 0)).takeIf { it != 0 }},
                    http5xx = cdnStats.http5xx?.let {(it - (previousStats?.http5xx ?: 0)).takeIf { it != 0 }},
                    compressedVideoBytes = cdnStats.compressedResponseBytes?.let {(it - (previousStats?.compressedResponseBytes ?: 0L)).takeIf { it != 0L }},
                    uncompressedVideoBytes = cdnStats.uncompressedResponseBytes?.let {(it - (previousStats?.uncompressedResponseBytes ?: 0L)).takeIf { it != 0L }}
                    // endregion
                )
            }.toMap()
        }

        /**
         * Builds records for the active CDNs whose provider is in the three-name list, drawing on
         * two sources. The codavelStats snapshot, differenced against lastCodavelStats, fills the
         * banned and switch fields once. Each CDN's own entry fills the internal* fields and every
         * traffic, timing, error, cache and HTTP field. Each record gets the fixed provider string
         * instead of the entry's provider, so all three names report under one provider value,
         * while internalProvider still carries the entry's own.
         */
        fun fromCodavelCdns(
            lastCdnLoaderStats: BalancerStats.CdnLoader?,
            cdnLoaderStats: BalancerStats.CdnLoader,
            lastCodavelStats: BalancerStats.CodavelStats?,
            codavelStats: BalancerStats.CodavelStats,
        ): Map<String, CdnPing> {
            // These are the unfiltered previous entries keyed by name, as in fromRegularCdn. A
            // missing previous entry or snapshot means every delta is taken against 0.
            val lastCdnStats = lastCdnLoaderStats?.activeCdnList?.associateBy { it.name }
            // This stays a list rather than a map so the fold sees entries in list order. The
            // first entry in that order is the one that receives the codavelStats fields.
            val cdnStats = cdnLoaderStats.activeCdnList.filter { listOf("CODAVEL", "STREBOOS", "STREBOPX").contains(it.provider) }

            // The accumulator pairs the map built so far with a flag that starts false and is set
            // to true after every step, so only the first folded entry sees false. If the list is
            // empty, the fold returns the initial empty map and codavelStats is never read.
            // Because map + pair replaces an existing key, a later entry with the same name
            // overwrites an earlier one, including the first entry that carried the codavelStats
            // fields.
            return cdnStats.fold(mapOf<String, CdnPing>() to false) { pair: Pair<Map<String, CdnPing>, Boolean>, cdnStats: BalancerStats.CdnStats ->

                // the codavel-level stats are only reported on the first matching cdn, later ones get null

                val (map, alreadyRegisteredInternals) = pair
                // Per-CDN deltas use the CDN loader's previous entry, while the banned and switch
                // deltas in the first record use lastCodavelStats. The two previous snapshots are
                // independent, and either may be null.
                val previousStats = lastCdnStats?.get(cdnStats.name)

                // A missing codavelStats time is filled in from the banned flag. With banned false
                // and bannedTime null, bannedTime is 0 and unbannedTime is null; with banned true
                // and unbannedTime null, unbannedTime is 0 and bannedTime is null. A time that is
                // present is converted with toLong() and not differenced. Unlike in
                // fromRegularCdn, the entry's own banned flag, counts, times and switches go to
                // the internal* fields, and its switch counters stay null when the current value
                // is null. The same min/max fallbacks to Long.MAX_VALUE and Long.MIN_VALUE apply.
                map + (cdnStats.name to CdnPing(
                    name = cdnStats.name,
                    provider = "CODAVEL",
                    internalProvider = cdnStats.internalProvider,
                    resource = cdnStats.resource,

                    // region [LEGACY] stats for codavel, only on the first cdn in the list
                    isBanned = if (!alreadyRegisteredInternals) codavelStats.banned else null,
                    isActive = true,
                    isP2P = false,
                    bannedCount = if (!alreadyRegisteredInternals) codavelStats.bannedCount?.let { (it - (lastCodavelStats?.bannedCount ?: 0)).takeIf { it != 0 } } else null,
                    unbannedCount = if (!alreadyRegisteredInternals) codavelStats.unbannedCount?.let { (it - (lastCodavelStats?.unbannedCount ?: 0)).takeIf { it != 0 } } else null,
                    bannedTime = if (!alreadyRegisteredInternals) (codavelStats.bannedTime?.toLong() ?: if (!codavelStats.banned) 0L else null) else null,
                    unbannedTime = if (!alreadyRegisteredInternals) (codavelStats.unbannedTime?.toLong() ?: if (codavelStats.banned) 0L else null) else null,
                    switches = if (!alreadyRegisteredInternals) codavelStats.switches?.let { (it - (lastCodavelStats?.switches ?: 0)).takeIf { it != 0 } } else null,
                    switchesDueQuality = if (!alreadyRegisteredInternals) codavelStats.switchesDueToQuality?.let { (it - (lastCodavelStats?.switchesDueToQuality ?: 0)).takeIf { it != 0 } } else null,
                    switchesDueConnectivity = if (!alreadyRegisteredInternals) codavelStats.switchesDueToConnectivity?.let { (it - (lastCodavelStats?.switchesDueToConnectivity ?: 0)).takeIf { it != 0 } } else null,
                    switchesDueErrors = if (!alreadyRegisteredInternals) codavelStats.switchesDueToErrors?.let { (it - (lastCodavelStats?.switchesDueToErrors ?: 0)).takeIf { it != 0 } } else null,
                    // endregion


                    // region [INTERNAL] and per-cdn stats of the underlying cdn
                    internalIsBanned = cdnStats.banned,
                    internalBannedCount = (cdnStats.bannedCount - (previousStats?.bannedCount ?: 0)).takeIf { it != 0 },
                    internalUnbannedCount = (cdnStats.unbannedCount - (previousStats?.unbannedCount ?: 0)).takeIf { it != 0 },
                    internalBannedTime = cdnStats.bannedTime,
                    internalUnbannedTime = cdnStats.unbannedTime,
                    internalSwitches = cdnStats.switches?.let { (it - (previousStats?.switches ?: 0)).takeIf { it != 0 } },
                    internalSwitchesDueQuality = cdnStats.switchesDueToQuality?.let { (it - (previousStats?.switchesDueToQuality ?: 0)).takeIf { it != 0 } },
                    internalSwitchesDueConnectivity = cdnStats.switchesDueToConnectivity?.let { (it - (previousStats?.switchesDueToConnectivity ?: 0)).takeIf { it != 0 } },
                    internalSwitchesDueErrors = cdnStats.switchesDueToErrors?.let { (it - (previousStats?.switchesDueToErrors ?: 0)).takeIf { it != 0 } },

                    downloadedChunks = (cdnStats.downloadedChunks - (previousStats?.downloadedChunks ?: 0)).takeIf { it != 0 },
                    downloadedBytes = (cdnStats.downloadedBytes - (previousStats?.downloadedBytes ?: 0L)).takeIf { it != 0L },
                    videoDownloadedChunks = (cdnStats.videoDownloadedChunks - (previousStats?.videoDownloadedChunks ?: 0)).takeIf { it != 0 },
                    videoDownloadedBytes = (cdnStats.videoDownloadedBytes - (previousStats?.videoDownloadedBytes ?: 0L)).takeIf { it != 0L },
                    time = (cdnStats.time - (previousStats?.time ?: 0L)).takeIf { it != 0L },
                    videoTime = (cdnStats.videoTime - (previousStats?.videoTime ?: 0L)).takeIf { it != 0L },
                    sumResponseBytes = cdnStats.sumResponseBytes,
                    minResponseBytes = cdnStats.minimumResponseBytes ?: Long.MAX_VALUE,
                    maxResponseBytes = cdnStats.maximumResponseBytes ?: Long.MIN_VALUE,
                    responseBytesSamples = cdnStats.responseBytesSamples,
                    sumResponseTime = cdnStats.sumResponseTime,
                    minResponseTime = cdnStats.minimumResponseTime ?: Long.MAX_VALUE,
                    maxResponseTime = cdnStats.maximumResponseTime ?: Long.MIN_VALUE,
                    responseTimeSamples = cdnStats.responseTimeSamples,
                    avgPingTime = cdnStats.avgPingTime,
                    minPingTime = cdnStats.minPingTime,
                    maxPingTime = cdnStats.maxPingTime,
                    sumNetworkLatency = cdnStats.sumNetworkLatency,
                    minNetworkLatency = cdnStats.minNetworkLatency ?: Long.MAX_VALUE,
                    maxNetworkLatency = cdnStats.maxNetworkLatency ?: Long.MIN_VALUE,
                    networkLatencySamples = cdnStats.latencySamples,
                    minBandwidth = cdnStats.minBandwidth,
                    maxBandwidth = cdnStats.maxBandwidth,
                    sumThroughput = cdnStats.sumThroughput,
                    minThroughput = cdnStats.minThroughput ?: Long.MAX_VALUE,
                    maxThroughput = cdnStats.maxThroughput ?: Long.MIN_VALUE,
                    throughputSamples = cdnStats.throughputSamples,
                    errors = (cdnStats.errors - (previousStats?.errors ?: 0)).takeIf { it != 0 },
                    cacheHitChunks = (cdnStats.cacheHitResponseCount - (previousStats?.cacheHitResponseCount ?: 0)).takeIf { it != 0 },
                    cacheMissChunks = (cdnStats.cacheMissResponseCount - (previousStats?.cacheMissResponseCount ?: 0)).takeIf { it != 0 },
                    http1xx = cdnStats.http1xx?.let {(it - (previousStats?.http1xx ?: 0)).takeIf { it != 0 }},
                    http2xx = cdnStats.http2xx?.let {(it - (previousStats?.http2xx ?: 0)).takeIf { it != 0 }},
                    http3xx = cdnStats.http3xx?.let {(it - (previousStats?.http3xx ?: 0)).takeIf { it != 0 }},
                    http4xx = cdnStats.http4xx?.let {(it - (previousStats?.http4xx ?: 0)).takeIf { it != 0 }},
                    http5xx = cdnStats.http5xx?.let {(it - (previousStats?.http5xx ?: 0)).takeIf { it != 0 }},
                    compressedVideoBytes = cdnStats.compressedResponseBytes?.let {(it - (previousStats?.compressedResponseBytes ?: 0L)).takeIf { it != 0L }},
                    uncompressedVideoBytes = cdnStats.uncompressedResponseBytes?.let {(it - (previousStats?.uncompressedResponseBytes ?: 0L)).takeIf { it != 0L }}
                    // endregion
                )) to true

            }.first
        }
    }
}
