/*
 * Keeps a peer-to-peer segment cache and coordinates the connected WebRTC peers that share it.
 * Incoming bytes arrive through onData, which splits a 4-byte header from the payload. Segment
 * data goes to SegmentDownloader, and JSON messages go to onMessage, which dispatches on their
 * command to serve requests, track which keys each peer has, or measure latency. Cached segments
 * live in a bounded map; a background timer evicts them by age and under low heap. resetCache
 * (usually via setSettings) must run before anything can be cached, and shutdown sets the cache
 * back to null.
 */
package com.npaw.balancer.providers.p2p

import android.os.SystemClock

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.npaw.balancer.models.api.P2pInfo
import com.npaw.balancer.models.p2p.BoundedHashMap
import com.npaw.balancer.models.p2p.Data
import com.npaw.balancer.models.p2p.DataSourceId
import com.npaw.balancer.models.p2p.DataType
import com.npaw.balancer.models.p2p.MediaPeerCommand
import com.npaw.balancer.models.p2p.SegmentInfo
import com.npaw.balancer.models.stats.FailedRequestType
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.webrtc.PeerConnection
import com.npaw.shared.extensions.Log

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.timer

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.ResponseBody
import okhttp3.internal.toImmutableMap

class PeersManager(
    private val statsCollector: StatsCollector
) : PeerDataManager() {

    /**
     * One PeerManager per remote peer id. Entries are also created lazily by onData, onMessage and
     * onDataChannelOpened when a message arrives from a peer not seen yet.
     */
    private val peersMap = ConcurrentHashMap<String, PeerManager>()
    /**
     * Ids added here by banAndDeletePeers are skipped on later ban scans.
     */
    val bannedPeers: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Runs on a daemon thread, first after 10 s and then every 2 s, until shutdown cancels it.
     */
    private val segmentExpirationTimer = timer("UpdateStatsTimer", true, 10000, 2000) {
        handleSegmentExpiration()
    }
    /**
     * Stays null until resetCache runs, and becomes null again after shutdown; every reader
     * handles null as an empty cache.
     */
    private var segmentCache: BoundedHashMap<String, SegmentInfo>? = null

    private val segmentUploader: SegmentUploader = SegmentUploader(statsCollector)
    private val segmentDownloader: SegmentDownloader = SegmentDownloader(statsCollector)
    private val latencyProbeMutex = Mutex()
    /**
     * Filled by onPong and replaced with a new list at the start of each probePeers run.
     */
    private var currentPeerLatencies = mutableListOf<Long>()

    /**
     * Holds 30 only until resetCache recomputes it from the settings.
     */
    var maxSegmentsToCache = 30
        private set
    /**
     * Every assignment is also pushed into StatsCollector.
     */
    var p2pSettings: P2pInfo? = null
        set(value) {
            field = value
            statsCollector.p2pSettings = value
        }
    private val isBanning = AtomicBoolean(false)
    val timeoutsForBan = 3

    /**
     * The expiry pass and the heap pass both walk the same snapshot, sorted oldest-used first, so
     * the least recently used segments go first in both.
     */
    private fun handleSegmentExpiration() {
        try {
            val segmentCache = segmentCache?.takeIf { it.isNotEmpty() } ?: return
            val segmentList = segmentCache.entries.sortedBy { it.value.lastUsedAt }
            val elapsedRealtime = SystemClock.elapsedRealtime()

            // A missing, negative or zero setting falls back to 300000 ms. For example, with the
            // default, a segment last used at 1000 ms is removed once elapsedRealtime passes
            // 301000.
            val cacheExpirationProtection =
                (p2pSettings?.cachedSegmentExpiration?.coerceAtLeast(0)?.takeUnless { it == 0 }?.toLong()
                    ?: 300000)

            // Entries are sorted by last use, so the first non-expired one ends the scan
            for (entry in segmentList) {
                if ((entry.value.lastUsedAt + cacheExpirationProtection) < elapsedRealtime) {
                    val segmentId = entry.key
                    segmentCache.remove(segmentId)
                    Log.getBalancer().debug("P2P: Deleted segment $segmentId from cache, due expiration. Free heap: ${availableHeap()}MB")
                } else {
                    break
                }
            }

            // Cleaning Heap if necessary
            val threshold = 64L
            val extraFreeThreshold = 72L
            val freeHeap = availableHeap()

            // This only runs when free heap is at or below 64 MB. Eviction then keeps going until
            // the freed sizes reach the 72 MB target. With 60 MB free, pendingToFree starts at (72
            // - 60) * 1048576 = 12582912 bytes.
            if (freeHeap <= threshold) {
                // In bytes, as the segment sizes taken from it
                var pendingToFree = (extraFreeThreshold - freeHeap) * 1048576L
                for (entry in segmentList) {
                    val segmentId = entry.key
                    // Segments that the expiry pass already removed return null here and count as
                    // 0 bytes freed.
                    val removedSegment = segmentCache.remove(segmentId)
                    val removedSegmentSize = removedSegment?.data?.size ?: 0
                    pendingToFree -= removedSegmentSize

                    Log.getBalancer().debug("P2P: Deleted segment $segmentId from cache of $removedSegmentSize. Free heap: ${freeHeap}MB")
                    if (pendingToFree <= 0) {
                        break
                    }
                }
            }
        } catch (error: Exception) {
            Log.getBalancer().warn("P2P: Something failed during handleSegmentExpiration()")
        }
    }

    /**
     * Gives the heap still available to the JVM in whole MiB: the maximum heap minus the used
     * part. Integer division truncates both values, so a 0.9 MiB margin reads as 0.
     */
    private fun availableHeap(): Long {
        val runtime = Runtime.getRuntime()
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        return maxHeapSizeInMB - usedMemInMB
    }

    private fun memoryInfo(): String {
        val runtime = Runtime.getRuntime()
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        val availableHeapInMB = maxHeapSizeInMB - usedMemInMB
        return "Memory info: Available ${availableHeapInMB}MB / Used ${usedMemInMB}MB / Max Heap ${maxHeapSizeInMB}MB"
    }

    /**
     * A null key gets no reply at all. A cache miss answers with an absence notice and then
     * resends our full key list, so the peer corrects its view of what we hold.
     */
    private fun onSegmentRequest(peer: PeerManager, dataSpecKey: String?, dataSourceId: DataSourceId) {
        Log.getBalancer().debug("P2P: Answering segment request of $dataSpecKey")
        dataSpecKey ?: return
        Log.getBalancer().debug("P2P: Answered 1 segment request of $dataSpecKey")

        val value = segmentCache?.get(dataSpecKey)
        if (value == null) {
            //Send not found error
            Log.getBalancer().debug("P2P: Absence segment request of $dataSpecKey")
            segmentUploader.reportAbsence(peer, dataSpecKey)
            sendKeys(peer)
        } else {
            Log.getBalancer().debug("P2P: Answered 2 segment request of $dataSpecKey")

            // Refreshing lastUsedAt pushes the segment to the back of the expiry order, so
            // segments that are served stay cached.
            value.lastUsedAt = SystemClock.elapsedRealtime()
            segmentUploader.sendSegment(peer, value.data.size, value.data, dataSpecKey, dataSourceId)
        }
    }

    /**
     * Returns 0 when no transfer exists for this data source. Otherwise it blocks in the transfer
     * until the incoming size is known.
     */
    private fun getIncomingSizeBlocking(dataSourceId: DataSourceId, dataSpecKey: String): Int {
        val dataSpecTransfer = segmentDownloader.getDataSpecTransfer(dataSourceId)
        return dataSpecTransfer?.getIncomingSizeBlocking(dataSpecKey) ?: 0
    }

    /**
     * The timestamp in field "0" is our own elapsedRealtime; the peer echoes it back unchanged in
     * PONG. That makes the difference in onPong a round-trip time measured on a single clock.
     */
    private fun sendPing(peer: PeerManager) {
        val messageObject = JsonObject().apply {
            addProperty("command", MediaPeerCommand.PING.toString())
            addProperty("identifier", "5318008")
            addProperty("0", SystemClock.elapsedRealtime())
        }
        val message = messageObject.toString()
        peer.sendMessage(message)
    }

    /**
     * Replaces the sender's known key set with the advertised one; duplicate keys collapse in the
     * set. A message without a "keys" array throws.
     */
    private fun onRemoteKeys(sender: PeerManager, metadata : JsonObject) {
        val segmentsList = mutableSetOf<String>()
        val segmentsKeysJsonArray = metadata.get("keys").asJsonArray
        segmentsKeysJsonArray.forEach {
            val value = it.asJsonPrimitive.asString
            segmentsList.add(value)
        }
        sender.setRemoteKeys(segmentsList)
    }

    /**
     * Records a single new key for the sender, reading its size from the "ss" field.
     */
    private fun onNewSegment(sender : PeerManager, msg : JsonObject) {
        val segmentID = msg.get("data_spec_key").asJsonPrimitive.asString
        val segmentSize = msg.get("ss").asJsonPrimitive.asInt
        sender.addSegment(segmentID, segmentSize)
    }

    private fun onPing(peer: PeerManager, message: JsonObject) {
        val remoteTimestamp = message.get("0").asJsonPrimitive.asLong
        val responseObject = JsonObject().apply {
            addProperty("command", MediaPeerCommand.PONG.toString())
            addProperty("0", remoteTimestamp)
        }
        val response = responseObject.toString()
        peer.sendMessage(response)
    }

    /**
     * Appends the round-trip time to the shared list. This happens for any PONG, whether or not a
     * probe is waiting.
     */
    private fun onPong(message: JsonObject) {
        val sentTimestamp = message.get("0").asJsonPrimitive.asLong
        val latency = SystemClock.elapsedRealtime() - sentTimestamp
        currentPeerLatencies.add(latency)
    }

    /**
     * Fills one packet of the largest message size with random bytes.
     */
    private fun bandwidthTest(peer: PeerManager) {
        val packet = ByteArray(WEBRTC_MAX_MESSAGE_SIZE).also {
            Random().nextBytes(it)
        }
        peer.sendBandwidthTest(packet)
    }

    /**
     * Changing the settings always empties the cache, because resetCache rebuilds it.
     */
    fun setSettings(p2pSettings: P2pInfo?) {
        this.p2pSettings = p2pSettings
        resetCache()
    }

    /**
     * The configured count is clamped to 0..300, and 0 or missing means 60. For example, 500 gives
     * 300 and -5 gives 60. The old map is cleared and replaced, so every cached segment is
     * dropped.
     */
    fun resetCache() {
        maxSegmentsToCache = (p2pSettings?.cachedSegmentsCount?.coerceIn(0, 300)?.takeUnless { it == 0 } ?: 60)
        segmentCache?.clear()
        segmentCache = BoundedHashMap(maxSegmentsToCache)
    }

    fun segmentCacheEntries() = segmentCache?.size ?: 0
    /**
     * Sums the byte sizes of the cached segments by looking up each value's id in the map again.
     */
    fun segmentCacheSize() = (segmentCache?.valuesCopy()?.sumOf { segmentCache?.get(it.id)?.data?.size ?: 0 } ?: 0).toLong()

    val peersMapSize get() = peersMap.size

    /**
     * A reconnect under the same id closes the previous connection before its manager is replaced.
     */
    override fun connectedPeer(peer: PeerConnection) {
        val peerId = peer.id ?: return
        peersMap[peerId]?.closeConnection()
        peersMap[peerId] = PeerManager(peer)
        statsCollector.onPeerConnected(peerId, peersMap.size)
    }

    override fun onConnect(connectTime: Long?) {
        statsCollector.onConnected(connectTime)
    }

    override fun disconnectedPeer(peerId: String) {
        Log.getBalancer().debug("P2P: disconnectedPeer $peerId")
        peersMap.remove(peerId)?.closeConnection()
        statsCollector.onPeerDisconnected(peerId, peersMap.size)
    }

    /**
     * Returns the entry only when its data is initialized; a key whose data is not yet filled
     * counts as absent.
     */
    fun hasCache(dataSpecKey: String): SegmentInfo? = segmentCache?.get(dataSpecKey).takeIf {
        it?.isDataInitialized ?: false
    }

    /**
     * Returns null when settings are missing or P2P is disabled. Otherwise it returns the first
     * peer, in map iteration order, that advertises the key.
     */
    fun hasSegment(dataSpecKey: String): PeerManager? {
        p2pSettings?.takeIf { it.enabled } ?: return null
        return peersMap.values.find { peer ->
            peer.hasSegment(dataSpecKey)
        }
    }

    /**
     * The mutex lets only one probe run at a time, because every probe shares
     * currentPeerLatencies. A ping goes to each peer in a snapshot of the map. The probe then
     * polls every 1 ms until one reply per peer arrives or the timeout ends, and returns the mean.
     * For example, replies of 20 and 40 ms give 30.0. It returns null when nothing came back.
     */
    suspend fun probePeers(ioDispatcher: CoroutineDispatcher, timeoutMilliseconds: Long): Double? {
        p2pSettings?.takeIf { it.enabled } ?: return null
        return withContext(ioDispatcher) {
            latencyProbeMutex.withLock {
                val peers = peersMap.toImmutableMap().values
                currentPeerLatencies = mutableListOf()
                for (peer in peers) {
                    sendPing(peer)
                }

                withTimeoutOrNull(timeoutMilliseconds) {
                    while (currentPeerLatencies.size < peers.size) {
                        delay(1)
                    }
                }

                return@withContext currentPeerLatencies.takeIf { it.isNotEmpty() }?.average()
            }
        }
    }

    /**
     * The isBanning flag makes an overlapping call return at once instead of scanning twice. The
     * finally block clears the flag even if the scan throws.
     */
    fun banAndDeletePeers() {
        val isAlreadyBanning = isBanning.getAndSet(true)
        if (isAlreadyBanning) {
            return
        }
        try {
            val peersToBan = mutableListOf<String>()
            peersMap.values.forEach { peer ->
                if (peer.peerId in bannedPeers) {
                    return@forEach
                }
                // Idle means the peer advertises no segments and either sent fewer than 2 segment
                // messages with none for over 30 s, or sent none for over 120 s. For example, 0
                // segments, 1 message and 45 s of silence qualifies.
                val isIdleAndFixed = (peer.segmentIdsSize() == 0) && ( (System.currentTimeMillis() - peer.lastSegmentMessage > 30000 && peer.segmentMessages < 2) || (System.currentTimeMillis() - peer.lastSegmentMessage > 120000))
                val hasMoreTimeOutsThanAllowed = peer.timedOutSegments >= timeoutsForBan
                when {
                    isIdleAndFixed -> {
                        peer.peerId?.run {
                            bannedPeers.add(this)
                            peersToBan.add(this)
                        }
                        peer.closeConnection()
                    }
                    hasMoreTimeOutsThanAllowed -> {
                        Log.getBalancer().warn("P2P: Banning peer ${peer.peerId} because of $timeoutsForBan timeouts!")
                        peer.peerId?.run {
                            bannedPeers.add(this)
                        }
                        peer.peerId?.run {
                            peersToBan.add(this)
                        }
                        peer.closeConnection()
                    }
                }
            }
            // Peers are removed from the map only after the scan. disconnectedPeer also reports
            // the new peer count to StatsCollector.
            peersToBan.forEach {
                disconnectedPeer(it)
            }
        } finally {
            isBanning.set(false)
        }
    }

    /**
     * The size is in decimal MB, with integer division. For example, a 4,000,000-byte segment is 4
     * MB, so it needs at least 10 MB free, on top of the fixed 64 MB floor. The segment is stored
     * only when P2P is enabled and consumeOnly is exactly false; a null consumeOnly stores
     * nothing.
     */
    fun cacheSegmentIfAvailableHeap(segmentInfo: SegmentInfo) {
        val segmentInMemorySize = segmentInfo.data.size / 1000000
        val freeHeap = availableHeap()
        val additionalMemoryNeeded = segmentInMemorySize * 2.5
        // Requires at least 64MB free and 2.5 times the segment size, for GC
        if (freeHeap >= 64 && freeHeap >= additionalMemoryNeeded) {
            val cacheSizeInMB = segmentCacheSize() / 1000000.0
            val numberFiles = segmentCacheEntries()
            p2pSettings?.takeIf { it.enabled && it.consumeOnly == false }?.also {
                Log.getBalancer().debug("P2P: Storing new segment to cache ${segmentInfo.url} with ID ${segmentInfo.id} - Segment ${segmentInfo.data.size / 1000000.0}MB\nCached segments ->  ${cacheSizeInMB}MB / $numberFiles files\n ${memoryInfo()}")
                segmentCache?.put(segmentInfo.id, segmentInfo)
            }
        }
    }

    /**
     * Every packet starts with a 4-byte header. Byte 0 gives the DataType and byte 3 the sender's
     * protocol version, which is stored on the peer and later decides how sendNewSegment notifies
     * it. DATA packets pass the whole header to the downloader together with the payload.
     */
    override fun onData(sender: PeerConnection, buffer: ByteBuffer) {
        val rawData = if (buffer.hasArray()) {
            buffer.array()
        } else {
            ByteArray(buffer.remaining()).also {
                buffer.get(it)
            }
        }
        val dataInfo = rawData.copyOfRange(0, DATA_PREFIX_SIZE)
        val dataContent = rawData.copyOfRange(DATA_PREFIX_SIZE, rawData.size)
        val data = Data(type = DataType.parse(dataInfo[0]), data = dataContent)
        val dataVersion = dataInfo[3]

        val peerId = sender.id
        val peer: PeerManager? = peerId?.let { id ->
            peersMap[id] ?: PeerManager(sender).also { peersMap[id] = it }
        }
        peer?.peerProtocolVersion = dataVersion

        when (data.type) {
            DataType.DATA -> {
                segmentDownloader.download(dataInfo, data.data)
            }

            DataType.MESSAGE -> {
                val msg = String(data.data, Charset.defaultCharset())
                onMessage(sender, msg)
            }

            DataType.BANDWIDTH_TEST -> {
                Log.getBalancer().debug("P2P: received bandwidth test")
            }

            DataType.UNKNOWN -> {
                Log.getBalancer().debug("P2P: received unknown DataType")
            }
        }
    }

    /**
     * Returns the parsed command, or UNKNOWN when the JSON or the command name cannot be parsed. A
     * missing data_spec_key defaults to an empty string and a missing identifier to 0. Handlers
     * that need a PeerManager return early when the connection has no id.
     */
    fun onMessage(
        peer: PeerConnection,
        metadata: String
    ): MediaPeerCommand {
        val peerId = peer.id
        val peerManager: PeerManager? = peerId?.let { id ->
            peersMap[id] ?: PeerManager(peer).also { peersMap[id] = it }
        }
        val (msg, command) = try {
            val json = JsonParser.parseString(metadata).asJsonObject
            json to json.get("command").asString
        } catch (e: Exception) {
            Log.getBalancer().error("P2P: received unknown message: $metadata")
            return MediaPeerCommand.UNKNOWN
        }
        Log.getBalancer().debug("PeerMessage: ${peer.id} received: $msg")
        val cmd = try {
            MediaPeerCommand.valueOf(command)
        } catch (t: Throwable) {
            Log.getBalancer().error("P2P: received unknown command: $command")
            return MediaPeerCommand.UNKNOWN
        }

        val dataSpecId = try {
            msg.get("data_spec_key").asString
        } catch (t: Throwable) {
            ""
        }
        val identifier: Short = try {
            msg.get("identifier").asShort
        } catch (t: Throwable) {
            0
        }
        val dataSourceId = DataSourceId(identifier)
        when (cmd) {
            MediaPeerCommand.SEGMENT_REQUEST -> {
                onSegmentRequest(peerManager ?: return cmd, dataSpecId, dataSourceId)
            }
            MediaPeerCommand.CANCEL_SEGMENT_REQUEST -> {
                segmentUploader.cancelSegmentUpload(dataSourceId)
            }
            MediaPeerCommand.SEGMENT_DATA -> {
                val segmentSize = msg.get("size").asJsonPrimitive.asInt
                // Rejects negative sizes and sizes whose whole MiB exceed the free heap before any
                // buffer is prepared. For example, a 200 MiB segment is refused when 150 MiB are
                // free.
                if (segmentSize < 0 || segmentSize / 1048576L > availableHeap()) {
                    Log.getBalancer().warn("P2P: received invalid segment size $segmentSize for $dataSpecId")
                    return cmd
                }
                segmentDownloader.prepare(dataSourceId, segmentSize, dataSpecId)
            }
            MediaPeerCommand.SEGMENTS_MAP -> {
                onRemoteKeys(peerManager ?: return cmd, msg)
            }
            MediaPeerCommand.NEW_SEGMENT_AVAILABLE -> {
                onNewSegment(peerManager ?: return cmd, msg)
            }
            MediaPeerCommand.SEGMENT_ABSENT -> {
                peerManager?.let {
                    segmentDownloader.cancelSegmentRequest(it, dataSpecId, failedRequestType = FailedRequestType.ABSENT, timeoutType = "absent file")
                }
            }
            MediaPeerCommand.PING -> {
                onPing(peerManager ?: return cmd, msg)
            }
            MediaPeerCommand.PONG -> {
                if (peerManager != null) {
                    onPong(msg)
                }
            }
            else -> {

            }
        }
        return cmd
    }

    /**
     * Sends the request and then blocks until the incoming size is known. It clears the pending
     * marker and returns that size, which is 0 when no transfer was set up.
     */
    fun requestSegment(peer: PeerManager, dataSpecKey: String, identifier: DataSourceId, readTimeoutMilliseconds: Int): Long {
        segmentDownloader.request(peer, dataSpecKey, identifier, readTimeoutMilliseconds)
        val incomingSize = getIncomingSizeBlocking(identifier, dataSpecKey)
        segmentDownloader.removeSegmentRequestPending(dataSpecKey)
        return incomingSize.toLong()
    }

    fun getResponseBody(identifier: DataSourceId): ResponseBody? {
        return segmentDownloader.getDataSpecTransfer(identifier)?.getResponseBodyOrNull()
    }

    /**
     * Does nothing while the cache is null or empty. The keys are copied into a new set before
     * iterating, and a concurrent change during that copy abandons the send.
     */
    fun sendKeys(directPeer: PeerManager? = null) {
        val cache = segmentCache?.takeIf {
            !it.isEmpty()
        } ?: return
        val array = JsonArray()
        try {
            cache.keys.toMutableSet().forEach {
                if (it != null) {
                    array.add(it)
                }
            }
        } catch (e: ConcurrentModificationException) {
            Log.getBalancer().error(e.stackTraceToString())
            return
        }
        val msg = JsonObject().apply {
            addProperty("command", MediaPeerCommand.SEGMENTS_MAP.toString())
            add("keys", array)
        }
        if (directPeer != null) {
            Log.getBalancer().debug("P2P: sending ${array.size()} available keys to peer ${directPeer.peerId}")
            directPeer.sendMessage(msg.toString())
        } else {
            if (peersMap.isNotEmpty()) {
                Log.getBalancer().debug("P2P: sending ${array.size()} available keys to active peers")
            }
            peersMap.values.forEach {
                it.sendMessage(msg.toString())
            }
        }
    }

    /**
     * Peers on protocol version 1 or higher get this single-key notice. Older peers instead
     * receive the full key map through sendKeys.
     */
    fun sendNewSegment(segmentId: String, size: Long, createdAt: Long, directPeer: PeerManager? = null) {
        val msg = JsonObject().apply {
            addProperty("command", MediaPeerCommand.NEW_SEGMENT_AVAILABLE.toString())
            addProperty("data_spec_key", segmentId)
            addProperty("size", size)
            addProperty("ss", maxSegmentsToCache)
            addProperty("ca", createdAt)
        }
        if (directPeer != null) {
            Log.getBalancer().debug("P2P: sending new segment $segmentId available to peer ${directPeer.peerId}")
            directPeer.sendMessage(msg.toString())
        } else {
            if (peersMap.isNotEmpty()) {
                Log.getBalancer().debug("P2P: sending new segment $segmentId available to active peers")
            }
            peersMap.values.forEach {
                if (it.peerProtocolVersion >= 1) {
                    it.sendMessage(msg.toString())
                } else {
                    sendKeys(it)
                }
            }
        }
    }

    /**
     * Releases the identifier in the shared set that assignId checks against.
     */
    fun removeDataSource(identifier: DataSourceId) {
        ASSIGNED_IDENTIFIERS.remove(identifier)
    }

    /**
     * As soon as a data channel opens, the peer gets our current key list.
     */
    override fun onDataChannelOpened(peer: PeerConnection) {
        val peerId = peer.id ?: return
        val peerManager = peersMap[peerId] ?: PeerManager(peer).also { peersMap[peerId] = it }
        sendKeys(peerManager)
    }

    override fun onJoined() {
        statsCollector.resetValues()
    }

    fun closeDownload(dataSourceId: DataSourceId, dataSpecKey: String) {
        segmentDownloader.closeDownload(dataSourceId, dataSpecKey)
    }

    /**
     * After this runs, the cache is null, so hasCache, sendKeys and caching do nothing until
     * resetCache creates a new map.
     */
    fun shutdown() {
        segmentExpirationTimer.cancel()
        segmentCache?.clear()
        segmentCache = null
        peersMap.values.forEach {
            it.closeConnection()
        }
        peersMap.clear()
    }

    companion object {
        /**
         * Length of the header that onData strips from every packet.
         */
        private const val DATA_PREFIX_SIZE = 4
        const val WEBRTC_MAX_MESSAGE_SIZE = 65532

        val ASSIGNED_IDENTIFIERS: MutableSet<DataSourceId> = HashSet()

        /**
         * Synchronized, so concurrent callers check the shared set one at a time. It draws random
         * 2-byte ids until it finds one that is not in ASSIGNED_IDENTIFIERS.
         */
        @Synchronized
        fun assignId(): DataSourceId {
            while (true) {
                val id = ByteArray(2).also { Random().nextBytes(it) }.let { DataSourceId.fromBytes(it) }
                if (id !in ASSIGNED_IDENTIFIERS) {
                    Log.getBalancer().debug("Assigned DataSourceId ${id}")
                    return id
                }
            }
        }
    }
}
