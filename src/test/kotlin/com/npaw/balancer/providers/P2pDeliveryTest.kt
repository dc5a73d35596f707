/*
 * Runs two balancers in one process, with P2P enabled by the decision, and checks segment sharing.
 * A segment the first peer downloaded is served to the second without another CDN request. A
 * segment no peer has comes from the CDN, and refused segments are not shared. A manifest of other
 * content takes a peer out of the swarm. A background ticker moves the Robolectric clock one
 * millisecond per real millisecond so the peers' timers progress while data moves. destroyPeers
 * stops and joins the ticker before destroying the peers.
 */
package com.npaw.balancer.providers

import com.npaw.BalancerTest
import com.npaw.CdnBalancerPlugin
import com.npaw.app
import com.npaw.balancer.BalancerOptions
import com.npaw.cdn
import com.npaw.decisionApi
import com.npaw.eventually
import com.npaw.get
import com.npaw.settings
import java.time.Duration
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class P2pDeliveryTest : BalancerTest() {
    /**
     * These peers are built by the test itself, so destroyPeers destroys them.
     */
    private val peers = mutableListOf<CdnBalancerPlugin>()

    /** Lets the Robolectric clock run while peers transfer, as time passes on a real network. */
    @Volatile
    private var ticking = true
    /**
     * thread { } starts the ticker as soon as the test instance is constructed.
     */
    private val ticker = thread {
        while (ticking) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1))
            Thread.sleep(1)
        }
    }

    @After
    fun destroyPeers() {
        ticking = false
        // The join makes sure the ticker has stopped before the peers are destroyed.
        ticker.join()
        peers.forEach { it.destroy() }
    }

    @Test
    fun segmentIsServedFromPeer() {
        // 100 000 bytes cycle through the values 0 to 250, so a partial or misordered copy fails
        // assertArrayEquals.
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        hosts.handlers["127.0.0.2"] = { MockResponse().setBody(okio.Buffer().write(bytes)) }
        api = decisionApi(settings("cdnPriority", cdn("cdnA", "127.0.0.2"), extra = ""","probeOnlyOnBanned":true,
            "p2p":{"enabled":true,"consumeOnly":false,"peerRequestsPerAnnounce":5,"trackerAnnounce":"wss://tracker.test"}"""))
        // Two balancers in one process, each with the P2P add-on
        repeat(2) {
            peers += CdnBalancerPlugin.Builder(app, "acc")
                .setBalancerOptions(BalancerOptions().apply { domainWhitelist = listOf("127.0.0.1") })
                .build()
        }
        val (first, second) = peers
        peers.forEach { peer ->
            peer.get(manifest()).close()
            // Each peer's manifest must finish its decision before any segment is requested.
            check(eventually { peer.core.getCommonVariable("balancer", "decisionFinished") == true })
        }
        // Once the peers are connected, what the first one downloads is cached and announced
        check(eventually { first.get(segment("/live/s0.ts")).close(); first.balancer.stats.p2pStats.activePeers == 1 })
        first.get(segment("/live/s1.ts")).body!!.bytes()
        // Gives the first peer time to cache and announce s1 before the second peer asks for it.
        Thread.sleep(300)

        assertArrayEquals(bytes, second.get(segment("/live/s1.ts")).body!!.bytes())
        // cdnA served s1 once, to the first peer.
        assertEquals(1, hosts.paths("127.0.0.2").count { it == "/live/s1.ts" })
        // The second peer took all 100 000 bytes from the peer, and the first peer's upload count
        // eventually matches.
        assertEquals(100_000L, second.balancer.stats.p2pStats.downloadedBytes)
        assertTrue(eventually { first.balancer.stats.p2pStats.uploadedBytes == 100_000L })

        // A segment no peer has comes from the CDN
        assertArrayEquals(bytes, second.get(segment("/live/s2.ts")).body!!.bytes())
        // There is exactly one CDN request for s2, made by the second peer.
        assertEquals(1, hosts.paths("127.0.0.2").count { it == "/live/s2.ts" })

        // A segment that the CDN and the origin refuse is not cached for the peers
        listOf("127.0.0.1", "127.0.0.2").forEach { hosts.handlers[it] = { MockResponse().setResponseCode(404).setBody("missing") } }
        // Both the CDN and the origin now answer 404, so the first peer gets a 404 for s3.
        assertEquals(404, first.get(segment("/live/s3.ts")).use { it.code })
        Thread.sleep(300)
        assertEquals(404, second.get(segment("/live/s3.ts")).use { it.code })

        // A manifest of other content, with the same settings, takes the second peer to its swarm
        second.get(manifest("other")).close()
        // The first peer drops the second once the second moves to the other swarm.
        assertTrue(eventually { first.balancer.stats.p2pStats.activePeers == 0 })
    }
}
