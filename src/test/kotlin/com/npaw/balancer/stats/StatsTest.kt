/*
 * Checks the numbers the balancer keeps in its stats. Two segments are served across two CDNs, and
 * the test reads bytes, chunks, failures and bans per CDN and in total. It also reads the segment
 * duration taken from HLS and DASH manifest bodies, which is -1 when the body can't be read.
 */
package com.npaw.balancer.stats

import com.npaw.BalancerTest
import com.npaw.cdn
import com.npaw.get
import com.npaw.settings
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest : BalancerTest() {

    @Test
    fun statsCountSegmentsOfTwoCdns() {
        var cdnAFails = false
        // cdnAFails flips between the two requests, so s1 comes from cdnA, while s2 fails there
        // and falls to cdnB.
        hosts.handlers["127.0.0.2"] = { if (cdnAFails) MockResponse().setResponseCode(500) else MockResponse().setBody("a".repeat(100)) }
        hosts.handlers["127.0.0.3"] = { MockResponse().setBody("b".repeat(300)) }
        val plugin = startWithDecision(settings("cdnPriority", cdn("cdnA", "127.0.0.2"), cdn("cdnB", "127.0.0.3"),
            extra = ""","UUID":"uuid-7","probeOnlyOnBanned":true"""))

        plugin.get(segment("/live/s1.ts")).body!!.string()
        cdnAFails = true
        plugin.get(segment("/live/s2.ts")).body!!.string()

        val stats = plugin.balancer.stats
        with(stats.cdnStats) {
            assertEquals("uuid-7", responseUUID)
            // 100 bytes from cdnA and 300 from cdnB give 400 bytes over two chunks. The 500 adds
            // one failure but no bytes.
            assertEquals(400L, totalDownloadedBytes)
            assertEquals(2, totalDownloadedChunks)
            assertEquals(1, failures)
            assertEquals("CDN priority", activeSwitching)
        }
        val byName = stats.cdnStats.activeCdnList.associateBy { it.name }
        assertEquals(100L, byName.getValue("cdnA").downloadedBytes)
        assertEquals(1, byName.getValue("cdnA").errors)
        assertEquals(true, byName.getValue("cdnA").banned)
        assertEquals(300L, byName.getValue("cdnB").downloadedBytes)
        // The bodies are sent uncompressed, so the compressed and uncompressed counts both equal
        // the 300 body bytes.
        assertEquals(300L, byName.getValue("cdnB").compressedResponseBytes)
        assertEquals(300L, byName.getValue("cdnB").uncompressedResponseBytes)
        // resource holds the last URL the CDN served.
        assertEquals(segment("/live/s2.ts"), byName.getValue("cdnB").resource)
        // Only the one decision call is counted.
        assertEquals(1, stats.apiStats.apiCallResponses)
    }

    @Test
    fun manifestBodyGivesSegmentDuration() {
        val bodies = mapOf(
            "/live/hls.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:5.96,\ns1.ts\n",
            "/live/dash.mpd" to """<MPD maxSegmentDuration="PT4S"><SegmentTemplate timescale="1"/></MPD>""",
            "/live/ids.mpd" to """<MPD><AdaptationSet id="1"><SegmentTimeline><S d="3000"/></SegmentTimeline></AdaptationSet></MPD>""",
            "/live/bad.m3u8" to "#EXTM3U\n#EXTINF:abc,\ns1.ts\n",
        )
        // The origin answers each path with its body from the map, and with an empty body for any
        // other path.
        hosts.handlers["127.0.0.1"] = { MockResponse().setBody(bodies[it.path].orEmpty()) }
        val plugin = startWithDecision(settings("none"))

        plugin.get(segment("/live/hls.m3u8")).close()
        // The HLS body gives 6000 ms from a target duration of 6 and a segment of 5.96 s.
        assertEquals(6000L, plugin.balancer.stats.segmentDuration)
        plugin.get(segment("/live/dash.mpd")).close()
        // maxSegmentDuration PT4S, an ISO 8601 duration, gives 4000 ms.
        assertEquals(4000L, plugin.balancer.stats.segmentDuration)
        plugin.get(segment("/live/ids.mpd")).close()
        // With no maxSegmentDuration, the duration comes from the SegmentTimeline, where d="3000"
        // gives 3000.
        assertEquals(3000L, plugin.balancer.stats.segmentDuration)
        plugin.get(segment("/live/bad.m3u8")).close()
        // An EXTINF that is not a number, with no target duration, sets the value to -1 rather
        // than keeping the earlier 3000.
        assertEquals(-1L, plugin.balancer.stats.segmentDuration)
    }
}
