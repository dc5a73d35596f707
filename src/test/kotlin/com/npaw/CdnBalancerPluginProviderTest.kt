/*
 * Tests the provider's singleton lifecycle. Initializing stores one plugin, destroy clears it and
 * stops new decisions, and null or repeated initializations are refused with logged errors.
 */
package com.npaw

import com.npaw.core.util.extensions.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CdnBalancerPluginProviderTest : BalancerTest() {

    @Test
    fun initializeGetAndDestroy() {
        // Kept in api so the shared teardown shuts this server down.
        val api = decisionApi(settings("none")).also { api = it }

        val plugin = initialize()
        assertSame(plugin, NpawBalancerProvider.getInstance())

        // The manifest goes through Balancer.intercept, which asks the decision API
        assertEquals("127.0.0.1:/live/main.m3u8", plugin.get(manifest()).body!!.string())
        // The decision request runs in the background, so the test polls the request count.
        assertTrue(eventually { api.requestCount == 1 })
        assertEquals("/acc/decision", api.takeRequest().requestUrl!!.encodedPath)

        CdnBalancerPluginProvider.destroy()
        assertNull(CdnBalancerPluginProvider.getInstance())
        // Idling the main looper inside the wait lets work posted there run before destroyed is
        // checked.
        assertTrue(eventually { org.robolectric.shadows.ShadowLooper.idleMainLooper(); plugin.destroyed })
        // Destroyed, the client passes requests through without a new decision
        plugin.get(manifest("other")).close()
        // Gives any stray decision request time to arrive before the count is checked.
        Thread.sleep(200)
        assertEquals(1, api.requestCount)

        // After destroy, a new initialize is accepted and builds a fresh plugin.
        assertNotSame(plugin, initialize())
    }

    @Test
    fun refusesNullArgumentsAndSecondInitialize() {
        // Each null argument is refused and logged, and no instance is created.
        CdnBalancerPluginProvider.initialize(null, app, logLevel = Log.Level.ERROR)
        CdnBalancerPluginProvider.initialize("acc", null as android.app.Application?)
        CdnBalancerPluginProvider.initialize("acc", null as android.app.Activity?)
        assertNull(CdnBalancerPluginProvider.getInstance())
        // Log lines are read from Robolectric's ShadowLog under the balancer's tag.
        val errors = ShadowLog.getLogsForTag("NPAW-Balancer").map { it.msg }
        assertTrue(errors.contains("Cannot initialize CdnBalancerPlugin with null account code."))
        assertTrue(errors.contains("Cannot initialize CdnBalancerPlugin with null application instance."))
        assertTrue(errors.contains("Cannot initialize CdnBalancerPlugin with null activity instance."))

        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        CdnBalancerPluginProvider.initialize("acc", activity)
        val first = CdnBalancerPluginProvider.getInstance()
        assertNotNull(first)
        // Initializing from an activity keeps that activity's application.
        assertSame(app, first!!.application)
        // A second initialize is ignored while the first plugin is alive.
        CdnBalancerPluginProvider.initialize(CdnBalancerPlugin.Builder(app, "other"))
        assertSame(first, CdnBalancerPluginProvider.getInstance())
        assertTrue(ShadowLog.getLogsForTag("NPAW-Balancer").any { it.msg.startsWith("CdnBalancerPlugin has already been initialized") })
    }
}
