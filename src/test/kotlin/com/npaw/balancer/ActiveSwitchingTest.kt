package com.npaw.balancer

import com.npaw.BalancerTest
import com.npaw.CdnBalancerPlugin
import com.npaw.CdnBalancerPluginProvider
import com.npaw.balancer.utils.extensions.UnbanStateManager
import com.npaw.cdn
import com.npaw.eventually
import com.npaw.get
import com.npaw.settings
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActiveSwitchingTest : BalancerTest() {

    /**
     * UnbanStateManager is a process-wide object, so a cooldown left by an earlier test would
     * otherwise block unbans here.
     */
    @Before
    fun resetUnbanCooldown() = UnbanStateManager.reset()

    private fun twoCdns(switching: String, extra: String) =
        settings(switching, cdn("cdnA", "127.0.0.2"), cdn("cdnB", "127.0.0.3"), extra = extra)

    /**
     * Reading each body to a string completes the transfer before the next request starts.
     */
    private fun getSegments(plugin: CdnBalancerPlugin, vararg names: String) =
        names.forEach { plugin.get(segment("/live/$it.ts")).body!!.string() }

    @Test
    fun qualityPriorityPrefersFasterCdn() {
        // cdnA answers in 500 ms against cdnB's default 10 ms. A zero minimum size lets the short
        // echo bodies count toward bandwidth.
        hosts.delaysMs["127.0.0.2"] = 500
        val plugin = startWithDecision(twoCdns("qualityPriority", ""","minRequestSizeForBwEstimateKB":0,"probeOnlyOnBanned":true"""))

        // Unmeasured CDNs come first: A, then B; then the faster B stays first
        getSegments(plugin, "s1", "s2", "s3", "s4")
        assertEquals(listOf("/live/s1.ts"), hosts.paths("127.0.0.2"))
        assertEquals(listOf("/live/s2.ts", "/live/s3.ts", "/live/s4.ts"), hosts.paths("127.0.0.3"))
        val stats = plugin.balancer.stats.cdnStats.activeCdnList.associateBy { it.name }
        assertTrue(stats.getValue("cdnB").avgBandwidth!! > stats.getValue("cdnA").avgBandwidth!!)
    }

    @Test
    fun cdnPriorityKeepsOrderAndSinksSlowCdn() {
        // 20 kB in 10 ms is over the minimum bandwidth of 1 Mbps, in 5 s it is under
        val body = "x".repeat(20_000)
        // Example: 20,000 bytes are 160,000 bits, which is 16 Mbps over 10 ms but only 32 kbps
        // over 5 s.
        listOf("127.0.0.2", "127.0.0.3").forEach { hosts.handlers[it] = { MockResponse().setBody(body) } }
        // A weight of 1.0 makes the estimate equal the latest measurement, so one slow answer is
        // enough to sink cdnA.
        val plugin = startWithDecision(twoCdns("cdnPriority", ""","minRequestSizeForBwEstimateKB":0,"probeOnlyOnBanned":true,
            "customData":{"cdnBWEstimation":{"lastMeasurementWeight":1.0}}"""))
        getSegments(plugin, "s1", "s2")
        hosts.delaysMs["127.0.0.2"] = 5_000
        getSegments(plugin, "s3", "s4", "s5")
        // s3 still goes to cdnA; its slow answer moves cdnA behind cdnB for s4 and s5.
        assertEquals(listOf("/live/s1.ts", "/live/s2.ts", "/live/s3.ts"), hosts.paths("127.0.0.2"))
        assertEquals(listOf("/live/s4.ts", "/live/s5.ts"), hosts.paths("127.0.0.3"))
    }

    @Test
    fun probeUnbansCdnThatAnswers() {
        // cdnA fails segments but answers the one-byte probes
        hosts.handlers["127.0.0.2"] = {
            if (it.getHeader("Range") == "bytes=0-0") MockResponse().setResponseCode(206).setBody("x")
            else MockResponse().setResponseCode(500)
        }
        // Short probe intervals let the unban happen within the polling wait.
        val plugin = startWithDecision(twoCdns("cdnPriority", ""","probeOnlyOnBanned":true,
            "customData":{"latencyProbe":{"timeBetweenCallsMilliseconds":20,"timeBetweenBurstsMilliseconds":50}}"""))

        // cdnA's 500 on s1 bans it, and a later 206 answer to a bytes 0-0 probe unbans it once.
        getSegments(plugin, "s1")
        assertTrue(eventually { plugin.balancer.stats.cdnStats.activeCdnList.single { it.name == "cdnA" }.unbannedCount == 1 })
        assertFalse(plugin.balancer.stats.cdnStats.activeCdnList.single { it.name == "cdnA" }.banned)
    }

    @Test
    fun probeCutShortByNewDecisionDoesNotBan() {
        // cdnA takes a second to answer its probes
        hosts.handlers["127.0.0.2"] = {
            if (it.getHeader("Range") == "bytes=0-0") Thread.sleep(1000)
            MockResponse().setBody("a")
        }
        val settings = twoCdns("cdnPriority", ""","probeOnlyOnBanned":false,"customData":{"latencyProbe":
            {"callTimeoutMilliseconds":5000,"timeBetweenCallsMilliseconds":20,"timeBetweenBurstsMilliseconds":50}}""")
        val plugin = startWithDecision(settings)
        getSegments(plugin, "s1")
        // Waits until cdnA's probe is in flight before the new decision arrives.
        check(eventually { hosts.requests.any { hosts.host(it) == "127.0.0.2" && it.getHeader("Range") == "bytes=0-0" } })

        // The new decision cancels the probing while cdnA's probe runs
        plugin.redecide(settings)
        // Waits longer than the one-second probe, so a late ban would show up here.
        Thread.sleep(1500)
        assertFalse(plugin.balancer.stats.cdnStats.activeCdnList.single { it.name == "cdnA" }.banned)
    }

    @Test
    fun massUnbanWaitsForCooldownUnlessNoProbing() {
        hosts.handlers["127.0.0.2"] = { MockResponse().setResponseCode(500) }
        hosts.handlers["127.0.0.3"] = { MockResponse().setResponseCode(500) }
        val plugin = startWithDecision(twoCdns("cdnPriority", ""","probeOnlyOnBanned":true"""))
        // s1 bans both and unbans them at once; s2 bans both again, now within the cooldown
        getSegments(plugin, "s1", "s2", "s3")
        // s3 never reaches cdnA because a second mass unban is refused within the 10-second
        // cooldown.
        assertEquals(listOf("/live/s1.ts", "/live/s2.ts"), hosts.paths("127.0.0.2"))

        // The cooldown from the first run is still set, since reset only runs before each test.
        // With noProbing the unban happens anyway, so cdnA serves all three segments.
        restartAndGetSegments(""","noProbing":true""")
    }

    private fun restartAndGetSegments(extra: String) {
        // Destroying first makes startWithDecision build a new plugin instead of returning the old
        // one.
        CdnBalancerPluginProvider.destroy()
        // Clears the first run's requests, so paths counts only this run.
        hosts.requests.clear()
        val plugin = startWithDecision(twoCdns("cdnPriority", extra))
        getSegments(plugin, "s1", "s2", "s3")
        assertEquals(listOf("/live/s1.ts", "/live/s2.ts", "/live/s3.ts"), hosts.paths("127.0.0.2"))
    }
}
