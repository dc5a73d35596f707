// Stand-in for the legacy analytics plugin, which is not served: one request to its host.
package com.npaw.youbora.lib6.comm

class Request(
    val host: String?,
    val service: String?,
    val params: MutableMap<String, String> = mutableMapOf()
)
