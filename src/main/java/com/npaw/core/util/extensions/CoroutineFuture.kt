/*
 * Adapts a coroutine to java.util.concurrent.Future. The block runs as an async in the given scope
 * and is started at once in init. The Future state methods read the Deferred's state, and both get
 * methods block the calling thread with runBlocking until the result is ready.
 */
package com.npaw.core.util.extensions

import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class CoroutineFuture<T>(
    scope: CoroutineScope,
    private val block: suspend () -> T
): Future<T> {

    internal val deferred: Deferred<T> = scope.async(start = CoroutineStart.LAZY) {
        block.invoke()
    }

    init {
        deferred.start()
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The mayInterruptIfRunning flag is ignored, and true is returned even if the deferred had
        // already finished.
        deferred.cancel()
        return true
    }

    override fun isCancelled(): Boolean {
        return deferred.isCancelled
    }

    override fun isDone(): Boolean {
        // isCompleted is also true after a failure or a cancellation.
        return deferred.isCompleted
    }

    override fun get(): T {
        return runBlocking {
            deferred.await()
        }
    }

    override fun get(timeout: Long, unit: TimeUnit): T {
        // For example, 2 SECONDS becomes 2000 ms. If the block throws, await rethrows that
        // exception rather than a TimeoutException.
        val timeoutInMillis = unit.toMillis(timeout)
        // Wrapped, so that a null result is told apart from a timeout
        return runBlocking {
            withTimeoutOrNull(timeoutInMillis) {
                Result.success(deferred.await())
            } ?: throw TimeoutException("The operation timed out after $timeout $unit")
        }.getOrThrow()
    }
}
