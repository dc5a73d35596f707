/*
 * Records when a session's first and latest requests were sent. The session is marked EXPIRED once
 * the gap since the latest request exceeds the timeout, or the time since the first request
 * exceeds the maximum duration. The check runs only when called, nothing expires before the first
 * request, and the expired flag is never cleared.
 */
package com.npaw.core.sessions

import com.npaw.shared.core.sessions.Session

class ExpirationManager(
    private val session: Session,
    private var timeoutMs: Long,
    private var maxDurationMs: Long
) {
    private var lastRequestTime: Long? = null
    private var firstRequestTime: Long? = null
    private var isExpired: Boolean = false

    fun onRequestSent() {
        val now = System.currentTimeMillis()
        if (firstRequestTime == null) firstRequestTime = now
        synchronized(this) {
            lastRequestTime = now
        }
    }

    fun isExpired(): Boolean {
        checkExpiration()
        return isExpired
    }

    fun checkExpiration(currentExpirationTimeoutMs: Long? = null) {
        synchronized(this) {
            // A timeout that differs from the stored one replaces it, so config changes apply from
            // this check onward.
            val newTimeoutMs = currentExpirationTimeoutMs?.takeIf { it != timeoutMs }
            if (newTimeoutMs != null) timeoutMs = newTimeoutMs

            val now = System.currentTimeMillis()

            val timeSinceLastRequest = lastRequestTime?.let { now - it }
            val timeSinceFirstRequest = firstRequestTime?.let { now - it }

            val hasTimedOut = timeSinceLastRequest?.let { it > timeoutMs } ?: false
            val exceedsMaxDuration = timeSinceFirstRequest?.let { it > maxDurationMs } ?: false

            if (hasTimedOut || exceedsMaxDuration) {
                isExpired = true
                session.updateState(Session.State.EXPIRED)
            }
        }
    }
}
