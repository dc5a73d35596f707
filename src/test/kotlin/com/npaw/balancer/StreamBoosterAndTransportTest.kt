/*
 * Checks CDNs whose provider changes how a request is built. For a STREBOOS CDN, the path is
 * rewritten under /acc/default/<bucket> and the original URL goes in orresource. STREBOPX adds
 * advanceproxy=true. A CODAVEL CDN is served through a proxy that only exists once the decision is
 * in. probeOnlyOnBanned is true in the first two tests. In the last test it is false, and a short
 * probe timing in customData lets a Range probe show up quickly.
 */
package com.npaw.balancer

import com.npaw.BalancerTest
import com.npaw.cdn
import com.npaw.eventually
import com.npaw.get
import com.npaw.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamBoosterAndTransportTest : BalancerTest() {

    @Test
    fun streamBoosterPathAndProxyFlag() {
        val plugin = startWithDecision(
            settings("cdnPriority", cdn("booster", "127.0.0.2", provider = "STREBOOS"), extra = ""","probeOnlyOnBanned":true"""),
            BalancerOptions().apply { bucketName = "bkt" },
        )
        val original = segment("/live/s1.ts")
        plugin.get(original).close()
        // orresource carries the whole original URL, URL-encoded as a form value.
        val orresource = java.net.URLEncoder.encode(original, "UTF-8")
        assertEquals(listOf("/acc/default/bkt/live/s1.ts?orresource=$orresource"), hosts.paths("127.0.0.2"))

        // Same host, new provider: redecide swaps the settings on the running plugin.
        plugin.redecide(settings("cdnPriority", cdn("proxy", "127.0.0.2", provider = "STREBOPX"), extra = ""","probeOnlyOnBanned":true"""))
        plugin.get(original).close()
        // last() is used because the first request's path is already in the list.
        assertEquals("/acc/default/bkt/live/s1.ts?orresource=$orresource&advanceproxy=true", hosts.paths("127.0.0.2").last())
    }

    @Test
    fun transportCdnIsServedThroughProxy() {
        val plugin = startWithDecision(settings("qualityPriority",
            cdn("BOLINA-1", "127.0.0.3", provider = "CODAVEL"),
            extra = ""","boosterOpt":"opt","probeOnlyOnBanned":true"""))

        // The proxy is made after the decision; until then the CDN has no request builder
        assertTrue(eventually { plugin.get(segment("/live/s1.ts")).body!!.string() == "127.0.0.3:/live/s1.ts" })
        val stats = plugin.balancer.stats
        // After serving, the transport is reported available and its CDN is not banned.
        assertTrue(stats.bolinaAvailable)
        assertFalse(stats.codavelStats.banned)
        // The CDN keeps its name as the internal provider in the stats.
        assertEquals("BOLINA-1", stats.cdnStats.activeCdnList.single().internalProvider)
    }

    @Test
    fun fastTransportCdnIsProbed() {
        // 20 kB in 10 ms is over the transport's minimum bandwidth of 5 Mbps
        hosts.handlers["127.0.0.3"] = { okhttp3.mockwebserver.MockResponse().setBody("x".repeat(20_000)) }
        val plugin = startWithDecision(settings("qualityPriority", cdn("BOLINA-1", "127.0.0.3", provider = "CODAVEL"),
            extra = ""","minRequestSizeForBwEstimateKB":0,"probeOnlyOnBanned":false,
            "customData":{"latencyProbe":{"timeBetweenCallsMilliseconds":20,"timeBetweenBurstsMilliseconds":50}}"""))

        // A 20 000-character body means the whole response came through the transport CDN.
        assertTrue(eventually { plugin.get(segment("/live/s1.ts")).body!!.string().length == 20_000 })
        // A request for byte range 0-0 on the transport host shows that the CDN was probed.
        assertTrue(eventually { hosts.requests.any { hosts.host(it) == "127.0.0.3" && it.getHeader("Range") == "bytes=0-0" } })
    }
}
