/*
 * Creates a child session for one view that inherits the root's config and whose value is the root
 * joined to the view id. Each sent request updates an expiration manager. State, expiry and
 * activity queries first rerun its check, using the timeout from the current config.
 */
package com.npaw.core.sessions

import com.npaw.shared.core.sessions.Session

open class VideoSession(
    val viewId: Long,
    rootSession: Session
) : Session(
    config = rootSession.config,
    rootSession = rootSession
) {

    // Still null while the superclass constructor runs, so every use is null-safe.
    private val expirationManager: ExpirationManager? = ExpirationManager(
        session = this,
        timeoutMs = getSessionTimeoutMs(),
        maxDurationMs = DEFAULT_MAX_DURATION_SESSION_MS
    )

    private fun getSessionTimeoutMs(): Long {
        val time = config.sessionTime.toLong()
        // The value is treated as seconds: 30 gives 30000 ms, while 0 or less uses the two-minute
        // default.
        return if (time <= 0) DEFAULT_SESSION_TIMEOUT_MS else (time * 1000)
    }

    override fun onRequestSent() {
        super.onRequestSent()
        expirationManager?.onRequestSent()
    }

    override fun getValue(): String {
        return "${getRoot()}_$viewId"
    }

    override fun getState(): State {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return getCurrentState()
    }

    override fun isExpired(): Boolean {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return super.isExpired()
    }

    override fun isActive(): Boolean {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return super.isActive()
    }

    companion object {
        private const val DEFAULT_SESSION_TIMEOUT_MS = 2 * 60 * 1000L
        private const val DEFAULT_MAX_DURATION_SESSION_MS = 24 * 60 * 60 * 1000L
    }
}
