/*
 * Times an interval on the elapsedRealtime clock, which wall-clock changes do not affect.
 */
package com.npaw.core.util

import android.os.SystemClock

/**
 * Measures the time between [start] and [stop], or up to now while it runs.
 */
class Chrono {
    private var startTime: Long? = null
    private var stopTime: Long? = null

    /**
     * Milliseconds since [start] (up to [stop] once stopped), or 0 when never started.
     */
    val deltaTime: Long
        get() {
            val start = startTime ?: return 0
            return (stopTime ?: SystemClock.elapsedRealtime()) - start
        }

    /**
     * Restarting clears the stop time, so deltaTime counts again from the new start.
     */
    fun start() {
        startTime = SystemClock.elapsedRealtime()
        stopTime = null
    }

    /**
     * Example: start at 1,000 ms and stop at 1,250 ms returns 250. Calling stop without a prior
     * start returns 0.
     */
    fun stop(): Long {
        stopTime = SystemClock.elapsedRealtime()
        return deltaTime
    }
}
