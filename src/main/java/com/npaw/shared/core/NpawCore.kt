/*
 * Declares the core API: one-shot and periodic event pushes to a chosen consumer, sending of
 * offline events, and a store of common variables that products share, keyed by product and
 * variable key.
 */
package com.npaw.shared.core

import com.npaw.shared.core.sessions.Session
import java.util.concurrent.Future

/**
 * The core analytics contract that the products (balancer, diagnostics) talk to.
 */
interface NpawCore {
    val accountCode: String
    val coreParams: Params
    val session: Session

    fun isEnabled(): Boolean

    fun pushData(
        eventConsumer: EventConsumer?,
        service: String?,
        method: HttpMethod?,
        data: Map<*, *>?,
        session: Session,
        onSuccessCallback: (() -> Unit)? = null,
        onFailCallback: (() -> Unit)? = null
    )

    /**
     * A periodic push is registered under key. Passing the same key to unregisterPeriodicPush
     * stops it.
     */
    fun pushPeriodicDataFromCallback(
        key: String?,
        eventConsumer: EventConsumer?,
        service: String?,
        intervalMS: Long?,
        method: HttpMethod?,
        requestParams: RequestParams?,
        session: Session,
        onSuccessCallback: (() -> Unit)? = null,
        onFailCallback: (() -> Unit)? = null
    )

    fun unregisterPeriodicPush(key: String?)

    /**
     * Both offline-sending calls run asynchronously and return a Future that holds an Int.
     */
    fun sendNoOfflineEvents(): Future<Int>

    fun sendAllOfflineEvents(): Future<Int>

    fun destroy()

    fun getCommonVariable(productKey: String?, variableKey: String?): Any?

    fun registerCommonVariable(productKey: String?, variableKey: String?, value: Any?)

    fun unregisterCommonVariable(productKey: String?, variableKey: String?)

    interface Params {
        fun getDeviceId(): String?
    }

    /**
     * Gives the params of one periodic push, read again on every tick.
     */
    fun interface RequestParams {
        fun invoke(): Map<*, *>?
    }
}
