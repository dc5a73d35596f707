/*
 * Routes analytics events to one of three consumers (NQS sending, offline storage, or discard),
 * runs keyed periodic pushes on timers, and keeps per-product common variables. Construction
 * registers an activity lifecycle callback, creates the first session and wires the offline
 * controller with this instance. pushData turns the caller's map into a String-to-String DataEvent
 * and hands it to handleData. Periodic pushes go through PushDataTimer, whose ticks rebuild the
 * data from registered callbacks. The timer map and the variable map are each guarded by
 * synchronizing on the map itself, and destroy tears everything down so that later ticks return
 * early.
 */
package com.npaw.core

import android.app.Activity
import android.app.Application
import android.os.Build
import com.npaw.core.consumers.nqs.NqsAnalyticsService
import com.npaw.core.consumers.nqs.fastdata.FastDataService
import com.npaw.core.consumers.persistance.CoreSharedPreferences
import com.npaw.core.consumers.persistance.OfflineEventsController
import com.npaw.core.consumers.persistance.db.DataEventDatabaseRepository
import com.npaw.core.consumers.persistance.db.DatabaseHelper
import com.npaw.core.data.DataEvent
import com.npaw.core.listeners.background.BackgroundDetectionLifecycleCallback
import com.npaw.core.listeners.background.BackgroundDetectionListener
import com.npaw.core.options.CoreOptions
import com.npaw.core.params.CoreParams
import com.npaw.core.sessions.CoreSession
import com.npaw.core.util.Timer
import com.npaw.core.util.extensions.CoroutineFuture
import com.npaw.core.util.extensions.putAllIfAbsent
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.future
import okhttp3.OkHttpClient

class CoreAnalytics internal constructor(
    override val accountCode: String,
    userAgent: String,
    httpClient: OkHttpClient,
    coreOptions: CoreOptions,
    val application: Application,
    private val fastDataService: FastDataService,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : NpawCore {

    private val backgroundDetectionListener: BackgroundDetectionLifecycleCallback =
        BackgroundDetectionLifecycleCallback()
    /**
     * Uncaught exceptions from coroutines in this scope are logged as warnings rather than
     * propagated.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(defaultDispatcher + CoroutineExceptionHandler { _, throwable ->
            Log.core.warn("Uncaught coroutine exception: ${throwable.message}")
        })

    private val nqsService = NqsAnalyticsService(coroutineScope, fastDataService, httpClient, userAgent)
    /**
     * Snapshot of the fast-data config at the time the current session was made; the session
     * getter compares its token with the live one to detect a change.
     */
    private var defaultFastDataConfig = fastDataService.defaultFastDataConfig
    private var lastSession: CoreSession

    private val dbHelper: DatabaseHelper = DatabaseHelper(application)
    private val offlineEventsController: OfflineEventsController

    // Common variables per product and periodic push timers per key
    private val commonVariables = mutableMapOf<String, MutableMap<String, Any>>()
    /**
     * Holds at most one timer per key; every read and write of this map is guarded by
     * synchronizing on it.
     */
    private val pushDataTimers = mutableMapOf<String, PushDataTimer>()

    val coreSharedPreferences = CoreSharedPreferences(application)
    override val coreParams: CoreParams

    /**
     * Volatile so that timer callbacks running on other threads see destroy() set this flag.
     */
    @Volatile
    private var isDestroyed = false

    init {
        // Registered first, so activity tracking starts as soon as the instance exists; destroy()
        // unregisters it.
        application.registerActivityLifecycleCallbacks(backgroundDetectionListener)
        lastSession = nqsService.generateNewSession()
        val offlineEventsDBRepository = DataEventDatabaseRepository(dbHelper)
        offlineEventsController = OfflineEventsController(
            accountCode,
            coroutineScope,
            offlineEventsDBRepository,
            nqsService,
            this
        )
        coreParams = CoreParams(coreOptions, coreSharedPreferences)
    }

    /**
     * The last session is reused only while it is active or still in INIT and the fast-data token
     * is unchanged. For example, if the token moves from A to B, a new session is made even if the
     * old one is still active.
     */
    override val session: Session
        get() {
            return if ((lastSession.isActive() || lastSession.getState() == Session.State.INIT)
                && defaultFastDataConfig.token == fastDataService.defaultFastDataConfig.token
            ) {
                lastSession
            } else {
                generateNewSession()
            }
        }

    /**
     * Refreshes the token snapshot together with the session, so the next session read does not
     * see a mismatch and create another one.
     */
    fun generateNewSession(): CoreSession {
        defaultFastDataConfig = fastDataService.defaultFastDataConfig
        lastSession = nqsService.generateNewSession()
        return lastSession
    }

    override fun isEnabled(): Boolean {
        return coreParams.isEnabled
    }

    override fun pushData(
        eventConsumer: EventConsumer?,
        service: String?,
        method: HttpMethod?,
        data: Map<*, *>?,
        session: Session,
        onSuccessCallback: (() -> Unit)?,
        onFailCallback: (() -> Unit)?
    ) {
        // All three are required; unlike the periodic variant, this path also invokes the fail
        // callback before returning.
        if (service == null || method == null || data == null) {
            Log.core.warn(
                "PushData called with null parameters: service=${if (service == null) "null" else "set"}, " +
                "method=${if (method == null) "null" else "set"}, " +
                "data=${if (data == null) "null" else "set"}. Ignoring request."
            )
            onFailCallback?.invoke()
            return
        }

        val consumer = eventConsumer ?: EventConsumer.NQS
        val onSuccess: () -> Unit = onSuccessCallback ?: {}
        val onFail: () -> Unit = onFailCallback ?: {}
        // Entries with a null key or value are dropped and the rest are stringified; for example
        // {"bitrate": 3000, "a": null} becomes {"bitrate": "3000"}.
        val map = data.filter { it.key != null && it.value != null }.mapKeys { it.key.toString() }
            .mapValues { it.value.toString() }

        // A "timemark" entry is used as the event time only if it parses as a Long; "abc" or a
        // missing entry falls back to the current time.
        val timeMark = map["timemark"]?.toLongOrNull() ?: System.currentTimeMillis()
        handleData(
            consumer,
            DataEvent(accountCode, service, map, session, timeMark),
            method,
            onSuccess,
            onFail
        )
    }

    override fun pushPeriodicDataFromCallback(
        key: String?,
        eventConsumer: EventConsumer?,
        service: String?,
        intervalMS: Long?,
        method: HttpMethod?,
        requestParams: NpawCore.RequestParams?,
        session: Session,
        onSuccessCallback: (() -> Unit)?,
        onFailCallback: (() -> Unit)?
    ) {
        // Any null argument makes the call a no-op; no callback is invoked on this path.
        if (key == null || service == null || method == null || intervalMS == null || requestParams == null) {
            Log.core.warn(
                "Push Periodic Data called with null parameters: " +
                "key=${if (key == null) "null" else "set"}, " +
                "service=${if (service == null) "null" else "set"}, " +
                "intervalMS=${if (intervalMS == null) "null" else "set"}, " +
                "method=${if (method == null) "null" else "set"}, " +
                "requestParams=${if (requestParams == null) "null" else "set"}. Ignoring request."
            )
            return
        }

        val consumer = eventConsumer ?: EventConsumer.NQS
        val onSuccess: () -> Unit = onSuccessCallback ?: {}
        val onFail: () -> Unit = onFailCallback ?: {}
        // Intervals shorter than one second are raised to one second
        val intervalMSFiltered = intervalMS.coerceAtLeast(1000L)
        // The lock is held across the check and the create or replace, so two callers with the
        // same key cannot both add a timer; createTimer re-enters this same lock, which JVM
        // monitors allow.
        synchronized(pushDataTimers) {
            if (pushDataTimers.contains(key)) {
                updatePushDataTimer(
                    key,
                    consumer,
                    service,
                    method,
                    intervalMSFiltered,
                    requestParams,
                    session,
                    onSuccess,
                    onFail
                )
            } else {
                createTimer(
                    key,
                    consumer,
                    service,
                    method,
                    intervalMSFiltered,
                    requestParams,
                    session,
                    onSuccess,
                    onFail
                )
            }
        }
    }

    override fun unregisterPeriodicPush(key: String?) {
        synchronized(pushDataTimers) {
            // A null key matches no entry, so nothing is destroyed or removed.
            pushDataTimers[key]?.timer?.destroy()
            pushDataTimers.remove(key)
        }
    }

    /**
     * Replaces rather than merges: the old timer is destroyed and a new one is started, so request
     * params and callbacks registered on the old timer are dropped.
     */
    private fun updatePushDataTimer(
        key: String,
        eventConsumer: EventConsumer,
        service: String,
        method: HttpMethod,
        intervalMS: Long,
        requestParams: NpawCore.RequestParams,
        session: Session,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    ) {
        unregisterPeriodicPush(key)
        createTimer(
            key,
            eventConsumer,
            service,
            method,
            intervalMS,
            requestParams,
            session,
            onSuccessCallback,
            onFailCallback
        )
    }

    private fun createTimer(
        key: String,
        eventConsumer: EventConsumer,
        service: String,
        method: HttpMethod,
        intervalMS: Long,
        requestParams: NpawCore.RequestParams,
        session: Session,
        onSuccessCallback: () -> Unit = {},
        onFailCallback: () -> Unit = {}
    ) {
        val timer = PushDataTimer(key, service, intervalMS)
        // The listener is attached before the timer starts, so no tick fires without it.
        timer.timer.addTimerCallback(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                // Guards ticks already in flight when destroy() runs.
                if (isDestroyed) return

                // Data is rebuilt on every tick from the timer's current param list, but the
                // session and method stay the ones captured when the timer was created.
                val data = combineRequestParamsData(timer.requestParams)
                // When the combined map is null, that tick sends nothing.
                data?.let {
                    val timeMark = data["timemark"]?.toLongOrNull() ?: System.currentTimeMillis()
                    handleData(
                        eventConsumer,
                        DataEvent(accountCode, timer.service, data, session, timeMark),
                        method,
                        { timer.onSuccessCallback.forEach { callback -> callback() } },
                        { timer.onFailCallback.forEach { callback -> callback() } }
                    )
                }
            }
        })
        timer.registerPushDataRequestParams(requestParams, onSuccessCallback, onFailCallback)
        timer.timer.start()
        // The insertion takes the lock even when the caller already holds it, because the lock is
        // reentrant.
        synchronized(pushDataTimers) {
            pushDataTimers[timer.key] = timer
        }
    }

    private fun handleData(
        eventConsumer: EventConsumer,
        dataEvent: DataEvent,
        method: HttpMethod,
        onSuccessCallback: () -> Unit,
        onFailCallback: () -> Unit
    ) {
        // BLACK_HOLE drops the event yet still reports success, so callers see it as delivered.
        when (eventConsumer) {
            EventConsumer.NQS -> {
                nqsService.send(dataEvent, method, onSuccessCallback, onFailCallback)
            }
            EventConsumer.OFFLINE -> {
                offlineEventsController.store(dataEvent, onSuccessCallback, onFailCallback)
            }
            EventConsumer.BLACK_HOLE -> {
                Log.core.warn("Discarding event ${dataEvent.name} with data ${dataEvent.data}")
                onSuccessCallback()
            }
        }
    }

    /**
     * Calls each params callback in list order and merges what they return, skipping those that
     * return null.
     */
    private fun combineRequestParamsData(requestParamsList: List<NpawCore.RequestParams>): Map<String, String>? {
        val combinedData = mutableMapOf<String, String>()
        for (callback in requestParamsList) {
            // Only entries with String keys and String values are kept
            val data: Map<String, String>? = callback.invoke()
                ?.filterKeys { it is String }
                ?.filterValues { it is String }
                ?.mapKeys { it.key as String }
                ?.mapValues { it.value as String }
            data?.let { combinedData.putAllIfAbsent(it) }
        }
        // Returns null rather than an empty map, which makes the timer skip the send.
        return combinedData.takeIf { it.isNotEmpty() }
    }

    override fun sendNoOfflineEvents(): Future<Int> {
        // kotlinx future builds a CompletableFuture, which needs API level 24 (N); older devices
        // get CoroutineFuture instead. The result is always 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            coroutineScope.future { 0 }
        } else {
            CoroutineFuture(coroutineScope) { 0 }
        }
    }

    override fun sendAllOfflineEvents(): Future<Int> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The same API-level split as above; the future's value is whatever sendOfflineEvents
            // returns.
            coroutineScope.future { offlineEventsController.sendOfflineEvents() }
        } else {
            CoroutineFuture(coroutineScope) { offlineEventsController.sendOfflineEvents() }
        }
    }

    override fun getCommonVariable(productKey: String?, variableKey: String?): Any? {
        // A null product or variable key yields null, the same as an absent variable.
        if (productKey == null || variableKey == null) return null

        synchronized(commonVariables) {
            return commonVariables[productKey]?.get(variableKey)
        }
    }

    override fun registerCommonVariable(productKey: String?, variableKey: String?, value: Any?) {
        // A null value is ignored rather than stored, so a variable cannot be set to null; use
        // unregisterCommonVariable instead.
        if (productKey == null || variableKey == null || value == null) return

        Log.core.verbose("RegisterCommonVariable productKey: $productKey variableKey: $variableKey value: $value")
        synchronized(commonVariables) {
            if (commonVariables.contains(productKey)) {
                commonVariables[productKey]?.put(variableKey, value)
            } else {
                // The product's inner map is created on its first variable.
                commonVariables[productKey] = mutableMapOf()
                commonVariables[productKey]?.put(variableKey, value)
            }
        }
    }

    override fun unregisterCommonVariable(productKey: String?, variableKey: String?) {
        if (productKey == null || variableKey == null) return

        Log.core.verbose("UnregisterCommonVariable productKey: $productKey variableKey: $variableKey")

        synchronized(commonVariables) {
            if (commonVariables.contains(productKey)) {
                // Removing the last variable leaves an empty inner map for the product.
                commonVariables[productKey]?.remove(variableKey)
            }
        }
    }

    fun getCurrentActivity(): Activity? {
        // Returns whatever activity the lifecycle callback currently tracks, which may be null.
        return backgroundDetectionListener.currentActivity
    }

    override fun destroy() {
        Log.core.warn("CoreAnalytics instance destroyed through destroy()")
        synchronized(pushDataTimers) {
            // The flag is set under the same lock that createTimer uses for insertion, so ticks
            // that run after destroy() return early.
            isDestroyed = true
            // Since isDestroyed is true here, none of the timers will execute again
            for (key in pushDataTimers.keys) {
                pushDataTimers[key]?.timer?.destroy()
            }
            // Clearing the map means a later unregisterPeriodicPush for any key finds nothing.
            pushDataTimers.clear()
        }

        // Teardown order: the NQS service is destroyed first, then the database is closed, then
        // the scope's coroutines are cancelled.
        nqsService.destroy()
        dbHelper.close()
        try {
            // Any exception thrown by cancellation is swallowed so that the lifecycle callback
            // below is still unregistered.
            coroutineScope.cancel()
        } catch (e: Exception) {
            // Cancellation failures are ignored
        }
        application.unregisterActivityLifecycleCallbacks(backgroundDetectionListener)
        backgroundDetectionListener.destroy()
    }

    // region Background detection
    fun addBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        backgroundDetectionListener.addBackgroundDetectionListener(listener)
    }

    fun removeBackgroundDetectionListener(listener: BackgroundDetectionListener) {
        backgroundDetectionListener.removeBackgroundDetectionListener(listener)
    }
    // endregion

    inner class PushDataTimer(
        val key: String,
        val service: String,
        interval: Long
    ) {
        /**
         * The interval here has already been raised to at least 1000 ms by
         * pushPeriodicDataFromCallback.
         */
        val timer = Timer(null, interval)

        private val _requestParams = mutableListOf<NpawCore.RequestParams>()
        /**
         * A read-only view backed by the mutable list, so later registrations show through it.
         */
        val requestParams: List<NpawCore.RequestParams> = _requestParams

        private val _onSuccessCallback = mutableListOf<() -> Unit>()
        val onSuccessCallback: List<() -> Unit> = _onSuccessCallback

        private val _onFailCallback = mutableListOf<() -> Unit>()
        val onFailCallback: List<() -> Unit> = _onFailCallback

        /**
         * Null callbacks are skipped, so each callback list holds only the non-null callbacks that
         * were passed in.
         */
        fun registerPushDataRequestParams(
            requestParams: NpawCore.RequestParams,
            onSuccessCallback: (() -> Unit)?,
            onFailCallback: (() -> Unit)?
        ) {
            _requestParams.add(requestParams)
            onSuccessCallback?.let { _onSuccessCallback.add(it) }
            onFailCallback?.let { _onFailCallback.add(it) }
        }
    }
}
