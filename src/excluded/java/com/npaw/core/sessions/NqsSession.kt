package com.npaw.core.sessions

import android.os.SystemClock

import com.npaw.core.CoreAnalytics
import com.npaw.core.util.Timer
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.params.repository.ParamsRepository
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log

import java.util.LinkedList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import kotlin.jvm.JvmOverloads

import org.json.JSONObject

class NqsSession internal constructor(
    private val eventConsumer: EventConsumer,
    private val httpMethod: HttpMethod,
    private val coreAnalytics: CoreAnalytics,
    private val paramsRepository: ParamsRepository,
    private val arraySendListeners: MutableList<OnSendRequestListener>,
    session: CoreSession
) : Session(config = session.config, internalDisposable = session), Timer.TimerEventListener {

    companion object {
        private const val DEFAULT_SESSION_TIMEOUT_MS = 120_000L
        private const val DEFAULT_MAX_DURATION_SESSION_MS = 172_800_000L // 2 days
    }

    internal val session: CoreSession = session

    /**
     * `sessionTimeoutMs` is a getter, so reading it here is valid even though it is declared
     * below.
     */
    private val expirationManager = ExpirationManager(
        this,
        sessionTimeoutMs = sessionTimeoutMs,
        maxSessionDurationMs = DEFAULT_MAX_DURATION_SESSION_MS)

    /**
     * `config.sessionTime` is in seconds. For example, 30 gives 30_000 ms, and zero or a negative
     * value falls back to 120_000 ms.
     */
    private val sessionTimeoutMs: Long
        get() {
            val configTimeSec = config.sessionTime
            return if (configTimeSec > 0) {
                configTimeSec * 1_000L
            } else {
                DEFAULT_SESSION_TIMEOUT_MS
            }
        }

    private val listener by lazy {
        StateListener(this)
    }

    init {
        addStateListener(listener)
        coreAnalytics.registerCommonVariable(
            key = "appAnalytics",
            value = "appSession",
            session = this
        )
    }

    internal fun removeListener() {
        removeStateListener(listener)
    }

    /**
     * Rebuilt on every access. Services not listed get no default params, only the caller's extra
     * params.
     */
    private val PARAMS_MAP: Map<String, List<String>>
        get() = hashMapOf(
            "infinity/session/start" to listOf(
                "appName", "appReleaseVersion", "contentLanguage", "connectionType", "deviceInfo", "deviceUUID",
                "dimensions", "sessionMetrics", "ip", "isp", "language", "libVersion", "navContext", "obfuscateIp",
                "privacyProtocol", "param1", "param2", "param3", "param4", "param5", "param6", "param7", "param8",
                "param9", "param10", "param11", "param12", "param13", "param14", "param15", "param16", "param17",
                "param18", "param19", "param20", "referer", "username", "profileId", "userType", "adsBlocked", "edid",
                "triggeredEvents"
            ),
            "infinity/session/event" to listOf(
                "navContext", "triggeredEvents"
            ),
            "infinity/session/event/stop" to listOf(
                "navContext", "triggeredEvents"
            ),
            "infinity/session/nav" to listOf(
                "navContext", "username", "profileId", "triggeredEvents"
            ),
            "infinity/session/beat" to listOf(
                "sessionMetrics"
            ),
            "infinity/session/stop" to listOf(
                "sessionMetrics", "triggeredEvents"
            )
        )

    private val requestQueue = LinkedBlockingDeque<SessionRequest>()
    private val REQUEST_QUEUE_LIMIT = 100

    // Dedicated status for destroy message
    private val DESTROY_SERVICE_REQUEST = SessionRequest(
        service = "DESTROY_SERVICE",
        params = HashMap(),
        session = this@NqsSession
    )

    private var lastSentElapsedRealtime: Long = 0L
    var timer: Timer? = null
    @Volatile
    var beatsRunning: Boolean = false

    @Volatile
    private var _lastSessionMetrics: MutableMap<String, Any>? = null

    /**
     * Created lazily under the instance lock, so every reader shares one map.
     */
    private val lastSessionMetrics: MutableMap<String, Any>
        get() = synchronized(this) { _lastSessionMetrics ?: mutableMapOf<String, Any>().also { _lastSessionMetrics = it } }

    private var startSent = false

    /**
     * As destroy finishes asynchronously, while the destroying process runs
     * the destroyed flag has to be false to be able to queue last requests
     *
     * Destroying flag helps to avoid that this session receives new events between the destruction was
     * triggered but not yet processed by the queue and it's stopBeats timer is cancelled
     */
    private val destroyed = AtomicBoolean(false)
    val isDestroyed: Boolean get() = destroyed.get()
    private val destroying = AtomicBoolean(false)
    val isDestroying: Boolean get() = destroying.get()

    /**
     * Kept apart from `coroutineScope` so the destroy wait is not stuck behind queued sends.
     * Exceptions are swallowed.
     */
    private val destroyScope =
        CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    /**
     * This property refer to the coroutine dispatching the "execute" method
     * Using a properly configured dispatcher is important to avoid deadlocks
     * Here we provide an exception handler to avoid possible crashes
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, _ -> }

    private val coroutineScope = CoroutineScope(Dispatchers.IO + exceptionHandler)
    /**
     * Keeps draining after `coroutineScope` is cancelled, so requests queued before destroy are
     * still sent. `take()` blocks an IO thread while the queue is empty, and `destroyed` is set
     * once the loop ends.
     */
    private val requestJob: DisposableHandle = coroutineScope.launch {
        while (isActive || requestQueue.size > 0) {
            executeRequest()
        }
    }.invokeOnCompletion {
        destroyed.set(true)
    }

    /**
     * coroutineScope is not used here for destroy because it's prepared to support many jobs
     * and it my delay destroy execution if there are many events waiting to be sent
     * The destroy has its own scope and needs  a tight timeout
     */
    private fun safeCancel(scope: CoroutineScope, message: String? = null, cause: Throwable? = null) {
        try {
            message?.let { scope.cancel(it, cause) } ?: scope.cancel()
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * EventConsumer in use; BLACK_HOLE while analytics is disabled
     */
    private val currentEventConsumer: EventConsumer
        get() = if (!coreAnalytics.isEnabled) EventConsumer.BLACK_HOLE else eventConsumer

    private suspend fun executeRequest() {
        val request = requestQueue.take()
        // The destroy marker is matched by equality. Anything queued behind it is dropped, and
        // with the scope already cancelled the loop then ends.
        val isDestroyed = DESTROY_SERVICE_REQUEST == request
        if (isDestroyed) {
            requestQueue.clear()
            return
        }

        // While the target session is still INIT and events go to NQS, the request goes back to
        // the head of the queue and `init()` is retried every 50 ms. Order is kept, but later
        // requests wait behind it.
        if (request.session.getState() == State.INIT &&
            currentEventConsumer == EventConsumer.NQS
        ) {
            // We just queue again and sleep for a while to avoid flooding the thread
            requestQueue.putFirst(request)
            request.session.init()
            // This delay just avoids flooding the thread
            delay(50)
        } else {
            coreAnalytics.pushData(
                receiverId = currentEventConsumer,
                service = request.service,
                httpMethod = httpMethod,
                params = request.params,
                this,
                request.onSuccessCallback,
                request.onFailCallback
            )
        }
    }

    /**
     * Skipped while destroying, before `infinity/session/start` was queued, or when the session is
     * not active. Beats bypass the request queue and go straight to `pushData`.
     */
    private fun forceSendBeat() {
        if (this.isDestroying || this.isDestroyed) return
        if (!startSent) return
        if (!isActive()) return
        val beatParams = executeBeats()
        arraySendListeners.dispatchOnWillSendRequest(
            service = "infinity/session/beat",
            params = beatParams
        )
        coreAnalytics.pushData(
            receiverId =  currentEventConsumer,
            service = "infinity/session/beat",
            httpMethod = httpMethod,
            params = beatParams,
            this,
            onSuccessCallback = {
                arraySendListeners.dispatchOnDidSendRequest(
                    "infinity/session/beat",
                    beatParams,
                    true
                )
            },
            onFailCallback = {
                arraySendListeners.dispatchOnDidSendRequest(
                    "infinity/session/beat",
                    beatParams,
                    false
                )
            })
    }

    /**
     * `diffTime` is the number of ms since the previous beat. For example, a last beat at 10_000
     * and now 40_000 give "30000".
     */
    private fun executeBeats(): Map<String, String> {
        val elapsed = SystemClock.elapsedRealtime()
        val diff = elapsed - lastSentElapsedRealtime
        lastSentElapsedRealtime = elapsed

        val mutableParams = mutableMapOf<String, String>()
        val diffTime = diff.toString()
        mutableParams["diffTime"] = diffTime

        val listParams = LinkedList<String>()
        listParams.addAll(PARAMS_MAP["infinity/session/beat"] ?: listOf())
        val params = paramsRepository.getParams(listParams, mutableParams).toMutableMap()
        processSessionMetricsParams(params)
        return params
    }

    /**
     * Only metrics whose value changed since the last call are sent. For example, last {a:1, b:2}
     * and current {a:1, b:3} gives {"b":{"value":3}}. Non-numeric values are ignored, and the key
     * is removed when nothing changed or the JSON cannot be parsed.
     */
    private fun processSessionMetricsParams(params: MutableMap<String, String>) {
        val currentJson = params["sessionMetrics"] ?: return

        val currentMetrics = mutableMapOf<String, Any>()
        try {
            val json = JSONObject(currentJson)
            json.keys().forEach { key ->
                val metricObj = json.optJSONObject(key) ?: return@forEach
                val value = metricObj.opt("value")
                if (value is Number) {
                    currentMetrics[key] = value
                }
            }
        } catch (e: Exception) {
            // Do not send if we cannot parse the metrics
            params.remove("sessionMetrics")
            return
        }

        // The diff and the new snapshot are taken under one lock, so two calls cannot both
        // diff against the same snapshot.
        val diff = synchronized(this) {
            val diffInternal = mutableMapOf<String, Any>()
            currentMetrics.forEach { (k, v) ->
                if (lastSessionMetrics[k] != v) {
                    diffInternal[k] = v
                }
            }
            // The stored snapshot becomes the full current set even when the delta is empty, so
            // the next call compares against it.
            lastSessionMetrics.clear()
            lastSessionMetrics.putAll(currentMetrics)
            diffInternal
        }

        if (diff.isEmpty()) {
            params.remove("sessionMetrics")
        } else {
            val deltaJson = JSONObject()
            diff.forEach { (key, value) ->
                val metricObj = JSONObject().put("value", value)
                deltaJson.put(key, metricObj)
            }
            params["sessionMetrics"] = deltaJson.toString()
        }
    }

    override fun onRequestSent() {
        expirationManager.onRequestSent()
    }

    /**
     * Each state read first lets the expiration manager apply the timeout, so the state may change
     * as a side effect.
     */
    override fun getState(): State {
        expirationManager.checkExpiration(sessionTimeoutMs)
        return currentState
    }

    override fun isActive(): Boolean {
        expirationManager.checkExpiration(sessionTimeoutMs)
        return super.isActive()
    }

    override fun isExpired(): Boolean {
        expirationManager.checkExpiration(sessionTimeoutMs)
        return super.isExpired()
    }

    /**
     * Sends an event
     *
     * @param event the service where you want to send the request to
     * @param extraParams extra params to be sent
     * @param onSuccessCallback success callback
     * @param onFailCallback fallback when request fails
     */
    @JvmOverloads
    fun execute(
        event: String?,
        extraParams: Map<String, String>? = emptyMap(),
        onSuccessCallback: (() -> Unit)? = {},
        onFailCallback: (() -> Unit)? = {},
        session: Session? = null
    ) {

        // Once destroy has begun, events are dropped without invoking either callback.
        if (this.isDestroying || this.isDestroyed) return

        /**
         * Null checks
         */
        val onSuccess = onSuccessCallback ?: {}
        val onFail = onFailCallback ?: {}
        val params = extraParams ?: emptyMap()
        // A null event is only logged; neither callback runs.
        val service = if (event == null) {
            Log.core.warn("`execute` : wrong params, event is null. Ignoring...")
            return
        } else event

        val listParams = LinkedList<String>()
        listParams.addAll(PARAMS_MAP[service] ?: listOf())

        val extraParamsToSend = paramsRepository.getParams(listParams, params).toMutableMap()
        // The metrics delta is taken when the event is queued, not when it is sent.
        processSessionMetricsParams(extraParamsToSend)

        arraySendListeners.dispatchOnWillSendRequest(
            service = service,
            params = extraParamsToSend
        )

        requestQueue.let {
            synchronized(it) {
                // New requests are refused only once more than 100 are waiting, so up to 101 can
                // be queued. A refused request calls `onFail` directly, without
                // `dispatchOnDidSendRequest`, after `dispatchOnWillSendRequest` already ran.
                if (it.size > REQUEST_QUEUE_LIMIT) {
                    Log.core.error(
                        "Request queue limit exceeded on" +
                            " NqsSession. Discarded data to ${eventConsumer.name}" +
                            " ->  $service - $extraParamsToSend")
                    onFail.invoke()
                    return
                }
                it.add(SessionRequest(
                    service = service,
                    params = extraParamsToSend,
                    session = session ?: this,
                    onSuccessCallback = {
                        arraySendListeners.dispatchOnDidSendRequest(service, extraParamsToSend, true)
                        onSuccess.invoke()
                    },
                    onFailCallback = {
                        arraySendListeners.dispatchOnDidSendRequest(service, extraParamsToSend, false)
                        onFail.invoke()
                    }
                ))
            }
        }

        // Set only after a successful enqueue. Beats stay disabled until then.
        if (service == "infinity/session/start") startSent = true
    }

    /**
     * Start sending beats into NQS
     */
    fun startBeats() {
        if (this.isDestroyed || this.isDestroying) return
        beatsRunning = true

        // The first start only records a baseline. A restart sends a beat at once if more than
        // half the beat interval has passed, e.g. 20_000 ms elapsed with `beatTimeMS` 30_000.
        if (lastSentElapsedRealtime == 0L) {
            lastSentElapsedRealtime = SystemClock.elapsedRealtime()
        } else if (SystemClock.elapsedRealtime() - lastSentElapsedRealtime > config.beatTimeMS / 2) {
            forceSendBeat()
        }

        // The previous timer is destroyed first so only one timer drives beats.
        timer?.destroy()
        timer = Timer(this, config.beatTimeMS)
        timer?.start()
    }

    /**
     * Tells Nqs that the playback is stopping
     */
    fun destroy() {
        if (this.isDestroyed) return

        // `getAndSet` lets only the first caller run the destroy sequence.
        val alreadyDestroying = this.destroying.getAndSet(true)
        if (alreadyDestroying) return

        // `destroying` is already true here, so `forceSendBeat` returns early. Only the metrics
        // reset and the timer teardown take effect.
        stopBeats()

        // Lets the request loop end once the queue is drained
        safeCancel(coroutineScope)

        // Queues the destroy marker
        requestQueue.put(DESTROY_SERVICE_REQUEST)

        // Polls every 20 ms for up to 1000 ms until the marker reaches the head or the queue is
        // empty. On timeout, pending requests are discarded. `destroyed` is set either way.
        this.destroyScope.launch {
            try {
                withTimeout(1000) {
                    // Polling to wait that the processor finishes the event sending process
                    while (isActive) {
                        // Finished when stop request is processed or there are no more elements left
                        if (requestQueue.firstOrNull()?.equals(DESTROY_SERVICE_REQUEST) == true) break
                        if (requestQueue.isEmpty()) break
                        delay(20)
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // On timeout we want to cancel the main coroutine scope to stop sending events
                safeCancel(coroutineScope)
                requestQueue.clear()
            }
            destroyed.set(true)
        }.invokeOnCompletion { _ ->
            try {
                safeCancel(destroyScope, "NqsSession instance destroyed through destroy()")
            } catch (_: Exception) {}
        }

        // These run synchronously, before the queue has drained.
        this.removeListener()
        session.disposed()
        session.updateState(State.STOPPED)
    }

    /**
     * Stops beats being sent into NQS
     */
    fun stopBeats() {
        // The final beat goes out before the snapshot is cleared. The next `sessionMetrics` is
        // then sent in full.
        forceSendBeat()
        synchronized(this@NqsSession) {
            lastSessionMetrics.clear()
        }
        beatsRunning = false
        timer?.destroy()
    }

    /**
     * Every tick sends a beat; `delta` is not used.
     */
    override fun onTimerEvent(delta: Long) {
        forceSendBeat()
    }
}
