/*
 * Runnable that hands getData's result to useData on the running thread.
 */
package com.npaw.core.util.thread

abstract class CallbackTask<T> : Runnable {

    abstract fun getData(): T

    abstract fun useData(data: T?)

    override fun run() {
        useData(getData())
    }
}
