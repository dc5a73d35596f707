/*
 * Checks the core analytics layer the balancer builds on. It covers offline events stored per view
 * and later sent as one batch, and what each event consumer does, including failure callbacks. It
 * also covers periodic pushes and their interval, the held stop that destroy fails, and session
 * state listeners. Common variables, activity lifecycle tracking and a device id kept across cores
 * are tested too. startCore sets useHttp and takes core from a fresh plugin before each test.
 * activeSession attaches a legacy session aimed at nqs and polls until the session is active, so
 * tests call it before expecting anything at nqs.
 */
package com.npaw.core

import android.app.Activity
import com.npaw.BalancerTest
import com.npaw.CdnBalancerPluginProvider
import com.npaw.core.listeners.background.BackgroundDetectionListener
import com.npaw.core.sessions.VideoSession
import com.npaw.eventually
import com.npaw.initialize
import com.npaw.server
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.sessions.Session
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class CoreAnalyticsTest : BalancerTest() {
    /** Takes every request, but drops the connection on a stop. */
    private val nqs = server {
        // DISCONNECT_AFTER_REQUEST reads the request and then closes without answering, so every
        // stop fails on the client side.
        MockResponse().apply { if (it.path!!.startsWith("/stop")) socketPolicy = SocketPolicy.DISCONNECT_AFTER_REQUEST }
    }
    private lateinit var core: CoreAnalytics

    @Before
    fun startCore() {
        ShadowSystemProperties.override("debug.npaw.useHttp", "true")
        core = initialize().core
    }

    @After
    fun stopNqs() = nqs.shutdown()

    /** A session with a token and the local analytics host, as the legacy plugin gives it. */
    private fun activeSession() {
        CdnBalancerPluginProvider.getInstance()!!.attachLegacySession(nqs.port)
        // init is repeated, with a pause each time, until the session reports active.
        check(eventually { core.session.init(); Thread.sleep(200); core.session.isActive() })
    }

    @Test
    fun offlineEventsAreStoredThenSentByView() {
        // The latch counts two, one per stored event.
        val stored = java.util.concurrent.CountDownLatch(2)
        val view = VideoSession(7, core.session)
        // OFFLINE with a VideoSession stores the event under that view instead of sending it.
        core.pushData(EventConsumer.OFFLINE, "start", HttpMethod.POST, mapOf("a" to 1), view, { stored.countDown() })
        core.pushData(EventConsumer.OFFLINE, "stop", HttpMethod.POST, mapOf("b" to 2), view, { stored.countDown() })
        assertTrue(stored.await(5, TimeUnit.SECONDS))
        activeSession()

        // Both events belong to view 7, so one batch goes out and the future yields 1.
        assertEquals(1, core.sendAllOfflineEvents().get(10, TimeUnit.SECONDS))
        val sent = nqs.takeRequest()
        // accountCode is the plugin's account code, acc.
        assertEquals("/offlineEvents?accountCode=acc", sent.path)
        val events = JSONArray(sent.body.readUtf8())
        val byName = (0 until events.length()).map { events.getJSONObject(it) }.associateBy { it.getString("request") }
        assertEquals(setOf("start", "stop"), byName.keys)
        // Values are sent as strings, so 1 becomes "1".
        assertEquals("1", byName.getValue("start").getString("a"))

        // The view and its events are gone once sent
        assertEquals(0, core.sendAllOfflineEvents().get(10, TimeUnit.SECONDS))
        // sendNoOfflineEvents also completes with 0.
        assertEquals(0, core.sendNoOfflineEvents().get())
    }

    @Test
    fun consumersNullArgumentsAndPeriodicPush() {
        val results = mutableListOf<String>()
        // BLACK_HOLE runs the success callback with nothing sent.
        core.pushData(EventConsumer.BLACK_HOLE, "start", HttpMethod.POST, mapOf("a" to 1), core.session, { results += "dropped" }, { results += "failed" })
        // A null service runs the failure callback.
        core.pushData(EventConsumer.NQS, null, HttpMethod.POST, mapOf("a" to 1), core.session, { results += "sent" }, { results += "null service" })
        // OFFLINE with the plain session rather than a view runs the failure callback.
        core.pushData(EventConsumer.OFFLINE, "start", HttpMethod.POST, mapOf("a" to 1), core.session, { results += "stored" }, { results += "no view" })
        // All three callbacks have already run when pushData returns, in call order.
        assertEquals(listOf("dropped", "null service", "no view"), results)

        activeSession()
        core.pushPeriodicDataFromCallback("beat", EventConsumer.NQS, "beat", 100, HttpMethod.GET, { mapOf("n" to "1") }, core.session)
        // The same key is registered twice and only one beat goes out, carrying the second
        // callback's n=2.
        core.pushPeriodicDataFromCallback("beat", EventConsumer.NQS, "beat", 100, HttpMethod.GET, { mapOf("n" to "2") }, core.session)
        // The interval is raised to one second
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        assertNull(nqs.takeRequest(300, TimeUnit.MILLISECONDS))
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        assertEquals("/beat?n=2", nqs.takeRequest(5, TimeUnit.SECONDS)!!.path)

        core.unregisterPeriodicPush("beat")
        // Once the push is unregistered, two more seconds of clock bring no beat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        assertNull(nqs.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun destroyFailsTheStopThatWaitsForRetry() {
        activeSession()
        val failed = java.util.concurrent.CountDownLatch(1)
        // Only the failure callback matters, since nqs drops every stop.
        core.pushData(EventConsumer.NQS, "stop", HttpMethod.POST, mapOf("a" to 1), core.session, {}, { failed.countDown() })
        // The stop fails, is retried and fails again, and waits in the buffer
        check(eventually { nqs.requestCount >= 2 })
        Thread.sleep(300)

        // destroy must run the failure callback of the stop that is still held for retry.
        core.destroy()
        assertTrue(failed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun listenerCanRemoveItselfWhenNotified() {
        val view = VideoSession(7, core.session)
        val heard = mutableListOf<String>()
        // An object rather than a lambda, so that invoke can pass this to removeStateListener.
        val once = object : (Session.State, Session.State) -> Unit {
            override fun invoke(old: Session.State, new: Session.State) {
                heard += "once"
                view.removeStateListener(this)
            }
        }
        // once is added first, so it is notified first.
        view.addStateListener(once)
        view.addStateListener { _, _ -> heard += "every" }
        view.updateState(Session.State.READY)
        view.updateState(Session.State.WILL_STOP)
        // Removing itself during a notification skips none of the other listeners, and once does
        // not hear the second change.
        assertEquals(listOf("once", "every", "every"), heard)
    }

    @Test
    fun commonVariablesBackgroundAndDeviceId() {
        core.registerCommonVariable("product", "name", 5)
        assertEquals(5, core.getCommonVariable("product", "name"))
        core.unregisterCommonVariable("product", "name")
        // After the variable is unregistered, the getter returns null.
        assertNull(core.getCommonVariable("product", "name"))

        val heard = mutableListOf<String>()
        core.addBackgroundDetectionListener(object : BackgroundDetectionListener {
            override fun onEnterForeground() { heard += "foreground" }
            override fun onEnterBackground() { heard += "background" }
            override fun onActivityStarted(activity: Activity) { heard += "started" }
        })
        // setup drives the activity through to resumed, so onActivityStarted fires and the core
        // keeps the activity as current.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(activity.get(), core.getCurrentActivity())
        // Stopping sends the app to the background. The next start reports the activity first,
        // then the return to the foreground.
        activity.pause().stop()
        activity.start()
        assertEquals(listOf("started", "background", "started", "foreground"), heard)

        // The device UUID is kept for a new core on the same app
        val deviceId = core.coreParams.getDeviceId()
        CdnBalancerPluginProvider.destroy()
        // A new core on the same app reads the same id.
        assertEquals(deviceId, initialize().core.coreParams.getDeviceId())
        // 36 characters is the length of a UUID in its text form.
        assertEquals(36, deviceId!!.length)
    }
}
