/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine. As the call's callback it resumes
 * the coroutine with the response or the I/O error, and as the cancellation handler it cancels the
 * call.
 */
package com.npaw.balancer.utils.extensions

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes [continuation] with the call's outcome, and cancels the call when the coroutine is
 * cancelled.
 */
internal class OkHttpContinuationCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, (Throwable?) -> Unit {

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }

    /**
     * A canceled call still fails with an IOException. That failure is dropped because the
     * coroutine was canceled first.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (!call.isCanceled()) {
            continuation.resumeWithException(e)
        }
    }

    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (_: Throwable) {
            // Nothing left to cancel
        }
    }
}
