/*
 * Reports balancer statistics to analytics: annotated getters supply named parameters, read
 * through a params repository whose providers include this adapter, and a timer fires every 5000
 * ms to send a CDN ping. updateStats moves the current stats into the previous slot and fetches
 * fresh ones, so stats-based getters return the last fetched snapshot, while option-based getters
 * read the options live. Each timer tick picks a video session, creating, initializing and later
 * disposing a temporary one when no active one exists. The timer starts on construction; destroy
 * stops it and releases the temporary session.
 */
package com.npaw.balancer.analytics

import com.npaw.balancer.analytics.nqs.CdnPingAnalyticsUseCase
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.stats.BalancerStatsProvider
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.StringUtil
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.core.sessions.VideoSession
import com.npaw.core.util.Timer
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.params.Param
import com.npaw.shared.core.params.repository.ParamsRepositoryImpl
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log

class BalancerAdapter(
    private val balancerStatsProvider: BalancerStatsProvider,
    eventConsumer: EventConsumer,
    httpMethod: HttpMethod,
    private val coreAnalytics: NpawCore,
    balancerDiagnostics: BalancerDiagnostics,
    private val statsCollector: StatsCollector
) {

    /**
     * Parameters are looked up from the core, its core params and this adapter, in that order.
     */
    private val paramsRepository: ParamsRepositoryImpl = ParamsRepositoryImpl(
        BalancerParamsProvider(coreAnalytics, this),
        Log.balancer,
        StringUtil
    )

    /**
     * Owned by this adapter: created, replaced and disposed only here.
     */
    private var temporaryVideoSession: VideoSession? = null
    private val cdnPingAnalyticsUseCase = CdnPingAnalyticsUseCase(
            eventConsumer, httpMethod, coreAnalytics, this, paramsRepository, balancerDiagnostics, statsCollector
    )

    // Pings with the active video session, or with a temporary one when no video is running
    private val cdnPingTimer: Timer =
        Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // A video session counts only while active; an inactive one is treated as absent.
                val session: VideoSession? =
                    (coreAnalytics.getCommonVariable("videoAnalytics", "videoSession")
                        as? VideoSession)?.takeIf { it.isActive() }
                // The view code may be stored as a Long or a String; "42" gives 42, while a
                // non-numeric string gives null.
                val videoId = coreAnalytics.getCommonVariable("videoAnalytics",
                    "viewCode"
                ) as? Long ?: (coreAnalytics.getCommonVariable("videoAnalytics",
                    "viewCode"
                ) as? String)?.toLongOrNull()

                // Once a real session is active, the temporary one is disposed and dropped so it
                // does not linger alongside it.
                if (session != null) {
                    temporaryVideoSession?.disposed()
                    temporaryVideoSession = null
                }

                // The temporary session is reused only while active or still INIT and matching the
                // view code; if the code changes from 42 to 43, a new one is built.
                val video = session ?: temporaryVideoSession?.takeIf {
                    (it.isActive() || it.getState() == Session.State.INIT) && (videoId == null || it.viewId == videoId)
                } ?: let {
                    // A temporary session that no longer fits is disposed before it is replaced.
                    temporaryVideoSession?.disposed()
                    // The parent is the app session when active or INIT, otherwise the core's own
                    // session.
                    val parentSession = (coreAnalytics.getCommonVariable("appAnalytics",
                        "appSession")
                            as? Session)?.takeIf { it.isActive() || it.getState() == Session.State.INIT }
                            ?: coreAnalytics.session

                    // With no view code the current time in ms becomes the view id; later ticks
                    // still reuse it, since a null view code matches any session.
                    VideoSession(videoId ?: System.currentTimeMillis(), parentSession).also {
                        temporaryVideoSession = it
                    }
                }

                when {
                    // An INIT session is initialized on this tick and gets no ping until a later
                    // tick finds it active; sessions in other states are skipped.
                    video.getState() == Session.State.INIT -> {
                        video.init()
                    }

                    video.isActive() -> cdnPingAnalyticsUseCase.executeCdnPing(video, 5)
                }
            }

        }, 5000L)

    /**
     * Previous snapshot, kept so the "data" parameter can compare it with the current one.
     */
    private var lastBalancerStats: BalancerStats? = null
    private var balancerStats: BalancerStats? = null

    @Param(key = "profileName", priority = 10)
    fun getProfileName(): String? = balancerStatsProvider.options.profileName

    @Param(key = "v", priority = 10)
    fun getVersion(): String = balancerStatsProvider.version

    @Param(key = "cdnDownloadedTraffic", priority = 10)
    fun getCdnTraffic(): Long? = balancerStats?.cdnStats?.totalDownloadedBytes

    @Param(key = "segmentDuration", priority = 10)
    fun getSegmentDuration(): Long? = balancerStats?.segmentDuration

    @Param(key = "cdnBalancerResponseUUID", priority = 10)
    fun getBalancerResponseId(): String? = balancerStats?.cdnStats?.responseUUID

    @Param(key = "p2pDownloadedTraffic", priority = 10)
    fun getP2pTraffic(): Long? = balancerStats?.p2pStats?.downloadedBytes

    @Param(key = "uploadTraffic", priority = 10)
    fun getUploadTraffic(): Long? = balancerStats?.p2pStats?.uploadedBytes

    /**
     * Null until updateStats has fetched stats; after the first call the previous snapshot passed
     * in is still null.
     */
    @Param(key = "data", priority = 10)
    fun getCdnPingInfo(): BalancerPing? = balancerStats?.let { BalancerPing.from(lastBalancerStats, it) }

    @Param(key = "bucket", priority = 10)
    fun getBucket(): String? = balancerStatsProvider.options.bucketName

    @Param(key = "is_live", priority = 10)
    fun isLive(): Boolean? = balancerStatsProvider.options.isLive

    @Param(key = "video_id", priority = 10)
    fun getVideoId(): String? = balancerStatsProvider.options.videoId

    @Param(key = "force_decision", priority = 10)
    fun getForceDecision(): Boolean? = balancerStatsProvider.options.forceDecisionCall

    @Param(key = "api_avg_response_time", priority = 10)
    fun getApiAvgResponseTime(): Long? = balancerStats?.apiStats?.avgApiCallResponseTime

    @Param(key = "api_min_response_time", priority = 10)
    fun getApiMinResponseTime(): Long? = balancerStats?.apiStats?.minApiCallResponseTime

    @Param(key = "api_max_response_time", priority = 10)
    fun getApiMaxResponseTime(): Long? = balancerStats?.apiStats?.maxApiCallResponseTime

    @Param(key = "api_responses", priority = 10)
    fun getApiResponses(): Int? = balancerStats?.apiStats?.apiCallResponses

    @Param(key = "api_errors", priority = 10)
    fun getApiErrors(): Int? = balancerStats?.apiStats?.apiCallErrors

    /**
     * Always the constant "Plugin".
     */
    @Param(key = "request_platform", priority = 10)
    fun getRequestPlatform(): String? = "Plugin"

    @Param(key = "p2p_available", priority = 10)
    fun getP2pAvailable(): Boolean? = balancerStats?.p2pAvailable

    /**
     * Reports the same value as segmentDuration under a second key.
     */
    @Param(key = "chunk_duration", priority = 10)
    fun getChunkDuration(): Long? = balancerStats?.segmentDuration

    @Param(key = "bolina_available", priority = 10)
    fun getBolinaAvailable(): Boolean? = balancerStats?.bolinaAvailable

    /**
     * Null, and so left out, when there are no stats yet.
     */
    @Param(key = "active_switching_priority", priority = 10)
    fun getActiveSwitchingPriority(): String? = balancerStats?.cdnStats?.activeSwitching?.toString()

    @Param(key = "priority_cdn", priority = 10)
    fun getPriorityCdn(): String? = statsCollector.cdnPriority

    @Param(key = "announced_cdns", priority = 10)
    fun getAnnouncedCdns(): Int? = statsCollector.announcedCdns

    /**
     * Stats getters report nothing until this runs; two calls are needed before the "data" ping
     * has a previous snapshot to compare against.
     */
    fun updateStats() {
        lastBalancerStats = balancerStats
        balancerStats = balancerStatsProvider.stats
    }

    /**
     * Stops the periodic ping timer and disposes the temporary session, if any.
     */
    fun destroy() {
        cdnPingTimer.destroy()
        temporaryVideoSession?.disposed()
        temporaryVideoSession = null
    }

    /**
     * Placed after every property initializer, since initializers and init blocks run in textual
     * order, so the timer starts only once all fields above are assigned.
     */
    init {
        cdnPingTimer.start()
    }

}
