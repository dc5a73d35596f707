/*
 * Sends analytics requests to NQS one at a time from a single coroutine loop started at
 * construction. send and asyncSend put requests on a blocking deque. On each pass the loop first
 * retries buffered failed requests, then blocks until the next request arrives. A failed stop,
 * error or adError request is buffered for retry while its session is in INIT or active and the
 * buffer holds fewer than 25; any other failure runs its fail callback. destroy queues a marker
 * that ends the loop, and everything still buffered or queued then fails.
 */
package com.npaw.core.consumers.nqs

import com.npaw.balancer.utils.extensions.await
import com.npaw.core.consumers.nqs.fastdata.FastDataService
import com.npaw.core.data.DataEvent
import com.npaw.core.data.OfflineEvent
import com.npaw.core.sessions.CoreSession
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log
import java.util.concurrent.LinkedBlockingDeque
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

internal class NqsAnalyticsService(
    private val coroutineScope: CoroutineScope,
    private val fastDataService: FastDataService,
    internal val httpClient: OkHttpClient,
    internal val userAgent: String
) {
    /**
     * Unbounded FIFO: put adds at the tail and take removes from the head, so requests are sent in
     * arrival order.
     */
    private val requestQueue: LinkedBlockingDeque<NqsRequest> = LinkedBlockingDeque()

    /**
     * Volatile because callers read it on their own threads, while destroy and the completion
     * handler set it.
     */
    @Volatile
    private var isDestroyed = false

    /** Failed requests buffered for a retry. */
    private val processingRequests = ArrayDeque<NqsEventRequest>(MAX_RETRY_REQUESTS)

    init {
        coroutineScope
            .launch {
                fun NqsEventRequest.retryOrFail(
                    processingRequests: ArrayDeque<NqsEventRequest>,
                    throwable: Throwable
                ) {
                    // Fails immediately if the name is not retryable, the buffer is full, or the
                    // session is neither INIT nor active; for example, a failing stop with 25
                    // already buffered runs onFailCallback.
                    if (event.name !in RETRYABLE_SERVICES || synchronized(processingRequests) { processingRequests.size } >= MAX_RETRY_REQUESTS || event.session.getState() != Session.State.INIT && !event.session.isActive()) {
                        onFailCallback(throwable)
                    } else {
                        synchronized(processingRequests) { processingRequests.add(this) }
                    }
                }

                // A cancelled scope still loops while requests are queued.
                while (isActive || requestQueue.size > 0) {
                    // Ends the retry pass at the first failure, so an unreachable endpoint is
                    // retried at most once per newly taken request instead of spinning.
                    var retryFailed = false
                    while (!retryFailed && synchronized(processingRequests) { processingRequests.isNotEmpty() }) {
                        // Takes the oldest buffered request; if it fails again, retryOrFail
                        // appends it at the end.
                        synchronized(processingRequests) { processingRequests.removeFirst() }.run {
                            processRequest(this).fold(
                                onSuccess = { onSuccessCallback() },
                                onFailure = { throwable ->
                                    retryFailed = true
                                    retryOrFail(
                                        processingRequests = processingRequests,
                                        throwable = throwable
                                    )
                                }
                            )
                        }
                    }
                    // take blocks a thread, so it runs on the IO dispatcher until a request
                    // arrives.
                    when (val request: NqsRequest = withContext(Dispatchers.IO) { requestQueue.take() }) {
                        // Requests queued behind the marker are not sent; the completion handler
                        // fails them.
                        DestroyRequest -> break
                        is NqsEventRequest -> {
                            processRequest(request).fold(
                                onSuccess = { request.onSuccessCallback() },
                                onFailure = { request.retryOrFail(processingRequests, it) }
                            )
                        }
                    }
                }
            }
            .invokeOnCompletion { throwable ->
                if (throwable != null) {
                    Log.core.error("NqsAnalyticsService error: $throwable")
                }
                // Set here too, so send drops new requests even when the loop ended without
                // destroy.
                isDestroyed = true
                // What is left, buffered or queued, fails, so that no caller waits for it forever.
                (synchronized(processingRequests) { processingRequests.toList().also { processingRequests.clear() } } +
                    requestQueue.filterIsInstance<NqsEventRequest>().also { requestQueue.clear() })
                    .forEach { it.onFailCallback(IllegalStateException("NQS Analytics service is destroyed")) }
            }
    }

    /**
     * Wraps both request building and the HTTP call in a Result, so the loop only sees success or
     * a throwable; each kind of failure is logged before being rethrown.
     */
    private suspend fun processRequest(nqsRequest: NqsEventRequest): Result<Unit> = coroutineScope {
        kotlin.runCatching {
            val request: Request = try {
                nqsRequest.buildRequestOrThrow(userAgent)
            } catch (e: Exception) {
                Log.core.warn("Discarded data to nqs -> ${nqsRequest.event} - ${e.message}")
                throw e
            }

            try {
                val response = withContext(Dispatchers.IO) {
                    httpClient.newCall(request).await()
                }
                // Runs only after a response is received, not when building or sending fails.
                nqsRequest.event.session.onRequestSent()

                Log.core.verbose {
                    val requestBody = response.request.body
                    // Copies the body into an okio Buffer to log it; a read error becomes a
                    // placeholder text instead of a failure.
                    val requestBodyString = runCatching {
                        when (requestBody) {
                            null -> "(empty body)"
                            else -> with(Buffer()) { requestBody.writeTo(this); this }.readString(Charsets.UTF_8)
                        }
                    }.fold(
                        onSuccess = { it },
                        onFailure = { "(error retrieving body: $it)" }
                    )

                    "Sent data to nqs ${response.request} -> $requestBodyString"
                }
                // Closes the response so its connection is released; the body is never read.
                response.close()
            } catch (e: Exception) {
                Log.core.warn("Failed to send data to nqs ${request.url}")
                throw e
            }
        }
    }

    fun generateNewSession() = CoreSession(fastDataService)

    fun isDestroyed(): Boolean = isDestroyed

    fun send(
        dataEvent: DataEvent,
        method: HttpMethod,
        onSuccessCallback: () -> Unit,
        onFailCallback: () -> Unit
    ) {
        // After destroy the event is dropped and neither callback runs.
        if (isDestroyed) return

        NqsDataEventRequest(
            dataEvent = dataEvent,
            method = method,
            onSuccessCallback = onSuccessCallback,
            onFailCallback = { onFailCallback() }
        ).let(requestQueue::put)
    }

    suspend fun asyncSend(
        offlineEvent: OfflineEvent
    ) = coroutineScope {
        kotlin.runCatching {
            // Suspends until the loop runs a callback; the check throws inside the block, and
            // runCatching turns it into a failed Result.
            suspendCancellableCoroutine<Unit> { continuation ->
                check(!isDestroyed) { "NQS Analytics service is destroyed" }

                NqsOfflineEventRequest(
                    offlineEvent = offlineEvent,
                    onSuccessCallback = { continuation.resume(Unit) },
                    onFailCallback = { continuation.resumeWithException(it) }
                ).let(requestQueue::put)
            }
        }
    }

    fun destroy() {
        if (isDestroyed) return
        isDestroyed = true
        Log.core.verbose("NQSAnalyticsService instance destroyed through destroy()")
        // Queued at the tail, so requests already waiting are still sent before the loop stops.
        requestQueue.add(DestroyRequest)
    }

    companion object {
        /**
         * Caps the retry buffer; also its initial capacity.
         */
        private const val MAX_RETRY_REQUESTS = 25
        private val RETRYABLE_SERVICES = arrayOf("stop", "error", "adError")
    }
}
