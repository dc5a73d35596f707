/*
 * Gates mass unbans with one shared timestamp. All three methods lock the same object, so a check
 * and an update from different threads never interleave.
 */
package com.npaw.balancer.utils.extensions

import android.os.SystemClock

/**
 * Thread-safe state of the mass unban: after one, another is allowed only once the cooldown has
 * passed or a successful probe has reset it.
 */
internal object UnbanStateManager {

    private const val COOLDOWN_MILLISECONDS = 10_000L

    private var lastUnbanTimeMilliseconds: Long? = null

    /**
     * Example: an unban at 5,000 ms blocks further unbans until 15,000 ms. A null time means no
     * unban has happened yet, so the check allows one.
     */
    @Synchronized
    fun canUnban(): Boolean = lastUnbanTimeMilliseconds
        ?.let { SystemClock.elapsedRealtime() - it >= COOLDOWN_MILLISECONDS }
        ?: true

    @Synchronized
    fun markUnbanPerformed() {
        lastUnbanTimeMilliseconds = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun reset() {
        lastUnbanTimeMilliseconds = null
    }
}
