/*
 * Checks the CDN ping sent to the analytics service. With a legacy session that supplies a token
 * and points at the local nqs server, each five seconds of Robolectric clock yields a POST to
 * /cdn. The POST carries the token, the ping time, the version and per-CDN data. The file also
 * round-trips a BalancerPing through the shared Moshi adapter and checks what P2PPing.fromP2P
 * takes from two stats. No ping goes out without a token or without CDN data. useHttp is
 * overridden before each test so the pings can reach the plain-HTTP mock server, and nextPing
 * drives the timer by moving the shadow clock.
 */
package com.npaw.balancer.analytics

import com.npaw.BalancerTest
import com.npaw.CdnBalancerPlugin
import com.npaw.balancer.analytics.ping.InactiveCdnPing
import com.npaw.balancer.analytics.ping.P2PPing
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.cdn
import com.npaw.eventually
import com.npaw.get
import com.npaw.initialize
import com.npaw.server
import com.npaw.settings
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class CdnPingTest : BalancerTest() {
    /**
     * The local analytics server accepts every request with an empty 200.
     */
    private val nqs = server { MockResponse() }

    @Before
    fun useHttp() = ShadowSystemProperties.override("debug.npaw.useHttp", "true")

    @After
    fun stopNqs() = nqs.shutdown()

    /** The legacy plugin's session: root "root1", view 42, analytics host [nqs]. */
    private fun CdnBalancerPlugin.startLegacySession() {
        // The legacy session is aimed at nqs on its own port.
        attachLegacySession(nqs.port)
        // The adapter's ticks initialise the session with the token
        check(eventually { nextPing(); core.session.isActive() })
    }

    /** Five seconds of pings pass, on the Robolectric clock. */
    private fun nextPing() {
        // advanceBy moves only the shadow clock. The sleep gives background threads real time to
        // act on the new time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        Thread.sleep(300)
    }

    @Test
    fun cdnPingReachesAnalyticsService() {
        val plugin = startWithDecision(settings("cdnPriority", cdn("cdnA", "127.0.0.2"), extra = ""","probeOnlyOnBanned":true"""))
        plugin.startLegacySession()
        plugin.get(segment("/live/s1.ts")).body!!.string()

        // Polls for up to ten seconds of real time, adding five seconds of clock on each try,
        // until the first ping lands.
        assertTrue(eventually(10_000) { nextPing(); nqs.requestCount > 0 })
        val ping = nqs.takeRequest()
        assertEquals("/cdn", ping.path)
        assertEquals("POST", ping.method)
        val params = JSONObject(ping.body.readUtf8())
        // The token joins root and view with an underscore: root1 and 42 give root1_42.
        assertEquals("root1_42", params.getString("token"))
        // pingTime is the five-second step, sent as the string "5".
        assertEquals("5", params.getString("pingTime"))
        assertEquals("7.3.9-balancer", params.getString("v"))
        // data is a JSON string nested inside the body, keyed by CDN name.
        assertTrue(JSONObject(params.getString("data")).has("cdnA"))
        assertTrue(params.has("api_responses"))
    }

    @Test
    fun pingDecodesInactiveCdnsAndP2p() {
        val adapter = com.npaw.balancer.utils.extensions.MOSHI.adapter(BalancerPing::class.java)
        val ping = BalancerPing(
            regularCdns = emptyMap(),
            inactiveCdns = mapOf("cdnC" to InactiveCdnPing("cdnC", "C", "C", isBanned = false, isActive = false)),
            codavelCdns = emptyMap(),
            p2p = P2PPing(provider = "P2P", internalProvider = "P2P", isP2P = true, downloadedChunks = 3),
        )
        // A JSON round trip: the empty maps, the inactive CDN and the nullable p2p must all
        // survive it.
        val decoded = adapter.fromJson(adapter.toJson(ping))!!
        assertEquals(setOf("cdnC"), decoded.inactiveCdns.keys)
        assertEquals(3, decoded.p2p!!.downloadedChunks)
        assertTrue(decoded.regularCdns.isEmpty())
    }

    @Test
    fun p2pPingCarriesPingTimesAndBandwidthOver() {
        val stats = BalancerStats.P2PStats(minPingTime = 20, avgPingTime = 25.0, maxPingTime = 30, minBandwidth = 1e6, maxBandwidth = 2e6)
        // Only the second stats has a minPingTime of 10, and the ping's minimum is 10. The two
        // stats agree on every other value.
        val ping = P2PPing.fromP2P(stats, stats.copy(minPingTime = 10))
        assertEquals(listOf(10L, 25.0, 30L, 1e6, 2e6), with(ping) { listOf(minPingTime, avgPingTime, maxPingTime, minBandwidth, maxBandwidth) })
    }

    @Test
    fun noPingWithoutTokenOrData() {
        // No legacy session: no token, nothing sent
        val plugin = startWithDecision(settings("cdnPriority", cdn("cdnA", "127.0.0.2"), extra = ""","probeOnlyOnBanned":true"""))
        plugin.get(segment("/live/s1.ts")).body!!.string()
        repeat(2) { nextPing() }
        // takeRequest with a timeout returns null when nothing arrived.
        assertNull(nqs.takeRequest(100, TimeUnit.MILLISECONDS))

        // A session but no CDN: the data is empty, nothing sent
        com.npaw.CdnBalancerPluginProvider.destroy()
        // The new plugin gets a session but no CDN has been used, so its ping data stays empty.
        initialize().startLegacySession()
        repeat(2) { nextPing() }
        assertNull(nqs.takeRequest(100, TimeUnit.MILLISECONDS))
    }
}
