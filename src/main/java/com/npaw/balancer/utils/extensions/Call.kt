/*
 * Suspends until an enqueued OkHttp call finishes, using one callback object for both the call's
 * result and coroutine cancellation.
 */
package com.npaw.balancer.utils.extensions

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response

suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        val callback = OkHttpContinuationCallback(this, continuation)
        enqueue(callback)
        // Registered after enqueue, so cancellation reaches the callback already attached to the
        // running call.
        continuation.invokeOnCancellation(callback)
    }
}
