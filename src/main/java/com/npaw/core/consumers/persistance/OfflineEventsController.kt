/*
 * Stores analytics events locally when they cannot be sent, and later replays them grouped by
 * view. store writes one event in the background and reports the outcome through its two
 * callbacks. sendOfflineEvents waits for the core session to become active, then sends each stored
 * view's events as one OfflineEvent and deletes them after a successful send. Creating the
 * controller also starts a cleanup of expired views.
 */
package com.npaw.core.consumers.persistance

import com.npaw.analytics.core.data.DataEventRepository
import com.npaw.core.CoreAnalytics
import com.npaw.core.consumers.nqs.NqsAnalyticsService
import com.npaw.core.data.DataEvent
import com.npaw.core.data.OfflineEvent
import com.npaw.core.sessions.VideoSession
import com.npaw.shared.extensions.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.count
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class OfflineEventsController(
    private val accountCode: String,
    private val coroutineScope: CoroutineScope,
    private val dataEventRepository: DataEventRepository,
    private val nqsService: NqsAnalyticsService,
    private val coreAnalytics: CoreAnalytics,
) {
    /**
     * Held for the whole of sendOfflineEvents, so overlapping replays cannot read and send the
     * same stored views twice; store does not take it.
     */
    private val mutex = Mutex()

    init {
        coroutineScope.launch {
            // Runs once per controller on the given scope; the log messages describe the 30 as
            // days.
            val deletedViews = dataEventRepository.deleteExpiredViews(30)
            when {
                deletedViews > 0 ->
                    Log.core.warn("Offline: Deleted $deletedViews expired views from database (older than 30 days)")
                else ->
                    Log.core.debug("Offline: Deleted $deletedViews expired views from database (older than 30 days)")
            }
        }
    }

    fun store(
        dataEvent: DataEvent,
        onSuccessCallback: () -> Unit,
        onFailCallback: () -> Unit,
    ) {
        // Events are grouped and replayed by viewId, so an event whose session is not a
        // VideoSession fails at once, without touching the database.
        val viewId = (dataEvent.session as? VideoSession)?.viewId
        if (viewId == null) {
            onFailCallback()
            Log.core.error("Offline: Failed to insert ${dataEvent.name} with ${dataEvent.data} into DB due to lack of viewId")
            return
        }

        // The callbacks run later, on the launched coroutine, after the insert finishes.
        coroutineScope.launch {
            when (dataEventRepository.insert(dataEvent)) {
                true -> {
                    Log.core.debug("Offline: Inserted ${dataEvent.name} into DB for view $viewId")
                    onSuccessCallback()
                }
                false -> {
                    Log.core.error("Offline: Failed to insert ${dataEvent.name} into DB for view $viewId")
                    onFailCallback()
                }
            }
        }
    }

    /**
     * Returns the number of views sent and deleted, or 0 if the session never became active.
     */
    suspend fun sendOfflineEvents(): Int {
        return mutex.withLock {
            // Wait for the session to become active, giving up after the timeout
            val sessionActive = withTimeoutOrNull(5_000) {
                // Polls every 100 ms, so there are about 50 checks before the 5000 ms timeout
                // yields null.
                while (!coreAnalytics.session.isActive()) {
                    delay(100)
                }
                return@withTimeoutOrNull true
            }

            if (sessionActive != true) {
                Log.core.error("Could not send offline events due to timeout. Session NQS was not ready.")
                return 0
            }

            // Views are handled one at a time. Rows are deleted only after a successful send, so
            // failed views stay stored for a later call. Each success emits one viewId, so the
            // count equals the number of successful views; for example, 3 stored views with 1
            // failure returns 2.
            dataEventRepository.getAllViewIds()
                .asFlow()
                .flatMapConcat { viewId ->
                    dataEventRepository.getAllDataEventByViewId(viewId, coreAnalytics.session)
                        .let { dataEvents -> OfflineEvent(accountCode, VideoSession(viewId, coreAnalytics.session), dataEvents) }
                        .let { offlineEvent -> nqsService.asyncSend(offlineEvent) }
                        .onSuccess { dataEventRepository.deleteAllByViewId(viewId) }
                        .onFailure { error -> Log.core.error("Could not send offline event for view $viewId - $error.") }
                        .let { result ->
                            when {
                                result.isSuccess -> flowOf(viewId)
                                else -> emptyFlow()
                            }
                        }
                }
                .count()
        }
    }
}
