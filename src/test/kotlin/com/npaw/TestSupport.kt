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

/** A decision API whose answer is [settings], pointed at by debug.npaw.balancerApi. */
fun decisionApi(settings: () -> String): MockWebServer = server { MockResponse().setBody(settings()) }
    .also { ShadowSystemProperties.override("debug.npaw.balancerApi", it.url("/").toString()) }

fun cdn(name: String, server: MockWebServer, provider: String = name, extra: String = "") =
    """{"provider":"$provider","name":"$name","host":"${server.hostName}:${server.port}"$extra}"""

fun settings(switching: String, vararg cdns: String, extra: String = "") =
    """{"activeSwitching":"$switching","providers":[${cdns.joinToString(",")}]$extra}"""

/** A CDN origin that serves [body] for every path, or [code] when given. */
fun origin(code: Int = 200, body: String = "segment-bytes") = server { MockResponse().setResponseCode(code).setBody(body) }

fun initialize(options: com.npaw.balancer.BalancerOptions? = null): CdnBalancerPlugin {
    CdnBalancerPluginProvider.initialize("acc", app, options, null, Log.Level.ERROR)
    return CdnBalancerPluginProvider.getInstance()!!
}

fun CdnBalancerPlugin.get(url: String) = balancer.client.newCall(Request.Builder().url(url).build()).execute()

/** Waits up to [timeoutMs] for [condition]. */
fun eventually(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}
