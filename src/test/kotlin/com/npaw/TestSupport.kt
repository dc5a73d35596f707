/*
 * Shared Robolectric fixtures for balancer tests: mock servers for the decision API and for
 * several loopback CDN hosts, JSON builders for decision settings, plugin setup helpers and a
 * polling wait. In BalancerTest, each test instance gets its own Hosts server, and teardown
 * destroys the plugin before stopping the servers. startWithDecision returns only after the main
 * manifest's decision has finished, so a test can request segments right away.
 */
package com.npaw

import android.app.Application
import com.npaw.core.util.extensions.Log
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

val app: Application get() = RuntimeEnvironment.getApplication()

/** A local server that answers each request with what [answer] gives for its path. */
fun server(answer: (RecordedRequest) -> MockResponse): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start()
}

/** A decision API that gives what [answer] gives, pointed at by debug.npaw.balancerApi. */
fun decisionApiAnswering(answer: (RecordedRequest) -> MockResponse): MockWebServer = server(answer)
    .also { ShadowSystemProperties.override("debug.npaw.balancerApi", it.url("/").toString()) }

/** A decision API that answers [settings]. */
fun decisionApi(settings: String): MockWebServer = decisionApiAnswering { MockResponse().setBody(settings) }

/** A CDN of the decision, at [host]; [extra] adds JSON fields. */
fun cdn(name: String, host: String, provider: String = name, extra: String = "") =
    """{"provider":"$provider","name":"$name","host":"$host"$extra}"""

fun settings(switching: String, vararg cdns: String, extra: String = "") =
    """{"activeSwitching":"$switching","providers":[${cdns.joinToString(",")}]$extra}"""

/**
 * One local server on one port for several loopback hosts (127.0.0.1, 127.0.0.2, ...): each
 * request is answered by the handler of the host it was sent to, by default "host:path".
 */
class Hosts : java.io.Closeable {
    /**
     * Keyed by host without its port. A host with no handler answers with its own "host:path"
     * echo.
     */
    val handlers = java.util.concurrent.ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()

    /** How long each host takes to answer, on the Robolectric clock (10 ms unless set). */
    val delaysMs = java.util.concurrent.ConcurrentHashMap<String, Long>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val host = host(request)
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(delaysMs[host] ?: 10))
                return handlers[host]?.invoke(request) ?: MockResponse().setBody("$host:${request.path}")
            }
        }
        start(java.net.InetAddress.getByName("0.0.0.0"), 0)
    }

    fun host(request: RecordedRequest) = request.getHeader("Host")!!.substringBefore(':')

    fun url(host: String, path: String) = "http://$host:${server.port}$path"

    /** The paths requested from [host]. */
    fun paths(host: String) = requests.filter { host(it) == host }.map { it.path!! }

    override fun close() = server.shutdown()
}

fun initialize(
    options: com.npaw.balancer.BalancerOptions? = null,
    diagnosticOptions: BalancerDiagnosticOptions? = null,
): CdnBalancerPlugin {
    // Logs only errors. When initialization is refused, getInstance is null and the !! throws.
    CdnBalancerPluginProvider.initialize("acc", app, options, diagnosticOptions, Log.Level.ERROR)
    return CdnBalancerPluginProvider.getInstance()!!
}

/**
 * Runs synchronously through the balancer's own client, so the balancer sees the request. The
 * caller must read or close the response.
 */
fun CdnBalancerPlugin.get(url: String) = balancer.client.newCall(Request.Builder().url(url).build()).execute()

/** Waits up to [timeoutMs] for [condition]. */
fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    // Polls every 20 ms on wall-clock time, then checks once more after the deadline, so a
    // condition met right at the end still counts.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}

/**
 * Loopback hosts for origin (127.0.0.1) and CDNs, a decision API, and a plugin that is destroyed
 * after each test.
 */
abstract class BalancerTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server and handlers.
     */
    val hosts = Hosts()
    var api: MockWebServer? = null

    @org.junit.After
    fun tearDownBalancer() {
        // Destroying first leaves no plugin behind. Otherwise the next test's initialize would be
        // ignored.
        CdnBalancerPluginProvider.destroy()
        hosts.close()
        api?.shutdown()
    }

    fun manifest(name: String = "main") = hosts.url("127.0.0.1", "/live/$name.m3u8")

    fun segment(path: String) = hosts.url("127.0.0.1", path)

    /** Initializes with [options], answers [settings] to the decision of the main manifest. */
    fun startWithDecision(
        settings: String,
        options: com.npaw.balancer.BalancerOptions = com.npaw.balancer.BalancerOptions(),
        diagnosticOptions: BalancerDiagnosticOptions? = null,
    ): CdnBalancerPlugin {
        api = decisionApi(settings)
        options.domainWhitelist = options.domainWhitelist.orEmpty() + "127.0.0.1"
        return initialize(options, diagnosticOptions).apply {
            get(manifest()).close()
            // check throws IllegalStateException if the decision has not finished within five
            // seconds.
            check(eventually { core.getCommonVariable("balancer", "decisionFinished") == true })
        }
    }

    /**
     * Plays the legacy plugin's part: attaches one to [this] and hands it a request with session
     * root "root1", view code "root1_42" and the analytics host 127.0.0.1:[port].
     */
    fun CdnBalancerPlugin.attachLegacySession(port: Int) {
        val legacy = com.npaw.youbora.lib6.plugin.Plugin().also { legacyPlugin = it }
        legacy.fireWillSend("/start", mutableMapOf())
        legacy.comm.sendRequest(com.npaw.youbora.lib6.comm.Request(
            "http://127.0.0.1:$port", "/start", mutableMapOf("sessionRoot" to "root1", "code" to "root1_42")))
    }

    /** Answers [settings] from now on, and waits for the decision on a new manifest. */
    fun CdnBalancerPlugin.redecide(settings: String) {
        // Compared by identity below, so a new settings object counts as a new decision even when
        // its content is equal.
        val before = balancer.currentSettings
        api!!.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(settings)
        }
        get(manifest("next${System.nanoTime()}")).close()
        // The nanoTime suffix gives a different manifest name on every call. The wait ends once
        // currentSettings has been replaced.
        check(eventually { balancer.currentSettings !== before })
    }
}
