package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

object TaskUtil {

    // Posts the callable to the handler and blocks the caller until it has run there. What the
    // callable throws is thrown to the caller; a post the handler refuses gives null at once.
    private fun <T> runSyncInTask(handler: Handler, callable: Callable<T>): T? {
        val objects = arrayOfNulls<Any?>(2)
        val executed = AtomicBoolean(false)

        val posted = handler.post {
            try {
                objects[0] = callable.call()
            } catch (e: Throwable) {
                objects[1] = e
            }
            synchronized(executed) {
                executed.set(true)
                (executed as java.lang.Object).notify()
            }
        }
        if (!posted) return null
        // The flag is set under this lock before notify, so a post that finishes before the wait
        // is not missed. The loop also covers spurious wakeups and swallowed interrupts.
        synchronized(executed) {
            while (!executed.get()) {
                try {
                    (executed as java.lang.Object).wait()
                } catch (e: InterruptedException) {
                }
            }
        }

        (objects[1] as Throwable?)?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return objects[0] as T?
    }

    fun <T> runSyncIn(handler: Handler?, callable: Callable<T>): T? {
        // This runs inline when there is nowhere to post or we are already on the target looper,
        // because posting and waiting here would deadlock.
        return if (handler == null ||
            handler.looper == Looper.myLooper()
        ) {
            callable.call()
        } else {
            runSyncInTask(handler, callable)
        }
    }

    fun <T> runSyncIn(looper: Looper?, callable: Callable<T>): T? {
        // Same inline rule as the Handler overload; a new Handler is only built when posting.
        return if (looper == null || looper == Looper.myLooper()) {
            callable.call()
        } else {
            runSyncInTask(Handler(looper), callable)
        }
    }
}
