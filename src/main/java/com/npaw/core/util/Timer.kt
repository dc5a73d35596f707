/*
 * Runs a repeating tick on its own HandlerThread. start() marks the timer running and posts
 * tickRunnable after intervalMS. Each tick reads chrono.deltaTime, passes it to every registered
 * listener, then posts itself again while isRunning stays true. destroy() stops the timer, drops
 * the listeners and quits the thread.
 */
package com.npaw.core.util

import android.os.Handler
import android.os.HandlerThread
import com.npaw.shared.extensions.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

open class Timer(
    callback: TimerEventListener? = null,
    private var intervalMS: Long
) {

    /**
     * Listeners may be added or removed from any thread, even during a tick, because iteration
     * works on a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<TimerEventListener>()
    var chrono = Chrono()
    /**
     * The thread starts at construction, so every Timer holds a live thread until destroy() is
     * called.
     */
    private val handlerThread = HandlerThread(THREAD_NAME).apply {
        start()
    }
    private val handler = Handler(handlerThread.looper)

    var isRunning: Boolean = false
        private set

    private val id = Random.nextLong()

    private val tickRunnable = Runnable {
        val deltaTime: Long = chrono.deltaTime
        callbacks.forEach { listener ->
            listener.onTimerEvent(deltaTime)
        }
        // A listener that calls stop() during the tick prevents this re-post.
        setNextTick()
    }

    init {
        if (callback != null) {
            addTimerCallback(callback)
        }
    }

    /**
     * Uses a 5000 ms interval.
     */
    constructor(callback: TimerEventListener) : this(callback, DEFAULT_INTERVAL_MS)

    private fun setNextTick() {
        // This check keeps a tick that was already executing when stop() ran from scheduling
        // another one.
        if (isRunning) {
            chrono.start()
            handler.postDelayed(tickRunnable, intervalMS)
        }
    }

    fun getPeriodMS(): Long = intervalMS

    open fun start() {
        // Repeated start() calls do nothing; without this guard a second post would double the
        // tick rate.
        if (!isRunning) {
            isRunning = true
            setNextTick()
            Log.core.info("Timer[$id] started: every $intervalMS ms")
        }
    }

    open fun stop() {
        if (isRunning) {
            isRunning = false
            handler.removeCallbacks(tickRunnable)
        }
    }

    fun destroy() {
        Log.core.debug("Timer[$id] destroy()")
        stop()
        callbacks.clear()
        handlerThread.quit()
    }

    fun addTimerCallback(listener: TimerEventListener) {
        callbacks.add(listener)
    }

    fun removeTimerCallback(listener: TimerEventListener) {
        callbacks.remove(listener)
    }

    fun setInterval(interval: Long) {
        // Only later posts use the new value; a tick already queued keeps its old delay.
        intervalMS = interval
    }

    companion object {
        private const val DEFAULT_INTERVAL_MS: Long = 5000
        private const val THREAD_NAME = "TimerThread"
    }

    fun interface TimerEventListener {

        fun onTimerEvent(delta: Long)
    }
}
