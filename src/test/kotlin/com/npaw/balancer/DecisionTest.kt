/*
 * Checks when and how the balancer asks the decision API. A manifest request triggers a call that
 * carries the profile, bucket, token and manifest URL, and repeat manifests are throttled per URL.
 * updateTime schedules refreshes, and forceDecisionCall makes a call before any manifest.
 * signManifestUsingApi makes the manifest wait for the decision, a 204 gives default settings, and
 * API errors leave requests on the origin. Each test assigns api to a mock decision server before
 * initialize. tearDown destroys the provider's plugin and shuts down both servers.
 */
package com.npaw.balancer

import com.npaw.CdnBalancerPlugin
import com.npaw.CdnBalancerPluginProvider
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.cdn
import com.npaw.decisionApi
import com.npaw.decisionApiAnswering
import com.npaw.eventually
import com.npaw.get
import com.npaw.initialize
import com.npaw.Hosts
import com.npaw.settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecisionTest {
    /**
     * The origin answers every request with a bare HLS header, which is enough to stand in for a
     * manifest.
     */
    private val hosts = Hosts().apply { handlers["127.0.0.1"] = { MockResponse().setBody("#EXTM3U") } }
    private lateinit var api: MockWebServer

    @After
    fun tearDown() {
        // The plugin is destroyed before the servers it calls are shut down.
        CdnBalancerPluginProvider.destroy()
        hosts.close()
        api.shutdown()
    }

    private fun CdnBalancerPlugin.variable(name: String) = core.getCommonVariable("balancer", name)

    private fun manifest(name: String = "main") = hosts.url("127.0.0.1", "/live/$name.m3u8")

    @Test
    fun manifestRequestMakesDecision() {
        api = decisionApi(settings("qualityPriority", cdn("cdnA", "127.0.0.2"), extra = ""","UUID":"uuid-1""""))
        val plugin = initialize(BalancerOptions().apply {
            profileName = "prof"
            bucketName = "bucket"
            jwtToken = "tok"
        })

        // The origin serves the manifest at once. The decision completes in the background, hence
        // the eventually below.
        assertEquals("#EXTM3U", plugin.get(manifest()).body!!.string())

        assertTrue(eventually { plugin.variable("decisionFinished") == true })
        val call = api.takeRequest()
        assertEquals("/acc/prof/decision", call.requestUrl!!.encodedPath)
        // The manifest URL is sent as resource, and bucketName is sent as originCode.
        assertEquals(manifest(), call.requestUrl!!.queryParameter("resource"))
        assertEquals("bucket", call.requestUrl!!.queryParameter("originCode"))
        assertEquals("false", call.requestUrl!!.queryParameter("live"))
        assertEquals("7.3.9-balancer", call.requestUrl!!.queryParameter("v"))
        assertEquals("Bearer tok", call.getHeader("Authorization"))
        assertTrue(call.getHeader("User-Agent")!!.startsWith("okhttp/4.11.0 (Linux; U; Android"))

        // qualityPriority in the settings maps to QUALITY_PRIORITY, and activeSwitching is then
        // published as true.
        assertEquals(SwitchingMethod.QUALITY_PRIORITY, plugin.balancer.currentSettings.activeSwitching)
        assertEquals("uuid-1", plugin.balancer.stats.cdnStats.responseUUID)
        assertEquals(true, plugin.variable("activeSwitching"))
        assertEquals("prof", plugin.variable("profileName"))
        assertEquals("bucket", plugin.variable("bucketName"))
    }

    @Test
    fun sameManifestIsThrottledPerUrl() {
        api = decisionApi(settings("none"))
        val plugin = initialize()
        // Four manifests are requested, three of them the same URL, with a 300 ms pause after
        // each.
        listOf("a", "a", "b", "a").forEach {
            plugin.get(manifest(it)).close()
            Thread.sleep(300)
        }
        // The second "a" falls in the wait time of the same manifest, the last one in the
        // per-manifest reload interval of its earlier decision
        assertEquals(2, api.requestCount)
    }

    @Test
    fun updateTimeRefreshesAndForcedCallStartsWithRoot() {
        val resources = java.util.concurrent.CopyOnWriteArrayList<String>()
        api = decisionApiAnswering {
            resources += it.requestUrl!!.queryParameter("resource")
            MockResponse().setBody(settings("none", extra = ""","decisionReloadIntervalPerManifestMilliseconds":0"""))
        }
        val plugin = initialize(BalancerOptions().apply {
            updateTime = 1
            forceDecisionCall = true
        })
        assertTrue(eventually { resources.isNotEmpty() })
        // forceDecisionCall makes a call before any manifest is requested, with "/" as its
        // resource.
        assertEquals("/", resources.first())

        plugin.get(manifest()).close()
        // updateTime 1 with a per-manifest reload interval of 0 makes the same manifest be asked
        // for again within four seconds.
        assertTrue(eventually(4000) { resources.count { it == manifest() } >= 2 })
    }

    @Test
    fun signedManifestWaitsForDecision() {
        var failing = false
        api = decisionApiAnswering {
            if (failing) MockResponse().setResponseCode(500) else MockResponse().setBody(settings("cdnPriority", cdn("cdnA", "127.0.0.2")))
        }
        val plugin = initialize(BalancerOptions().apply { signManifestUsingApi = true })
        // With signManifestUsingApi, get returns only after the decision, so the switching method
        // is already set and no eventually is needed.
        plugin.get(manifest()).close()
        assertEquals(SwitchingMethod.CDN_PRIORITY, plugin.balancer.currentSettings.activeSwitching)

        // A failed decision finishes too, and counts as an error
        failing = true
        plugin.get(manifest("other")).close()
        // This is still read right after get: the manifest waited for the failed decision, which
        // sets decisionFinished and adds one to apiCallErrors.
        assertEquals(true, plugin.variable("decisionFinished"))
        assertEquals(1, plugin.balancer.stats.apiStats.apiCallErrors)
    }

    @Test
    fun noContentGivesDefaultsAndFailingApiLeavesRequestsOnOrigin() {
        api = decisionApiAnswering {
            // Only the manifest named empty gets a 204; every other resource gets a 500.
            if (it.requestUrl!!.queryParameter("resource") == manifest("empty")) MockResponse().setResponseCode(204)
            else MockResponse().setResponseCode(500)
        }
        val plugin = initialize()
        plugin.get(manifest("empty")).close()
        assertTrue(eventually { plugin.balancer.stats.apiStats.apiCallResponses == 1 })
        // A 204 counts as a response and leaves the switching method at NONE.
        assertEquals(SwitchingMethod.NONE, plugin.balancer.currentSettings.activeSwitching)

        // The failing API does not hold back the manifest, which the origin still serves.
        assertEquals("#EXTM3U", plugin.get(manifest()).body!!.string())
        assertTrue(eventually { plugin.balancer.stats.apiStats.apiCallErrors == 1 })
        assertEquals(true, plugin.variable("decisionFinished"))
    }
}
