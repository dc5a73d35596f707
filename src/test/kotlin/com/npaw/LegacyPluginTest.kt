/*
 * Tests the bridge to the legacy analytics plugin. Its requests feed the core's view code and NQS
 * host, "/stop" clears them, and "/start" params get the active switching CDN mark.
 */
package com.npaw

import com.npaw.youbora.lib6.comm.Request
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyPluginTest : BalancerTest() {
    /**
     * The tests feed this plugin requests by hand through fireWillSend and comm.sendRequest.
     */
    private val legacy = Plugin()

    private fun CdnBalancerPlugin.viewCode() = core.getCommonVariable("videoAnalytics", "viewCode")

    @Test
    fun initTransformAndStop() {
        val plugin = initialize()
        plugin.legacyPlugin = legacy

        legacy.fireWillSend("/init", mutableMapOf())
        // The view code is whatever follows "<sessionRoot>_", so "root1_42" gives "42". The host
        // keeps its port.
        legacy.comm.sendRequest(Request("https://nqs.test:8443", "/init", mutableMapOf("sessionRoot" to "root1", "code" to "root1_42")))

        assertEquals("42", plugin.viewCode())
        // The session root reaches the core's session asynchronously, so the test polls for it.
        assertTrue(eventually { plugin.core.session.getValue() == "root1" })
        assertEquals("nqs.test:8443", plugin.core.session.config.host)

        legacy.fireWillSend("/stop", mutableMapOf())
        assertNull(plugin.viewCode())
        // Stopping empties the NQS host instead of keeping the old one.
        assertEquals("", plugin.core.session.config.host)
        // The transform is gone: later requests reach the balancer no more
        legacy.comm.sendRequest(Request("https://nqs.test", "/start", mutableMapOf("sessionRoot" to "root2", "code" to "root2_1")))
        assertNull(plugin.viewCode())
    }

    @Test
    fun activeSwitchingMarkAndCodePrefix() {
        // This decision turns on qualityPriority switching, so outgoing "/start" params carry the
        // ACTVSWIT mark in both cdn and contentCdn.
        val plugin = startWithDecision(settings("qualityPriority", cdn("cdnA", "127.0.0.2"), extra = ""","probeOnlyOnBanned":true"""))
        plugin.legacyPlugin = legacy
        val params = mutableMapOf("cdn" to "CDN1")
        legacy.fireWillSend("/start", params)
        assertEquals("ACTVSWIT", params["cdn"])
        assertEquals("ACTVSWIT", legacy.options.contentCdn)

        // A code that does not start with "<sessionRoot>_" is no view code
        legacy.comm.sendRequest(Request("https://nqs.test", "/start", mutableMapOf("sessionRoot" to "root1", "code" to "root1_7")))
        assertEquals("7", plugin.viewCode())
        // "other_8" lacks the "root1_" prefix, so the view code becomes null.
        legacy.comm.sendRequest(Request("https://nqs.test", "/ping", mutableMapOf("code" to "other_8")))
        assertNull(plugin.viewCode())

        // Another plugin takes the listeners: the old one's requests change nothing
        plugin.legacyPlugin = Plugin()
        // Turning activeSwitching off through the common variable makes the new plugin strip the
        // mark.
        plugin.core.registerCommonVariable("balancer", "activeSwitching", false)
        val oldParams = mutableMapOf("cdn" to "ACTVSWIT")
        legacy.fireWillSend("/start", oldParams)
        assertEquals("ACTVSWIT", oldParams["cdn"])

        // Without active switching an ACTVSWIT mark is removed
        val newPlugin = plugin.legacyPlugin!!
        newPlugin.options.contentCdn = "ACTVSWIT"
        newPlugin.fireWillSend("/start", oldParams)
        assertNull(oldParams["cdn"])
        assertNull(newPlugin.options.contentCdn)
    }
}
