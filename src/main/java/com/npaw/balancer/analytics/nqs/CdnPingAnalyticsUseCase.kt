/*
 * Builds and sends a CDN ping for a session. collectPingParams refreshes the stats collector and
 * the balancer adapter, then publishes traffic and bitrate as common variables. It then asks the
 * params repository for a key set that depends on whether an API call was processed.
 * executeCdnPing drops the ping when "data" is missing or empty; otherwise it hands the params to
 * the core's pushData. Diagnostics registration and the stats reset happen only inside the
 * callback given to pushData.
 */
package com.npaw.balancer.analytics.nqs

import com.npaw.balancer.analytics.BalancerAdapter
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.Services
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.params.repository.ParamsRepository
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.diagnostics.DataEventInfo

class CdnPingAnalyticsUseCase(
    private val eventConsumer: EventConsumer,
    private val httpMethod: HttpMethod,
    private val coreAnalytics: NpawCore,
    private val balancerAdapter: BalancerAdapter,
    private val paramsRepository: ParamsRepository,
    val balancerDiagnostics: BalancerDiagnostics,
    val statsCollector: StatsCollector
) {

    /**
     * Keys requested on every ping; "pingTime" is also supplied directly through additionalParams.
     */
    private val MANDATORY_PARAMS = listOf(
        "code",
        "pingTime"
    )

    private val PARAMS = listOf(
        "profileName",
        "data",
        "v"
    )

    /**
     * API statistics keys, requested only when statsCollector.processedApiCall() is true.
     */
    private val API_PARAMS = listOf(
        "api_avg_response_time",
        "api_min_response_time",
        "api_max_response_time",
        "api_responses",
        "api_errors",
        "bucket",
        "request_platform",
        "p2p_available",
        "bolina_available",
        "active_switching_priority",
        "priority_cdn",
        "chunk_duration",
        "announced_cdns",
        "is_live",
        "video_id",
        "force_decision"
    )

    /**
     * Refreshes the collectors before reading params so the repository sees current values, and
     * returns whatever getParams builds from the chosen keys plus the caller-supplied values.
     */
    private fun collectPingParams(session: Session, pingTime: Int): Map<String, String> {
        statsCollector.updatePeerMetrics()
        val balancerTraffic = statsCollector.updateVideoAnalyticsTraffic()
        val balancerBitrate = statsCollector.updateVideoAnalyticsBitrate()

        balancerAdapter.updateStats()

        // Example: with a processed API call, 2 + 3 + 16 = 21 keys are requested; without one,
        // only 5.
        val paramsToUse = if (statsCollector.processedApiCall()) {
            MANDATORY_PARAMS + PARAMS + API_PARAMS
        } else {
            MANDATORY_PARAMS + PARAMS
        }
        // Values taken from the caller rather than the repository; the token comes from the
        // session.
        val additionalParams = mutableMapOf(
            "token" to session.getValue(),
            "pingTime" to pingTime.toString()
        )

        // Traffic and bitrate are returned by the collector updates above and are published under
        // the "videoAnalytics" group before the params are fetched.
        coreAnalytics.registerCommonVariable("videoAnalytics", "balancerTraffic", balancerTraffic)
        coreAnalytics.registerCommonVariable("videoAnalytics", "balancerBitrate", balancerBitrate)

        return paramsRepository.getParams(
            paramsToUse,
            additionalParams
        )
    }

    fun executeCdnPing(session: Session, pingTime: Int) {
        val params = collectPingParams(session, pingTime)
        // An absent "data" or an empty JSON object "{}" ends the call, so nothing is pushed,
        // registered or reset.
        if (params["data"] == null || params["data"] == "{}") return

        coreAnalytics.pushData(
            eventConsumer,
            Services.CDN_PING,
            httpMethod,
            params,
            session,
            {
                // Runs as the callback passed to pushData, so the reset is tied to pushData's
                // handling and not to the call returning.
                balancerDiagnostics.registerAsSent(DataEventInfo(Services.CDN_PING, params))
                statsCollector.resetOnPing()
            }
        )
    }
}
