/*
 * Serves HTTP segment requests from peers and shares the segments this player downloads with them.
 * Each request is keyed by a shortened SHA-256 of its encoded path plus Range header.
 * getResponseOrNull answers from the peer cache, or asks a peer for the segment and waits for the
 * bytes up to the read timeout. activeDataSources links that request to onCallEnd or onCallFailed,
 * which close and remove the peer download. onResponseBodyStart must run before onCallEnd, because
 * it captures the body that onCallEnd caches, announces to peers and, for peer downloads, records
 * as a timed success.
 */
package com.npaw.balancer.providers

import android.os.SystemClock

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.p2p.DataSourceId
import com.npaw.balancer.models.p2p.SegmentInfo
import com.npaw.balancer.providers.p2p.PeersManager
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.bolina.BolinaService
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log

import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.roundToLong

import kotlinx.coroutines.CoroutineDispatcher

import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class P2pProvider(
    val options: BalancerOptions,
    private val settings: Settings,
    private val peersManager: PeersManager,
    coreAnalytics: NpawCore
) : Provider(options, settings, "p2p", "p2p") {
    var coreAnalytics: NpawCore = coreAnalytics
    /**
     * Pairs a peer download id with its elapsedRealtime start, so onCallEnd can compute the
     * response time.
     */
    data class DataSourceInfo(
        val dataSourceId: DataSourceId,
        val startTimeMilliseconds: Long
    )

    /**
     * Keyed by dataSpecKey, so two calls with the same path and Range share one entry, and the
     * later put replaces the earlier one.
     */
    private val activeDataSources = ConcurrentHashMap<String, DataSourceInfo>()
    /**
     * Holds body bytes from onResponseBodyStart until onCallEnd removes them for the same Call.
     */
    private val activeResponseBodyData = ConcurrentHashMap<Call, ByteArray>()

    /**
     * Host and query string are not part of the key, so the same path and range on different hosts
     * give the same key.
     */
    private fun getDataSpecKeyOrNull(request: Request): String? {
        val path = request.url.encodedPath
        val rangeHeader = request.header("Range") ?: ""
        return generateHash("$path$rangeHeader")
    }

    /**
     * Lowercase hex with two characters per byte, for 64 characters in all; a byte of 0x0a is
     * padded to "0a" rather than "a".
     */
    private fun sha256(str: String): String? {
        return try {
            val bytes = MessageDigest.getInstance("SHA-256").digest(str.toByteArray(Charset.defaultCharset()))
            val builder = StringBuilder()
            for (b in bytes) {
                val v = b.toInt() and 0xFF
                if (v < 16) {
                    builder.append('0')
                }
                builder.append(Integer.toHexString(v))
            }
            builder.toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keeps the first 32 hex characters, which is 128 bits of the digest; returns null for empty
     * input or a hashing failure.
     */
    fun generateHash(str: String): String? {
        if (str.isEmpty()) return null
        val sha = sha256(str) ?: return null
        return sha.substring(0, 32)
    }

    fun isSamePeersManager(peersManager: PeersManager): Boolean {
        return this.peersManager == peersManager
    }

    /**
     * The provider is usable only while at least one peer is known.
     */
    override fun isValid(): Boolean {
        return super.isValid() && peersManager.peersMapSize > 0
    }

    override fun isValidForTesting(): Boolean {
        return super.isValidForTesting() && peersManager.peersMapSize > 0
    }

    override fun getResponseOrNull(
        chain: Interceptor.Chain,
        call: Call,
        request: Request,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        lastProvider: Provider?,
        statsCollector: StatsCollector
    ): Response? {
        // An id is drawn even when the cache answers or an early return follows; in those cases it
        // is never registered.
        val dataSourceId = PeersManager.assignId()
        val dataSpecKey = getDataSpecKeyOrNull(request) ?: return null
        peersManager.banAndDeletePeers()
        // A cache hit returns a 200 without adding to activeDataSources, so onCallEnd records no
        // timing for it.
        val cachedResponse = peersManager.hasCache(dataSpecKey)
        if (cachedResponse != null) {
            Log.balancer.debug("Downloading ${request.url} through P2P Cache - key: $dataSpecKey")
            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("")
                .body(cachedResponse.data.toResponseBody())
                .build()
        } else {
            // Returns null when no peer reports having this segment.
            val peerManager = peersManager.hasSegment(dataSpecKey) ?: return null
            val size = peersManager.requestSegment(
                peer = peerManager,
                dataSpecKey = dataSpecKey,
                identifier = dataSourceId,
                readTimeoutMilliseconds = settings.cdnTimeoutSettings.readTimeoutMilliseconds
            )
            // This entry is registered before the size check, so a request that then returns null
            // is still closed when the call ends or fails.
            activeDataSources[dataSpecKey] = DataSourceInfo(
                dataSourceId = dataSourceId,
                startTimeMilliseconds = SystemClock.elapsedRealtime()
            )
            Log.balancer.debug("Downloading ${request.url} through P2P - key: $dataSpecKey | id: $dataSourceId")
            if (size == 0L) {
                return null
            }

            val bodyData = peersManager.getResponseBody(dataSourceId) ?: return null

            // bytes() blocks, so it runs on its own short-lived thread to keep the wait bounded by
            // readTimeoutMilliseconds; a read exception yields null.
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(Callable {
                try {
                    return@Callable bodyData.bytes()
                } catch (_: Exception) {
                    return@Callable null
                }
            })

            val data = try {
                future.get(
                    settings.cdnTimeoutSettings.readTimeoutMilliseconds.toLong(),
                    TimeUnit.MILLISECONDS
                )
            } catch (_: TimeoutException) {
                // Cancels with interrupt so the reading thread does not keep running after the
                // timeout.
                future.cancel(true)
                Log.balancer.warn(
                    "Timeout downloading ${request.url} through P2P - key: $dataSpecKey | id: $dataSourceId"
                )
                null
            } finally {
                executor.shutdown()
            }

            // A null here comes from a timeout or a failed read.
            if (data == null) return null

            return Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("")
                .body(data.toResponseBody())
                .build()
        }
    }

    override fun onResponseBodyStart(
        chain: Interceptor.Chain,
        call: Call,
        response: Response
    ) {
        // Only successful bodies are cached and announced to peers
        if (!response.isSuccessful) return
        try {
            // peekBody copies the whole body into memory without consuming the stream the caller
            // reads.
            activeResponseBodyData[call] = response.peekBody(Long.MAX_VALUE).bytes()

        } catch (e: Throwable) {
            Log.balancer.warn("P2P: Could not cache response for ${call.request().url}: $e")
        }
    }

    override fun onCallEnd(call: Call) {
        val request = call.request()
        val dataSpecKey = getDataSpecKeyOrNull(request) ?: return
        // Removing the entry up front means a second end callback for the same key finds nothing
        // to close.
        val info = activeDataSources.remove(dataSpecKey)

        val data = activeResponseBodyData.remove(call)
        if (data == null) {
            // No body to cache: a started P2P download is still closed
            info?.let {
                peersManager.closeDownload(it.dataSourceId, dataSpecKey)
                peersManager.removeDataSource(it.dataSourceId)
            }
            return
        }
        val segment = SegmentInfo(dataSpecKey, request.url.toString(), data.size.toLong())
        segment.data = data

        // The segment is announced to peers after the cache attempt, whatever that attempt's
        // outcome.
        peersManager.cacheSegmentIfAvailableHeap(segment)
        peersManager.sendNewSegment(segment.id, segment.size, segment.createdAt)

        // Timing is recorded only for downloads this provider started; bodies from the cache or
        // other providers are announced but not timed.
        info?.let {
            val size = data.size.toLong()
            if(size <= 0L){
                Log.balancer.debug("P2P: Invalid response body size for segment ${segment.id}: $size")
            }
            else{
                // For example, a start at 10000 ms and an end at 10350 ms record 350 ms.
                val duration = SystemClock.elapsedRealtime() - info.startTimeMilliseconds
                addSuccessfulResponse(
                    requestUrl = request.url,
                    responseTimeMilliseconds = duration,
                    responseBodyBytes = size
                )
            }

            peersManager.closeDownload(info.dataSourceId, dataSpecKey)
            peersManager.removeDataSource(info.dataSourceId)
        }
    }

    override fun onCallFailed(
        call: Call,
        ioe: IOException
    ) {
        // Failures only tear down a registered peer download, and nothing is cached.
        val dataSpecKey = getDataSpecKeyOrNull(call.request()) ?: return
        val info = activeDataSources.remove(dataSpecKey) ?: return
        val dataSourceId = info.dataSourceId

        peersManager.closeDownload(dataSourceId, dataSpecKey)
        peersManager.removeDataSource(dataSourceId)
    }

    override suspend fun probe(
        lastDownloadedVideoSegmentRequest: Request,
        probeHTTPClient: OkHttpClient,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        ioDispatcher: CoroutineDispatcher
    ) {
        Log.balancer.debug("Latency Probe: Starting P2P pings")
        // Reuses the probe client's call timeout; OkHttp reports 0 when no call timeout is set.
        val timeout = probeHTTPClient.callTimeoutMillis.toLong()
        peersManager.probePeers(ioDispatcher, timeout).let {
            // The result is rounded to whole milliseconds, and a null result is logged as a failed
            // probe.
            val responseTimeMilliseconds = it?.roundToLong()

            if (responseTimeMilliseconds != null) {
                addSuccessfulLatencyProbe(responseTimeMilliseconds)
            } else {
                Log.balancer.debug("Latency Probe: Failed probe")
            }
        }
    }
}
