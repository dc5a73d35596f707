/*
 * Starts a root session with the default fast-data config and, on construction, fetches a real
 * config in the background. A fetched config with a non-empty token replaces the default and moves
 * the session from INIT to READY. A null config, a config without a token, or an exception leaves
 * the session in INIT.
 */
package com.npaw.core.sessions

import com.npaw.core.consumers.nqs.fastdata.FastDataService
import com.npaw.shared.core.sessions.Session
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CoreSession(
    private val fastDataService: FastDataService,
    private val retryInterval: Long = 1000L
) : Session(
    config = fastDataService.defaultFastDataConfig,
    rootSession = null
) {

    private val isRequestingConfig = AtomicBoolean(false)
    private var lastRequestTime: Long = 0

    init {
        init()
    }

    override fun init() {
        requestConfig()
    }

    private fun requestConfig() {
        val currentTime = System.currentTimeMillis()

        // The fetch runs only if the state is INIT, at least retryInterval ms have passed and no
        // fetch is in flight. For example, with 1000 ms, a call 400 ms after the last attempt
        // returns. The flag is set last, so a failed time check never leaves it set.
        if (getCurrentState() != State.INIT ||
            currentTime - lastRequestTime < retryInterval ||
            !isRequestingConfig.compareAndSet(false, true)
        ) return

        lastRequestTime = currentTime

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val config = fastDataService.requestConfig()
                if (config != null && !config.token.isNullOrEmpty()) {
                    this@CoreSession.config = config
                    if (getState() == State.INIT) {
                        updateState(State.READY)
                    }
                } else {
                    updateState(State.INIT)
                }
            } catch (e: Exception) {
                updateState(State.INIT)
            }
        }.invokeOnCompletion { isRequestingConfig.set(false) }
    }
}
