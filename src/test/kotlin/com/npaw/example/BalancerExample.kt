/*
 * Runs the CDN balancer end to end against local servers and prints what it sees. One
 * MockWebServer plays both the origin and the CDNs, and DecisionApiServer gives the balancer its
 * two-CDN list through a system property that is set ahead of initialization. Control goes from
 * the playlist, to a wait for the decision, to five segment requests through the balancer's OkHttp
 * client, and then to the stats. The plugin is destroyed before either server stops.
 */
package com.npaw.example

import com.npaw.CdnBalancerPluginProvider
import com.npaw.balancer.BalancerOptions
import com.npaw.stubs.DecisionApiServer
import java.time.Duration
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Balances a small HLS stream between two local CDNs, one of which fails part-way.
 * Run: mvn -B test -Dtest=BalancerExample
 */
@RunWith(RobolectricTestRunner::class)
class BalancerExample {

    @Test
    fun run() {
        // The stream and both CDNs on one local server: "127.0.0.1/cdn1" fails after two segments
        var cdn1Segments = 0
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // Robolectric's clock stands still: move it as a download would take time
                    ShadowSystemClock.advanceBy(Duration.ofMillis(50))
                    val path = request.path!!
                    return when {
                        path.endsWith(".m3u8") -> MockResponse().setBody(
                            "#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + (1..5).joinToString("") { "#EXTINF:4.0,\ns$it.ts\n" })
                        // Only requests that reach this branch raise the counter, because &&
                        // short-circuits and playlists are matched above. So the first two /cdn1/
                        // segments get a body, and the third and later ones get 503.
                        path.startsWith("/cdn1/") && ++cdn1Segments > 2 -> MockResponse().setResponseCode(503)
                        else -> MockResponse().setBody("segment ${request.getHeader("Host")}$path")
                    }
                }
            }
            start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        }
        // The dispatcher fails only the /cdn1/ prefix, so cdn2 requests always get a body that
        // echoes their Host header and path.
        val api = DecisionApiServer(listOf(
            DecisionApiServer.Cdn("cdn1", "127.0.0.1", "/cdn1"),
            DecisionApiServer.Cdn("cdn2", "localhost", "/cdn2"),
        ))
        ShadowSystemProperties.override("debug.npaw.balancerApi", api.url)

        CdnBalancerPluginProvider.initialize("example", RuntimeEnvironment.getApplication(), BalancerOptions())
        val plugin = CdnBalancerPluginProvider.getInstance()!!
        val client = plugin.balancer.client
        fun get(path: String) = client.newCall(Request.Builder().url(server.url(path)).build()).execute()

        println(get("/live/main.m3u8").body!!.string())
        // This polls every 50 ms with no timeout, so the test hangs if the variable is never set.
        // Only a Boolean true ends the loop, not the string "true".
        while (plugin.core.getCommonVariable("balancer", "decisionFinished") != true) Thread.sleep(50)

        for (i in 1..5) {
            // string() reads the whole body and closes the response, so no connection is left open
            // between segments.
            val body = get("/live/s$i.ts").body!!.string()
            println("s$i.ts served by ${plugin.core.getCommonVariable("balancer", "lastUsedCDN")}: $body")
        }

        val stats = plugin.balancer.stats
        println("Downloaded ${stats.cdnStats.totalDownloadedBytes} bytes, ${stats.cdnStats.failures} failures, " +
            "segment duration ${stats.segmentDuration} ms")
        stats.cdnStats.activeCdnList.forEach {
            println("  ${it.name}: ${it.downloadedChunks} segments, ${it.downloadedBytes} bytes, ${it.errors} errors, banned ${it.banned}")
        }

        CdnBalancerPluginProvider.destroy()
        api.close()
        server.shutdown()
    }
}
