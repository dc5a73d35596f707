// Stand-in for the legacy analytics plugin, which is not served: a step that sees each request.
package com.npaw.youbora.lib6.comm.transform

import com.npaw.youbora.lib6.comm.Request

abstract class Transform {
    var isDone = false
        private set

    fun done() {
        isDone = true
    }

    abstract fun parse(request: Request?)
}
