/*
 * Checks how the balancer routes segment requests among the CDNs of a decision. A CDN that fails
 * is banned and the next one serves. When every CDN fails, the request falls back to the origin,
 * and requests that are not balanced media pass through unchanged. Each test sets its failing
 * answers in hosts.handlers before startWithDecision, so the first request already meets them. The
 * last test covers tokens from the CDN's auth block, signing each request through the API, and an
 * app-supplied OkHttpClient whose interceptor and event listener run alongside the balancer's.
 */
package com.npaw.balancer

import com.npaw.BalancerTest
import com.npaw.cdn
import com.npaw.get
import com.npaw.settings
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalancingTest : BalancerTest() {
    private val twoCdns = settings(
        "cdnPriority",
        cdn("cdnA", "127.0.0.2", extra = ""","path":"/a""""),
        cdn("cdnB", "127.0.0.3", extra = ""","path":"/b""""),
    )

    @Test
    fun failingCdnIsBannedAndNextServes() {
        // The 500 is in place before the plugin starts, so cdnA fails on the very first segment.
        hosts.handlers["127.0.0.2"] = { MockResponse().setResponseCode(500) }
        val plugin = startWithDecision(twoCdns)

        val response = plugin.get(segment("/live/s1.ts"))
        assertEquals("127.0.0.3:/b/live/s1.ts", response.body!!.string())
        // The response still carries the player's original origin URL, although cdnB served the
        // bytes.
        assertEquals(segment("/live/s1.ts"), response.request.url.toString())
        assertEquals(listOf("/a/live/s1.ts"), hosts.paths("127.0.0.2"))
        assertEquals("cdnB", plugin.core.getCommonVariable("balancer", "lastUsedCDN"))

        // Banned, cdnA is not asked again
        plugin.get(segment("/live/s2.ts")).close()
        // cdnA still has one path after the second segment: once banned, it gets no further
        // segment requests.
        assertEquals(listOf("/a/live/s1.ts"), hosts.paths("127.0.0.2"))
        assertTrue(plugin.balancer.stats.cdnStats.activeCdnList.single { it.name == "cdnA" }.banned)
    }

    @Test
    fun allFailingGoesToOriginOthersPassThrough() {
        hosts.handlers["127.0.0.2"] = { MockResponse().setResponseCode(503) }
        hosts.handlers["127.0.0.3"] = { MockResponse().setResponseCode(404) }
        // With balanceSubtitles off, the .vtt request below is not balanced and goes to the
        // origin.
        val plugin = startWithDecision(twoCdns, BalancerOptions().apply { balanceSubtitles = false })

        // cdnA answers 503 and cdnB answers 404, so the segment ends at the origin 127.0.0.1. The
        // retries counter reads 1 after this single request.
        assertEquals("127.0.0.1:/live/s1.ts", plugin.get(segment("/live/s1.ts")).body!!.string())
        assertEquals(1, plugin.balancer.stats.cdnStats.retries)

        // Not a whitelisted or CDN host, not balanced media: untouched
        assertEquals("127.0.0.4:/live/s2.ts", plugin.get(hosts.url("127.0.0.4", "/live/s2.ts")).body!!.string())
        assertEquals("127.0.0.1:/live/sub.vtt", plugin.get(segment("/live/sub.vtt")).body!!.string())
        // A .json resource is not treated as media, so the origin serves it directly.
        assertEquals("127.0.0.1:/live/info.json", plugin.get(segment("/live/info.json")).body!!.string())
        // cdnA was asked only once across all four requests.
        assertEquals(listOf("/a/live/s1.ts"), hosts.paths("127.0.0.2"))
    }

    @Test
    fun authTokensAndCustomClient() {
        // The three %s take, in order, the auth action, the token query and the signed URL.
        val auth = """"auth":{"enabled":true,"authenticate_probes":false,"auth_action_info":"%s",
            "signed_url_info":{"token":"%s","signed_url":"%s"}}"""
        val signed = hosts.url("127.0.0.3", "/signed/s1.ts")
        val plugin = startWithDecision(
            settings(
                "cdnPriority",
                cdn("cdnA", "127.0.0.2", extra = "," + auth.format("append_to_url", "t=1&u=2=", "")),
                extra = ""","noProbing":true"""
            )
        )
        // With append_to_url, the token goes into the query, and the trailing = of u=2= comes back
        // percent-encoded as %3D.
        assertEquals("127.0.0.2:/live/s1.ts?t=1&u=2%3D", plugin.get(segment("/live/s1.ts")).body!!.string())

        // sign_all_requests asks the API's signUrl for each request
        plugin.redecide(settings("cdnPriority", cdn("cdnA", "127.0.0.2", extra = "," + auth.format("sign_all_requests", "", signed))))
        val appCallsEnded = java.util.concurrent.atomic.AtomicInteger()
        // The custom client is set after redecide, so the signed request below runs through its
        // interceptor and listener.
        plugin.balancer.setCustomOkHttpClient(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("X-Custom", "yes").build())
        }.eventListener(object : okhttp3.EventListener() {
            override fun callEnd(call: okhttp3.Call) {
                appCallsEnded.incrementAndGet()
            }
        }).build())
        assertEquals("127.0.0.3:/signed/s1.ts", plugin.get(segment("/live/s1.ts")).body!!.string())
        // The first API request is the decision call.
        assertTrue(api!!.takeRequest().path!!.startsWith("/acc/decision"))
        // The remaining API requests are read with a one-second wait each until one is a signUrl
        // call. The sequence ends on the first null.
        assertTrue(generateSequence { api!!.takeRequest(1, java.util.concurrent.TimeUnit.SECONDS) }
            .any { it.path!!.startsWith("/acc/signUrl?resource=") })
        // The header added by the app's interceptor reached the CDN host that served the signed
        // URL.
        assertEquals("yes", hosts.requests.last().getHeader("X-Custom"))
        // The app's event listener hears the call beside the balancer's
        assertEquals(1, appCallsEnded.get())
    }
}
