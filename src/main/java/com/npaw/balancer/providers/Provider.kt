/*
 * Keeps per-provider state: a ban flag, cumulative download totals, and per-interval counters,
 * minimums, sums and maximums. Subclasses fetch responses and run probes. When a video response
 * arrives, onSuccessfulResponse stores its header length, and addSuccessfulResponse later folds
 * the read body size and time into byte, time, throughput and bandwidth statistics.
 * addSuccessfulLatencyProbe does the same for probe latencies, and both methods feed exponentially
 * weighted moving averages whose weight comes from the settings. resetOnPing clears the interval
 * fields, while totals, running averages and moving averages keep accumulating.
 */
package com.npaw.balancer.providers

import android.os.SystemClock

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.bolina.BolinaService
import com.npaw.shared.extensions.Log

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineDispatcher

import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.headersContentLength

/**
 * The options hold defaults, and for the probing flags a non-null value in settings overrides them
 * (see isValidForTesting).
 */
abstract class Provider(
    private val options: BalancerOptions,
    private val settings: Settings,
    val name: String,
    val provider: String,
) {
    /**
     * Only real transitions count. Going from false to true increments bannedCount and going from
     * true to false increments unbannedCount, while setting the current value again changes
     * neither counter.
     */
    var isBanned by Delegates.observable(false) { _, oldValue, newValue ->
        if (!oldValue && newValue) {
            bannedCount++
        } else if (oldValue && !newValue) {
            unbannedCount++
        }
    }

    /**
     * bannedCount and unbannedCount are written only by the isBanned observer, and resetOnPing
     * does not clear them.
     */
    var bannedCount: Int = 0
        private set

    var unbannedCount: Int = 0
        private set

    /**
     * Sum of the response times (milliseconds) of all successful requests
     */
    var time = 0L
        private set

    /**
     * These are cumulative totals from addSuccessfulResponse across all URLs, and resetOnPing
     * leaves them in place.
     */
    var downloadedBytes = 0L
        private set

    var downloadedChunks = 0
        private set

    // Video Specific Totals

    var videoTime = 0L
        private set

    /**
     * These are the video-only counterparts, updated only when requestUrl.isVideo() is true.
     */
    var videoDownloadedBytes = 0L
        private set
    var videoDownloadedChunks = 0
        private set
    /**
     * Both stay null until a video response has had a positive stored header length. From then on,
     * compressed sums those header lengths and uncompressed sums the matching body byte counts.
     */
    var videoCompressedBytes: Long? = null
        private set
    var videoUncompressedBytes: Long? = null
        private set

    // Other
    var lastDownloadedVideoElapsedTimeMilliseconds = 0L
        private set
    /**
     * Set by onSuccessfulResponse for each video URL, together with the elapsed-realtime timestamp
     * above.
     */
    var lastDownloadedVideoSegmentRequest: Request? = null
        private set

    /**
     * Per-chunk video bitrate in bits per second. avgBandwidth is a running mean over
     * videoDownloadedChunks, and resetOnPing resets none of these three.
     */
    var minBandwidth: Double? = null
        private set
    var avgBandwidth: Double? = null
        private set
    var maxBandwidth: Double? = null
        private set

    /**
     * Probe latency extremes and a running mean over probeTotalCount. Unlike the NetworkLatency
     * trio below, resetOnPing does not clear them.
     */
    var minPingTime: Long? = null
        private set
    var avgPingTime: Double? = null
        private set
    var maxPingTime: Long? = null
        private set

    var minNetworkLatency: Long? = null
        private set
    var sumNetworkLatency: Long? = null
        private set
    var maxNetworkLatency: Long? = null
        private set

    /**
     * The Ref counters are per-interval and go back to null in resetOnPing, while probeTotalCount
     * keeps counting.
     */
    var probeCountRef: Int? = null
        private set
    var probeTotalCount = 0
        private set

    var requestCountRef: Int? = null
        private set
    var videoRequestCountRef: Int? = null
        private set

    /**
     * Moving averages that stay null until the first qualifying sample, which seeds them directly.
     */
    var emaBandwidthBitsPerSecond: Double? = null
        private set
    var emaLatencyMilliseconds: Double? = null
        private set

    var probingEnabled: Boolean = true

    /**
     * Null means no sample since the last resetOnPing; the first sample sets min, sum and max to
     * its own value.
     */
    var sumResponseBytes: Long? = null
        private set
    var sumVideoBytes: Long? = null
        private set
    var sumVideoTime: Long? = null
        private set
    var minimumResponseBytes: Long? = null
        private set
    var maximumResponseBytes: Long? = null
        private set

    var sumResponseTime: Long? = null
        private set
    var minimumResponseTime: Long? = null
        private set
    var maximumResponseTime: Long? = null
        private set

    /**
     * Each switch counter is null until its first increment, and resetOnPing does not clear them.
     */
    var switches: Int? = null
    var switchesDueToQuality: Int? = null
        private set
    var switchesDueToConnectivity: Int? = null
        private set
    var switchesDueToErrors: Int? = null
        private set

    var sumThroughput: Long? = null
        private set
    var minThroughput: Long? = null
        private set
    var maxThroughput: Long? = null
        private set

    var http1xxResponses: Int? = null
    var http2xxResponses: Int? = null
    var http3xxResponses: Int? = null
    var http4xxResponses: Int? = null
    var http5xxResponses: Int? = null

    /**
     * resetOnPing zeroes bannedTime and unbannedTime and restamps bannedRefTicToc with the current
     * elapsed realtime; nothing else in this class changes them.
     */
    var unbannedTime: Long = 0L
    var bannedTime: Long = 0L
    var bannedRefTicToc: Long = SystemClock.elapsedRealtime()

    /**
     * Holds the header length of each video response, keyed by URL. onSuccessfulResponse fills it
     * and addSuccessfulResponse consumes and removes the entry, so a second response for the same
     * URL before consumption overwrites the first.
     */
    private val requestToLength = mutableMapOf<HttpUrl, Long>()

    /**
     * Here a provider is usable exactly when it is not banned; subclasses may add conditions.
     */
    open fun isValid(): Boolean = !isBanned

    /**
     * Decides whether this provider may be probed. With noProbing true it returns true regardless.
     * With noProbing false and probeOnlyOnBanned true it is true only while banned, and with
     * probeOnlyOnBanned false it is true only while not banned.
     */
    open fun isValidForTesting(): Boolean {
        val probeOnlyOnBannedSetting = settings.probeOnlyOnBanned ?: options.probeOnlyOnBanned
        val noProbingSetting = settings.noProbing ?: options.noProbing
        return if (noProbingSetting) {
            true
        } else {
            val probeOnlyOnBanned = probeOnlyOnBannedSetting && isBanned
            val probeIfNoBanned = !probeOnlyOnBannedSetting && !isBanned
            probeOnlyOnBanned || probeIfNoBanned
        }
    }

    abstract fun getResponseOrNull(
        chain: Interceptor.Chain,
        call: Call,
        request: Request,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        lastProvider: Provider?,
        statsCollector: StatsCollector
    ): Response?

    open fun onResponseBodyStart(chain: Interceptor.Chain, call: Call, response: Response) {}
    /**
     * These default hooks do nothing; subclasses override them as needed.
     */
    open fun onResponseBodyEnd(call: Call, request: Request, responseTimeMilliseconds: Long, responseBodyBytes: Long) {}
    open fun onCallEnd(call: Call) {}
    open fun onCallFailed(call: Call, ioe: IOException) {}

    abstract suspend fun probe(lastDownloadedVideoSegmentRequest: Request, probeHTTPClient: OkHttpClient, bolinaProxyReference: AtomicReference<BolinaService.Proxy?>, ioDispatcher: CoroutineDispatcher)

    /**
     * Acts on video responses only. It stamps the time and request and stores the Content-Length
     * header for the size comparison in addSuccessfulResponse, so it must run before that method
     * for the same URL.
     */
    open fun onSuccessfulResponse(originalRequest: Request, response: Response) {
        if (originalRequest.url.isVideo()) {
            val responseBodyBytes = response.headersContentLength()
            lastDownloadedVideoElapsedTimeMilliseconds = SystemClock.elapsedRealtime()
            lastDownloadedVideoSegmentRequest = originalRequest
            // compressed size, compared with the downloaded size once the body is read
            requestToLength[originalRequest.url] = responseBodyBytes
        }
    }

    /**
     * Folds one finished response into the statistics. Totals and per-interval sums grow for every
     * URL. For video URLs it also pairs the stored header length with the body size and derives a
     * bitrate.
     */
    protected fun addSuccessfulResponse(requestUrl: HttpUrl, responseTimeMilliseconds: Long, responseBodyBytes: Long) {
        downloadedChunks++
        requestCountRef = (requestCountRef ?: 0) + 1
        downloadedBytes += responseBodyBytes
        time += responseTimeMilliseconds

        sumResponseBytes = (sumResponseBytes ?: 0) + responseBodyBytes
        minimumResponseBytes = minimumResponseBytes?.let { minOf(responseBodyBytes, it) } ?: responseBodyBytes
        maximumResponseBytes = maximumResponseBytes?.let { maxOf(responseBodyBytes, it) } ?: responseBodyBytes
        sumResponseTime = (sumResponseTime ?: 0) + responseTimeMilliseconds
        minimumResponseTime = minimumResponseTime?.let { minOf(responseTimeMilliseconds, it) } ?: responseTimeMilliseconds
        maximumResponseTime = maximumResponseTime?.let { maxOf(responseTimeMilliseconds, it) } ?: responseTimeMilliseconds

        if (requestUrl.isVideo()) {
            videoDownloadedChunks++
            videoRequestCountRef = (videoRequestCountRef ?: 0) + 1
            videoDownloadedBytes += responseBodyBytes
            // update size
            val length = requestToLength[requestUrl] ?: 0L
            // A missing or non-positive stored length skips the compressed and uncompressed sums,
            // but the map entry is still removed below.
            if (length > 0) {
                videoCompressedBytes = (videoCompressedBytes ?: 0) + length
                videoUncompressedBytes = (videoUncompressedBytes ?: 0) + responseBodyBytes
            }
            requestToLength.remove(requestUrl)

            videoTime += responseTimeMilliseconds

            sumVideoBytes = (sumVideoBytes ?: 0) + responseBodyBytes
            sumVideoTime = (sumVideoTime ?: 0) + responseTimeMilliseconds

            // bytes to bits: *8
            // time is in milliseconds: *1000
            val bitrateBitsPerSecond = responseBodyBytes * 8 * 1000 / responseTimeMilliseconds
            // Example: 500,000 bytes in 2,000 ms gives 500000*8*1000/2000 = 2,000,000 bps. The
            // Long division truncates before this conversion to Double.
            val bitrateBitsPerSecondDouble = bitrateBitsPerSecond.toDouble()

            minBandwidth = minBandwidth?.let { minOf(bitrateBitsPerSecondDouble, it) } ?: bitrateBitsPerSecondDouble
            // Running mean example: with a previous average of 1,000,000, a new 2,000,000 and
            // videoDownloadedChunks at 4, the result is 1,000,000 + 1,000,000/4 = 1,250,000.
            avgBandwidth = avgBandwidth?.let { it + ((bitrateBitsPerSecondDouble - it) / videoDownloadedChunks) } ?: bitrateBitsPerSecondDouble
            maxBandwidth = maxBandwidth?.let { maxOf(bitrateBitsPerSecondDouble, it) } ?: bitrateBitsPerSecondDouble

            sumThroughput = (sumThroughput ?: 0) + bitrateBitsPerSecond
            minThroughput = minThroughput?.let { minOf(bitrateBitsPerSecond, it) } ?: bitrateBitsPerSecond
            maxThroughput = maxThroughput?.let { maxOf(bitrateBitsPerSecond, it) } ?: bitrateBitsPerSecond

            // Exponentially weighted moving average, only for large enough responses
            val minimumRequestSizeBytes = settings.minRequestSizeForBwEstimateKB * 1000
            // The test is strictly greater: with minRequestSizeForBwEstimateKB at 100, a response
            // must exceed 100,000 bytes. Smaller responses still count in the sums above but not
            // in the moving average.
            if (responseBodyBytes > minimumRequestSizeBytes) {
                emaBandwidthBitsPerSecond = emaBandwidthBitsPerSecond?.let {
                    // With weight 0.2, a previous average of 1,000,000 and a new 2,000,000 bps,
                    // the average becomes 800,000 + 400,000 = 1,200,000.
                    val lastMeasurementWeight = settings.cdnBandwidthEstimationSettings.lastMeasurementWeight
                    (it * (1 - lastMeasurementWeight)) + (bitrateBitsPerSecond * lastMeasurementWeight)
                } ?: bitrateBitsPerSecond.toDouble()

                // Dividing by 10,000, truncating, then dividing by 100.0 prints Mbps with two
                // decimals, so 2,345,678 bps shows as 2.34.
                Log.balancer.debug("[QA] Updated bandwidth for $name to ${((emaBandwidthBitsPerSecond ?: 0.0) / 10000).toInt() / 100.0}Mbps (after $requestUrl at ${(bitrateBitsPerSecond / 10000).toInt() / 100.0}Mbps / ${responseBodyBytes * 8 / 1000}kb in ${responseTimeMilliseconds}ms)")
            } else {
                Log.balancer.debug("[QA] Ignoring response for bandwidth estimate purposes, response bytes: $responseBodyBytes, minimum required bytes: $minimumRequestSizeBytes")
            }
        }
    }

    /**
     * probeTotalCount is incremented first, so the running mean in avgPingTime divides by a count
     * that includes this sample.
     */
    protected fun addSuccessfulLatencyProbe(latencyMilliseconds: Long) {
        probeCountRef = (probeCountRef ?: 0) + 1
        probeTotalCount++

        // Exponentially weighted moving average, with the same settings as the bandwidth estimate
        emaLatencyMilliseconds = emaLatencyMilliseconds?.let {
            // This reuses the bandwidth weight: with 0.5, an average of 40 ms and a new 60 ms
            // probe give 50 ms.
            val lastMeasurementWeight = settings.cdnBandwidthEstimationSettings.lastMeasurementWeight
            (it * (1 - lastMeasurementWeight)) + (latencyMilliseconds * lastMeasurementWeight)
        } ?: latencyMilliseconds.toDouble()

        minPingTime = minPingTime?.let { minOf(latencyMilliseconds, it) } ?: latencyMilliseconds
        avgPingTime = avgPingTime?.let { it + ((latencyMilliseconds - it) / probeTotalCount) } ?: latencyMilliseconds.toDouble()
        maxPingTime = maxPingTime?.let { maxOf(latencyMilliseconds, it) } ?: latencyMilliseconds

        minNetworkLatency = minNetworkLatency?.let { minOf(latencyMilliseconds, it) } ?: latencyMilliseconds
        sumNetworkLatency = (sumNetworkLatency ?: 0) + latencyMilliseconds
        maxNetworkLatency = maxNetworkLatency?.let { maxOf(latencyMilliseconds, it) } ?: latencyMilliseconds

        Log.balancer.debug("Latency Probe: Updated latency for $name to ${String.format("%.2f", emaLatencyMilliseconds ?: 0)}ms (after a successful probe of ${latencyMilliseconds}ms)")
    }

    /**
     * Each increment starts from 0 when its counter is still null.
     */
    internal fun incrementSwitches() {
        switches = (switches ?: 0) + 1
    }

    internal fun incrementSwitchesDueToQuality() {
        switchesDueToQuality = (switchesDueToQuality ?: 0) + 1
    }

    internal fun incrementSwitchesDueToError() {
        switchesDueToErrors = (switchesDueToErrors ?: 0) + 1
    }

    internal fun incrementSwitchesDueToConnectivity() {
        switchesDueToConnectivity = (switchesDueToConnectivity ?: 0) + 1
    }

    /**
     * True when provider equals one of the three listed identifiers; the comparison is
     * case-sensitive.
     */
    internal val isCodavel: Boolean get() = provider in listOf("CODAVEL", "STREBOOS", "STREBOPX")

    /**
     * Clears per-interval data only: the Ref counters, the min/sum/max fields and the ban time
     * fields. Cumulative totals, averages, moving averages, ban and switch counters, and the last
     * video request all stay.
     */
    fun resetOnPing() {
        probeCountRef = null
        requestCountRef = null
        videoRequestCountRef = null
        minimumResponseBytes = null
        minimumResponseTime = null
        minThroughput = null

        minNetworkLatency = null
        sumResponseBytes = null
        sumResponseTime = null
        sumThroughput = null
        sumNetworkLatency = null
        maximumResponseBytes = null
        maximumResponseTime = null
        maxThroughput = null
        maxNetworkLatency = null
        unbannedTime = 0L
        bannedTime = 0L
        bannedRefTicToc = SystemClock.elapsedRealtime()
        sumVideoBytes = null
        sumVideoTime = null
    }

    /**
     * These public counters and the probe method have no writes in this class beyond their initial
     * values.
     */
    var errors = 0
    var cacheHitResponseCount = 0
    var cacheMissResponseCount = 0
    var probeMethod = "GET"
}
