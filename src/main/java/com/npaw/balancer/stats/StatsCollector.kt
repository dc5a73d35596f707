/*
 * Gathers delivery statistics from CDN and peer-to-peer providers, peer connection events, API
 * call timings and manifest metadata, and turns them into one BalancerStats snapshot. Event
 * methods such as onPeerConnected, onOffer, onP2pChunkUploaded and onCdnListUpdated change
 * counters as events arrive. getStats reads those counters together with the live provider objects
 * that onCdnListUpdated hands in. There are two reset levels: resetOnPing clears per-report values
 * (API timings, ban times, connection timings and the min/max restart counter), and resetValues
 * clears session state such as upload counters and peer sets. Each peer collection is locked on
 * itself, and most P2P counters stay null until their first event.
 */
package com.npaw.balancer.stats

import android.os.SystemClock
import com.google.gson.JsonObject
import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.models.api.P2pInfo
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.models.stats.CdnRequestStatus
import com.npaw.balancer.models.stats.FailedRequestType
import com.npaw.balancer.models.stats.ManifestMetadata
import com.npaw.balancer.providers.CdnProvider
import com.npaw.balancer.providers.P2pProvider
import com.npaw.balancer.providers.Provider
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Open so it can be subclassed. It keeps all state in mutable fields, so one instance tracks one
 * session between resets.
 */
open class StatsCollector {

    /**
     * Parses raw manifest text into metadata; getStats reads back only the segment duration.
     */
    private val manifestParser = ManifestParser()

    var responseUUID: String? = null
    var activeSwitching: SwitchingMethod? = null
    var cdnPriority: String? = null
    var announcedCdns: Int? = null
    /**
     * Either API callback sets this and resetOnPing clears it, so processedApiCall tells whether
     * any API result arrived in the current report period.
     */
    private var processedApiCallFlag: Boolean = false

    var p2pSettings: P2pInfo? = null

    var profileName: String? = null

    /**
     * onNewManifest replaces this object whole. Until then it is a default instance, which makes
     * getStats report -1 for segment duration when no duration is present.
     */
    private var manifestMetadata: ManifestMetadata = ManifestMetadata()

    // region Peer Metrics variables

    private var totalPeersSet: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Ids of peers connected right now; onPeerDisconnected removes them, while the total set only
     * grows until resetValues.
     */
    private var activePeersSet: LinkedHashSet<String> = LinkedHashSet()
    /**
     * Maps a peer id to the wall-clock millis of its last connection or offer. updatePeerMetrics
     * drops entries older than offerInterval plus 15 seconds, so the map size is the count of
     * recently available peers.
     */
    private var availablePeersMap: LinkedHashMap<String, Long> = LinkedHashMap()

    /**
     * Null means no matching event since the last reset. Each event method creates its atomic on
     * first use, and getStats passes null through unchanged.
     */
    private var p2pChunksUploaded: AtomicInteger? = null
    private var p2pDiscardedUpload: AtomicInteger? = null
    private var p2pUploadTimeMilliseconds: AtomicLong? = null
    private var p2pUploadBytes: AtomicLong? = null
    private var p2pDiscardedUploadBytes: AtomicLong? = null
    private var p2pDiscardedDownloadBytes: AtomicLong? = null
    private var activePeers: AtomicInteger? = null
    private var peersAvailable: AtomicInteger? = null
    /**
     * The min and max pairs are re-seeded from the current count on the first updatePeerMetrics
     * call after resetOnPing; after that they only widen.
     */
    private var maxPeersAvailable: AtomicInteger? = null
    private var minPeersAvailable: AtomicInteger? = null
    private var peersUsed: AtomicInteger? = null
    private var peersParallelUsed: AtomicInteger? = null
    private var maxPeersParallelUsed: AtomicInteger? = null
    private var minPeersParallelUsed: AtomicInteger? = null
    /**
     * Latest values from onDiscovery and onConnected. Each call overwrites the value rather than
     * adding to it, and resetOnPing sets both back to null.
     */
    private var peerDiscoveryTime: AtomicLong? = null
    private var peerConnectionTime: AtomicLong? = null

    // region Failure variables
    private var cdnLoaderFailures: Int = 0
    /**
     * Timeout, error, absent and total counts for failed peer requests. onP2pFailedRequest changes
     * this object's fields in place, and resetValues swaps in a fresh zeroed object.
     */
    private var p2pFailedRequests: BalancerStats.FailedRequest = BalancerStats.FailedRequest(0, 0, 0, 0)
    // endregion

    private var activeProviders: List<Provider> = listOf()
    /**
     * Passed as-is into the CDN loader stats; the active CDNs live in activeProviders.
     */
    private var inactiveCdnList: List<CdnInfo> = listOf()

    // Codavel providers state
    private var codavelProvidersState: MutableMap<String, Boolean> = mutableMapOf()
    /**
     * Seconds between peer offers, taken from the last onOffer. The peer expiry window is this
     * value plus 15 seconds, so the default of 30 gives 45 seconds.
     */
    private var offerInterval: Int = 30

    // Codavel CDN switching metrics
    private var codavelCDNSwitches: Int = 0
    private var codavelCDNSwitchesDueToQuality: Int = 0
    private var codavelCDNSwitchesDueToError: Int = 0
    private var codavelCDNSwitchesDueToConnectivity: Int = 0
    /**
     * Status of the most recent request to a flagged provider. The switch callback uses it to
     * assign each switch to a cause.
     */
    private var lastCodavelRequestStatus: CdnRequestStatus = CdnRequestStatus.SUCESS

    // Codavel CDN "ban" metrics
    private var codavelBanTime: Long = 0
    private var codavelUnbanTime: Long = 0
    /**
     * Start point on the monotonic elapsedRealtime clock from which the next ban or unban interval
     * is measured. Each updateCodavelBanTimes call moves it forward to now.
     */
    private var codavelBanRefTicToc: Long = SystemClock.elapsedRealtime()
    /**
     * Whether all flagged providers were banned at the previous ban-time update. It starts false,
     * so a first update that finds them all banned counts as a ban transition.
     */
    private var codavelAllBanned: Boolean = false
    private var codavelBannedCount: Int = 0
    private var codavelUnbannedCount: Int = 0

    // API Metrics
    private var apiCallErrors: Int? = null
    private var apiCallResponses: Int? = null
    /**
     * Running mean kept in Long arithmetic; onSuccessfulApiResponse updates it.
     */
    private var avgApiCallResponseTime: Long? = null
    private var minApiCallResponseTime: Long? = null
    private var maxApiCallResponseTime: Long? = null

    /**
     * Counts updatePeerMetrics calls since resetOnPing. A value of 1 marks the first call of a
     * period, and that call re-seeds the min and max values.
     */
    private var updatePeerMetricsRefCounter = 0

    /**
     * Records one successful API call. When count, min, average or max is still null, it starts
     * from this sample.
     */
    fun onSuccessfulApiResponse(responseTime: Long) {
        apiCallResponses = (apiCallResponses ?: 0) + 1

        minApiCallResponseTime = minApiCallResponseTime?.let { min(responseTime, it) } ?: responseTime
        // Incremental mean, computed after the count was already raised. With a previous average
        // of 100, a new sample of 150 and a count of 2, the result is 100 + 50/2 = 125. Each Long
        // division truncates.
        avgApiCallResponseTime = avgApiCallResponseTime?.let { prevAverage ->
            val newCount = apiCallResponses ?: 1
            prevAverage + ((responseTime - prevAverage) / newCount)
        } ?: responseTime
        maxApiCallResponseTime = maxApiCallResponseTime?.let { max(responseTime,it)  } ?: responseTime

        processedApiCallFlag = true
    }

    fun onFailedApiResponse(){
        apiCallErrors = (apiCallErrors ?: 0) + 1
        processedApiCallFlag = true
    }

    /**
     * Builds a full snapshot from the live providers and this collector's fields. It has side
     * effects: it refreshes each CDN's availability and moves the ban/unban time accounting,
     * including its reference point, forward to now.
     */
    fun getStats(): BalancerStats {
        val cdnList = activeProviders.filterIsInstance<CdnProvider>()
        val p2pProvider = activeProviders.filterIsInstance<P2pProvider>().firstOrNull()
        // The flagged subset; it is used only for the all-banned check below.
        val codavelProviders = activeProviders.filter { it.isCodavel }

        val totalBytes = cdnList.sumOf { it.downloadedBytes }
        val cdnRequests = cdnList.sumOf { it.downloadedChunks }
        val totalErrors = cdnList.sumOf { it.errors }
        // Mean of the per-CDN bandwidths, counting null as 0.0, so 4e6 and null give 2e6. An empty
        // list averages to NaN, which takeIf turns into null and the loader stats then report as
        // 0.0.
        val emaBandwidth: Double? = cdnList.map {
            it.emaBandwidthBitsPerSecond ?: 0.0 }.average().takeIf { !it.isInfinite() && !it.isNaN()
        }

        // Runs before the CDN snapshots are built so that they carry refreshed availability.
        cdnList.forEach { it.updateAvailability() }
        updateCodavelBanTimes()

        // True when any active CDN's info has the matching provider tag and a name that contains
        // the marker text.
        val bolinaAvailable = cdnList.filter { it.info.provider == "CODAVEL" }.filter { it.info.name.contains("BOLINA") }.isNotEmpty()

        val cdnLoader = BalancerStats.CdnLoader(
            responseUUID = responseUUID,
            totalDownloadedBytes = totalBytes,
            totalDownloadedChunks = cdnRequests,
            failures = totalErrors,
            retries = cdnLoaderFailures,
            activeSwitching = activeSwitching?.toString() ?: "",
            averageBw = emaBandwidth ?: 0.0,
            activeCdnList = cdnList.map { BalancerStats.CdnStats.Factory.from(it) },
            inactiveCdnList = inactiveCdnList
        )

        // With no P2P provider, an all-default P2PStats is reported. With one, traffic and timing
        // figures come from the provider, and peer and upload counters come from this collector.
        val p2pStats = if (p2pProvider != null) {
            val currentP2pUrl = p2pProvider.lastDownloadedVideoSegmentRequest?.url?.toString()
            // Distinct peers connected at any point since resetValues, not only those active now.
            val currentP2pPeersUsed = totalPeersSet.size
            BalancerStats.P2PStats(
                resource = currentP2pUrl,
                time = p2pProvider.time,
                downloadedBytes = p2pProvider.downloadedBytes,
                downloadedChunks = p2pProvider.downloadedChunks,
                videoTime = p2pProvider.videoTime,
                videoDownloadedBytes = p2pProvider.videoDownloadedBytes,
                videoDownloadedChunks = p2pProvider.videoDownloadedChunks,
                sumResponseTime = p2pProvider.sumResponseTime,
                minimumResponseTime = p2pProvider.minimumResponseTime,
                maximumResponseTime = p2pProvider.maximumResponseTime,
                sumResponseBytes = p2pProvider.sumResponseBytes,
                minimumResponseBytes = p2pProvider.minimumResponseBytes,
                maximumResponseBytes = p2pProvider.maximumResponseBytes,
                sumThroughput = p2pProvider.sumThroughput,
                minThroughput = p2pProvider.minThroughput,
                maxThroughput = p2pProvider.maxThroughput,
                minBandwidth = p2pProvider.minBandwidth,
                avgBandwidth = p2pProvider.avgBandwidth,
                maxBandwidth = p2pProvider.maxBandwidth,
                minPingTime = p2pProvider.minPingTime,
                avgPingTime = p2pProvider.avgPingTime,
                maxPingTime = p2pProvider.maxPingTime,
                minNetworkLatency = p2pProvider.minNetworkLatency,
                sumNetworkLatency = p2pProvider.sumNetworkLatency,
                maxNetworkLatency = p2pProvider.maxNetworkLatency,
                activePeers = activePeers?.get(),
                totalPeers = currentP2pPeersUsed,
                failedRequests = p2pFailedRequests,
                uploadTime = p2pUploadTimeMilliseconds?.get(),
                uploadedBytes = p2pUploadBytes?.get(),
                uploadedChunks = p2pChunksUploaded?.get(),
                discardedUploadedSegment = p2pDiscardedUpload?.get(),
                discardedUploadedBytes = p2pDiscardedUploadBytes?.get(),
                discardedDownloadedBytes = p2pDiscardedDownloadBytes?.get(),
                peersAvailable = peersAvailable?.get(),
                maxPeersAvailable = maxPeersAvailable?.get(),
                minPeersAvailable = minPeersAvailable?.get(),
                peersUsed = peersUsed?.get(),
                peersParallelUsed = peersParallelUsed?.get(),
                maxPeersParallelUsed = maxPeersParallelUsed?.get(),
                minPeersParallelUsed = minPeersParallelUsed?.get(),
                peerDiscoveryTime = peerDiscoveryTime?.get(),
                peerConnectionTime = peerConnectionTime?.get(),
                responseBytesSamples = p2pProvider.requestCountRef,
                responseTimeSamples = p2pProvider.requestCountRef,
                throughputSamples = p2pProvider.videoRequestCountRef,
                latencySamples = p2pProvider.probeCountRef,
            )
        } else {
            BalancerStats.P2PStats()
        }

        // all() returns true on an empty list, so with no flagged providers the snapshot reports
        // banned.
        val allCodavelProvidersAreBanned = codavelProviders.all { it.isBanned }
        val codavelStats = BalancerStats.CodavelStats(
            banned = allCodavelProvidersAreBanned,
            bannedCount = codavelBannedCount,
            unbannedCount = codavelUnbannedCount,
            switches = codavelCDNSwitches,
            switchesDueToQuality = codavelCDNSwitchesDueToQuality,
            switchesDueToConnectivity = codavelCDNSwitchesDueToConnectivity,
            switchesDueToErrors = codavelCDNSwitchesDueToError,
            bannedTime = codavelBanTime,
            unbannedTime = codavelUnbanTime
        )

        val apiStats = BalancerStats.ApiStats(
            apiCallErrors = apiCallErrors,
            apiCallResponses = apiCallResponses,
            avgApiCallResponseTime = avgApiCallResponseTime,
            minApiCallResponseTime = minApiCallResponseTime,
            maxApiCallResponseTime = maxApiCallResponseTime
        )

        // Segment duration falls back to -1 when the manifest gave none. The last flag is true
        // only when P2P settings exist and are enabled.
        return BalancerStats(cdnLoader, p2pStats, codavelStats, apiStats, manifestMetadata.segmentDuration ?: -1L, bolinaAvailable, (p2pSettings?.enabled == true))
    }

    //region [Events]

    fun onCdnListUpdated(cdnLoaderFailures: Int, activeProviders: List<Provider>, inactiveCdnList: List<CdnInfo>){
        // The loader's failure count, reported later as retries in the CDN stats.
        this.cdnLoaderFailures = cdnLoaderFailures
        this.activeProviders = activeProviders
        this.inactiveCdnList = inactiveCdnList

        // Find out all Codavel providers
        val codavelProviders = activeProviders.filter { it.isCodavel }
        // Snapshot of each flagged provider's banned state, keyed by name; providers that share a
        // name collapse to the last one. updateCodavelBanTimes reads this snapshot, not the live
        // providers.
        codavelProvidersState = codavelProviders.associateBy( { it.name }, { it.isBanned }).toMutableMap()
        // Closes the interval up to now using the new snapshot. If the state changed, the elapsed
        // time is charged to the previous state.
        updateCodavelBanTimes()
    }

    fun onNewManifest(data: String){
        // Replaces the earlier metadata entirely rather than merging into it.
        manifestMetadata = manifestParser.getMetadataFromManifest(data)
    }

    //endregion

    fun onP2pUploadDiscarded(bytes: Long){
        // Each discarded upload adds its bytes to the byte total and one to the discarded count.
        p2pDiscardedUploadBytes = (p2pDiscardedUploadBytes ?: AtomicLong(0)).apply { this.addAndGet(bytes) }
        p2pDiscardedUpload = (p2pDiscardedUpload ?: AtomicInteger(0)).apply { this.incrementAndGet() }
    }

    fun onPeerConnected(peerId: String, activePeers: Int) {
        // The active count comes from the caller, not from the size of activePeersSet; the set
        // feeds the parallel-used metrics instead.
        this.activePeers = (this.activePeers ?: AtomicInteger(0)).apply { this.set(activePeers) }

        // Each collection is locked on itself, separately, matching the locks in updatePeerMetrics
        // and onOffer.
        synchronized(totalPeersSet) {
            totalPeersSet.add(peerId)
        }
        synchronized(activePeersSet) {
            activePeersSet.add(peerId)
        }
        synchronized(availablePeersMap) {
            // A connection also marks the peer as available now, just as an offer does.
            availablePeersMap[peerId] = System.currentTimeMillis()
        }

        updatePeerMetrics()
    }

    fun onPeerDisconnected(peerId: String, activePeers: Int) {
        this.activePeers = (this.activePeers ?: AtomicInteger(0)).apply { this.set(activePeers) }
        synchronized(activePeersSet) {
            // Only the active set shrinks. The peer stays in the total set, and in the available
            // map until its timestamp expires.
            activePeersSet.remove(peerId)
        }
        updatePeerMetrics()
    }

    fun onConnected(connectTime: Long?) {
        // A null time leaves the previous value in place.
        connectTime?.let { peerConnectionTime = (peerConnectionTime ?: AtomicLong(0)).apply { set(it) }  }
    }

    fun onDiscovery(discoveryTime: Long?) {
        discoveryTime?.let { peerDiscoveryTime = (peerDiscoveryTime ?: AtomicLong(0)).apply { set(it) }  }
    }

    fun onP2pChunkUploaded(bytes: Long, time: Long) {
        // Chunk count, bytes and upload time keep adding up until resetValues sets them back to
        // null.
        p2pChunksUploaded = (p2pChunksUploaded ?: AtomicInteger(0)).apply { this.incrementAndGet() }
        p2pUploadBytes = (p2pUploadBytes ?: AtomicLong(0)).apply { this.addAndGet(bytes) }
        p2pUploadTimeMilliseconds = (p2pUploadTimeMilliseconds ?: AtomicLong(0)).apply { this.addAndGet(time)}
    }

    fun onP2pFailedRequest(failedRequestType: FailedRequestType, discardedDownloadedBytes: Long) {
        when (failedRequestType) {
            FailedRequestType.TIMEOUT -> {
                // Only timeouts carry discarded downloaded bytes; for the other types the byte
                // argument is ignored.
                p2pDiscardedDownloadBytes = (p2pDiscardedDownloadBytes ?: AtomicLong(0)).apply { this.addAndGet(discardedDownloadedBytes) }
                p2pFailedRequests.timeout += 1
            }
            FailedRequestType.ERROR -> p2pFailedRequests.error += 1
            FailedRequestType.ABSENT -> p2pFailedRequests.absent += 1
        }
        // Every type counts toward the total, so total equals timeout + error + absent since the
        // last reset.
        p2pFailedRequests.total += 1
    }

    fun shutdown() {
        resetValues()
    }

    /**
     * Clears session-level state; resetOnPing handles the per-period values.
     */
    fun resetValues() {
        p2pChunksUploaded = null
        p2pDiscardedUpload = null
        p2pUploadTimeMilliseconds = null
        p2pUploadBytes = null
        p2pDiscardedUploadBytes = null
        p2pDiscardedDownloadBytes = null
        activePeers = null
        totalPeersSet = LinkedHashSet()

        p2pFailedRequests = BalancerStats.FailedRequest(0, 0, 0, 0)

        cdnLoaderFailures = 0

        // After this, getStats sees no providers until the next onCdnListUpdated.
        activeProviders = listOf()
        inactiveCdnList = listOf()

        codavelProvidersState = mutableMapOf()

        availablePeersMap = LinkedHashMap<String, Long>()
    }

    /**
     * Starts a new report period. Providers reset their own per-ping counters, the next
     * updatePeerMetrics re-seeds min and max, and the ban clock restarts from now with both totals
     * at zero.
     */
    fun resetOnPing(){
        activeProviders.forEach { it.resetOnPing() }
        updatePeerMetricsRefCounter = 0
        peerConnectionTime = null
        peerDiscoveryTime = null

        codavelBanTime = 0
        codavelUnbanTime = 0
        // If the reference were not moved, the first interval of the new period would include time
        // already counted in the previous one.
        codavelBanRefTicToc = SystemClock.elapsedRealtime()

        apiCallErrors = null
        apiCallResponses = null
        avgApiCallResponseTime = null
        minApiCallResponseTime = null
        maxApiCallResponseTime = null
        processedApiCallFlag = false
    }

    fun onOffer(json: JsonObject?, interval: Int) {
        offerInterval = interval
        // A null payload or a missing peer_id still records the interval and reruns the metrics
        // pass.
        val peerId = json?.get("peer_id")?.asJsonPrimitive?.asString
        synchronized(availablePeersMap) {
            peerId?.let {
                availablePeersMap[peerId] = System.currentTimeMillis()
            }
        }

        updatePeerMetrics()
    }

    /**
     * Removes stale available peers, then updates the available, parallel-used and total-used
     * gauges in three separately locked blocks.
     */
    fun updatePeerMetrics() {
        updatePeerMetricsRefCounter += 1
        synchronized(availablePeersMap) {
            // Cutoff in wall-clock millis. With offerInterval at 30, any entry older than 45 000
            // ms is dropped.
            val thresholdOffer: Long = System.currentTimeMillis() - (offerInterval + 15) * 1000
            val iterator = availablePeersMap.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.value < thresholdOffer) {
                    iterator.remove()
                }
            }
            // On the first call of a period, current, min and max all take the current size, for
            // example 3. Later calls only lower min or raise max, so sizes 3, 1, 5 leave min at 1
            // and max at 5.
            if(updatePeerMetricsRefCounter == 1) {
                peersAvailable = (peersAvailable ?: AtomicInteger(0)).apply { this.set(availablePeersMap.size) }
                minPeersAvailable = (minPeersAvailable ?: AtomicInteger(Int.MAX_VALUE)).apply { this.set(availablePeersMap.size) }
                maxPeersAvailable = (maxPeersAvailable ?: AtomicInteger(Int.MIN_VALUE)).apply { this.set(availablePeersMap.size) }
            } else {
                peersAvailable = (peersAvailable ?: AtomicInteger(0)).apply { this.set(availablePeersMap.size) }
                minPeersAvailable = (minPeersAvailable ?: AtomicInteger(Int.MAX_VALUE)).apply {
                    if(this.get() > availablePeersMap.size) {
                        this.set(availablePeersMap.size)
                    }
                }
                maxPeersAvailable = (maxPeersAvailable ?: AtomicInteger(Int.MIN_VALUE)).apply {
                    if(this.get() < availablePeersMap.size) {
                        this.set(availablePeersMap.size)
                    }
                }
            }
        }
        synchronized(activePeersSet) {
            if (updatePeerMetricsRefCounter == 1) {
                // Same seeding rule as above, applied to the count of peers connected right now.
                peersParallelUsed = (peersParallelUsed ?: AtomicInteger(0)).apply { this.set(activePeersSet.size) }
                minPeersParallelUsed = (minPeersParallelUsed ?: AtomicInteger(Int.MAX_VALUE)).apply { this.set(activePeersSet.size) }
                maxPeersParallelUsed = (maxPeersParallelUsed ?: AtomicInteger(Int.MIN_VALUE)).apply { this.set(activePeersSet.size) }
            } else {
                peersParallelUsed = (peersParallelUsed ?: AtomicInteger(0)).apply { this.set(activePeersSet.size) }
                minPeersParallelUsed = (minPeersParallelUsed ?: AtomicInteger(Int.MAX_VALUE)).apply {
                    if(this.get() > activePeersSet.size) {
                        this.set(activePeersSet.size)
                    }
                }
                maxPeersParallelUsed = (maxPeersParallelUsed ?: AtomicInteger(Int.MIN_VALUE)).apply {
                    if(this.get() < activePeersSet.size) {
                        this.set(activePeersSet.size)
                    }
                }
            }
        }
        synchronized(totalPeersSet) {
            // Total peers ever connected; this only grows until resetValues.
            peersUsed = (peersUsed ?: AtomicInteger(0)).apply { this.set(totalPeersSet.size) }
        }
    }

    fun onCodavelSuccessfulResponse(){
        // A success clears the cause, so a switch right after it is not counted in any cause
        // bucket.
        lastCodavelRequestStatus = CdnRequestStatus.SUCESS
    }

    fun onCodavelFailedResponse(status: CdnRequestStatus){
        lastCodavelRequestStatus = status
    }

    /**
     * Every switch counts once in the total, and at most once in a cause bucket chosen by the last
     * failed status.
     */
    fun onCodavelSwitched(){
        codavelCDNSwitches += 1

        when(lastCodavelRequestStatus){
            CdnRequestStatus.FAILED_DUE_TO_QUALITY -> codavelCDNSwitchesDueToQuality += 1
            CdnRequestStatus.FAILED_DUE_TO_ERROR ->  codavelCDNSwitchesDueToError += 1
            CdnRequestStatus.FAILED_DUE_TO_CONNECTIVITY -> codavelCDNSwitchesDueToConnectivity += 1
            else -> {}
        }
    }

    /**
     * Splits elapsed monotonic time into banned and unbanned totals for the flagged providers,
     * using the state snapshot. Example: with the reference at 1 000 ms and a flip to all-banned
     * at 4 000 ms, 3 000 ms goes to unban time and the banned count rises by one. A later call at
     * 6 000 ms, still all banned, adds 2 000 ms to ban time.
     */
    fun updateCodavelBanTimes(){
        val currentTimeTicToc = SystemClock.elapsedRealtime()
        if(codavelProvidersState.isEmpty()){
            // With no flagged providers, no time is charged to either total; the reference just
            // moves to now.
            codavelBanRefTicToc = currentTimeTicToc
        } else {
            // True only if every entry in the snapshot is banned.
            val currentCodavelState = codavelProvidersState.values.all { it == true }

            if(currentCodavelState != codavelAllBanned) {
                if(currentCodavelState) { // All codavel providers are now banned
                    codavelUnbanTime += (currentTimeTicToc - codavelBanRefTicToc)
                    codavelBanRefTicToc = currentTimeTicToc
                    codavelBannedCount += 1
                } else { // Some codavel providers got now unbanned
                    codavelBanTime += (currentTimeTicToc - codavelBanRefTicToc)
                    codavelBanRefTicToc = currentTimeTicToc
                    codavelUnbannedCount += 1
                }
            } else {
                if(currentCodavelState) { // All codavel providers are still banned
                    codavelBanTime += (currentTimeTicToc - codavelBanRefTicToc)
                    codavelBanRefTicToc = currentTimeTicToc
                } else { // Some codavel providers are still unbanned
                    codavelUnbanTime += (currentTimeTicToc - codavelBanRefTicToc)
                    codavelBanRefTicToc = currentTimeTicToc
                }
            }
            codavelAllBanned = currentCodavelState
        }
    }

    /**
     * Sum of video bytes across all CDN providers plus the first P2P provider; a null sum counts
     * as zero.
     */
    fun updateVideoAnalyticsTraffic(): Long{
        val cdnList = activeProviders.filterIsInstance<CdnProvider>()
        val p2pProvider = activeProviders.filterIsInstance<P2pProvider>().firstOrNull()

        return cdnList.sumOf { it.sumVideoBytes ?: 0L } + (p2pProvider?.sumVideoBytes ?: 0L)
    }

    /**
     * Mean video bitrate, in bits per second, over all providers.
     */
    fun updateVideoAnalyticsBitrate(): Long{
        val cdnList = activeProviders.filterIsInstance<CdnProvider>()
        val p2pProvider = activeProviders.filterIsInstance<P2pProvider>().firstOrNull()

        val totalBytes = cdnList.sumOf { it.sumVideoBytes ?: 0L } + (p2pProvider?.sumVideoBytes ?: 0L)
        val totalTime = cdnList.sumOf { it.sumVideoTime ?: 0L } + (p2pProvider?.sumVideoTime ?: 0L)

        // The factor 8 turns bytes into bits, and 1000 treats the time total as milliseconds, so
        // 500 000 bytes over 2 000 ms gives 2 000 000. A total time of zero returns 0 instead of
        // dividing.
        return if(totalTime > 0L) ((totalBytes * 8 * 1000) / (totalTime)) else 0L
    }

    /**
     * True once an API success or failure has been recorded since the last resetOnPing.
     */
    fun processedApiCall(): Boolean = processedApiCallFlag

}
