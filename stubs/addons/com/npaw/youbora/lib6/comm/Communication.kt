// Stand-in for the legacy analytics plugin, which is not served: its request queue, reduced to
// the transforms that see each request.
package com.npaw.youbora.lib6.comm

import com.npaw.youbora.lib6.comm.transform.Transform

class Communication {
    private val transforms = mutableListOf<Transform>()

    fun addTransform(transform: Transform) {
        transforms.add(transform)
    }

    fun removeTransform(transform: Transform) {
        transforms.remove(transform)
    }

    /**
     * What the plugin does when it sends [request]: each transform that is done parses it.
     */
    fun sendRequest(request: Request) {
        transforms.filter { it.isDone }.forEach { it.parse(request) }
    }
}
