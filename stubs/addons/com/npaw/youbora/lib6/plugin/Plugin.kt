// Stand-in for the legacy analytics plugin, which is not served: only the members the balancer
// calls, and fireWillSend so a test or the example can play the plugin's part.
package com.npaw.youbora.lib6.plugin

import com.npaw.youbora.lib6.comm.Communication
import org.json.JSONObject

class Plugin {
    val options = Options()
    val comm = Communication()

    private val willSendListeners = mapOf(
        "/init" to mutableListOf<WillSendRequestListener>(),
        "/start" to mutableListOf(),
        "/stop" to mutableListOf()
    )

    fun addOnWillSendInitListener(listener: WillSendRequestListener) = add("/init", listener)
    fun addOnWillSendStartListener(listener: WillSendRequestListener) = add("/start", listener)
    fun addOnWillSendStopListener(listener: WillSendRequestListener) = add("/stop", listener)
    fun removeOnWillSendInitListener(listener: WillSendRequestListener) = remove("/init", listener)
    fun removeOnWillSendStartListener(listener: WillSendRequestListener) = remove("/start", listener)
    fun removeOnWillSendStopListener(listener: WillSendRequestListener) = remove("/stop", listener)

    private fun add(service: String, listener: WillSendRequestListener) {
        willSendListeners.getValue(service).add(listener)
    }

    private fun remove(service: String, listener: WillSendRequestListener) {
        willSendListeners.getValue(service).remove(listener)
    }

    /**
     * What the plugin does before it sends [service] ("/init", "/start" or "/stop"): each listener
     * of that service may change [params].
     */
    fun fireWillSend(service: String, params: MutableMap<String, String>) {
        willSendListeners[service]?.toList()?.forEach { it.willSendRequest(service, this, params) }
    }

    class Options {
        var contentCdn: String? = null
    }

    interface WillSendRequestListener {
        fun willSendRequest(serviceName: String?, plugin: Plugin?, params: MutableMap<String, String>?)
        fun willSendRequest(serviceName: String?, plugin: Plugin?, params: java.util.ArrayList<JSONObject>?)
    }
}
