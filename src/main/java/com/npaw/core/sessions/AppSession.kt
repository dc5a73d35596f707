/*
 * Tracks an app-level session on top of a root CoreSession and hands expiry to an
 * ExpirationManager, which is told of each sent request and checks expiration before every state,
 * active or expired query.
 */
package com.npaw.core.sessions

import com.npaw.shared.core.sessions.Session

internal class AppSession(rootSession: CoreSession) : Session(rootSession.config, rootSession) {

    companion object {
        /**
         * Default session timeout in milliseconds: 2 minutes.
         */
        private const val DEFAULT_SESSION_TIMEOUT_MS = 120000L

        /**
         * Default maximum session duration in milliseconds: 48 hours.
         */
        private const val DEFAULT_MAX_DURATION_SESSION_MS = 48L * 60L * 60L * 1000L
    }

    private val expirationManager: ExpirationManager? = ExpirationManager(
        this,
        getSessionTimeoutMs(),
        DEFAULT_MAX_DURATION_SESSION_MS
    )

    /**
     * Reads config on each call, so a changed sessionTime applies at the next check; for example,
     * sessionTime 30 gives 30000 ms, while 0 or less falls back to 120000 ms.
     */
    private fun getSessionTimeoutMs() =
        if (config.sessionTime > 0) config.sessionTime * 1000L else DEFAULT_SESSION_TIMEOUT_MS

    override fun onRequestSent() {
        expirationManager?.onRequestSent()
    }

    override fun getState(): State {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return getCurrentState()
    }

    override fun isActive(): Boolean {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return super.isActive()
    }

    override fun isExpired(): Boolean {
        expirationManager?.checkExpiration(getSessionTimeoutMs())
        return super.isExpired()
    }
}
