package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Logger

internal object Log {

    private val balancerLogger = Logger("NPAW-Balancer")

    @JvmStatic
    fun getBalancer(): Logger {
        return com.npaw.shared.extensions.Log.balancer
    }

    /**
     * The same logger as [balancer], for callers that write Log.getBalancer() on the shared Log.
     */
    @JvmName("getBalancerLogger")
    fun com.npaw.shared.extensions.Log.getBalancer(): Logger = balancer

    /**
     * Every call returns the same single balancerLogger instance.
     */
    val com.npaw.shared.extensions.Log.balancer: Logger
        get() = balancerLogger
}
