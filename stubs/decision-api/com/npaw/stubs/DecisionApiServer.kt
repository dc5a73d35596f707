// Stand-in for the decision API, which cannot be reached from here: a small local server that
// answers "{account}[/{profile}]/decision" and ".../signUrl" with Settings JSON built from the
// CDN list it is started with. Point the balancer at it with the system property
// debug.npaw.balancerApi = url.
package com.npaw.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class DecisionApiServer(
    private val cdns: List<Cdn>,
    private val activeSwitching: String = "cdnPriority",
) : Closeable {

    /** One CDN of the answer: its name, provider code, host and path prefix. */
    data class Cdn(val name: String, val host: String, val path: String? = null, val provider: String = name)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL, ending in "/". */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val segments = exchange.requestURI.path.split("/").filter { it.isNotEmpty() }
            val known = segments.size in 2..3 && segments.last() in setOf("decision", "signUrl")
            val body = if (known) settings().toByteArray() else ByteArray(0)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (known) 200 else 404, if (known) body.size.toLong() else -1)
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun settings(): String = JSONObject()
        .put("activeSwitching", activeSwitching)
        .put("providers", JSONArray(cdns.map { cdn ->
            JSONObject().put("name", cdn.name).put("provider", cdn.provider).put("host", cdn.host).put("path", cdn.path)
        }))
        .toString()

    override fun close() = server.stop(0)
}
