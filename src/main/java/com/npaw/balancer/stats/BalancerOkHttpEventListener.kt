/*
 * Times each OkHttp call from the start of its request headers to the end of its response body. It
 * hands that duration, the request and the byte count to every provider returned by the configured
 * provider factories. The nested Factory builds a fresh listener for each call, so the recorded
 * start time and request belong to that one call. At response-body end, providers come from
 * getProviders. On call end or failure they come from getAndUnbindProviders before being notified.
 */
package com.npaw.balancer.stats

import android.os.SystemClock
import com.npaw.balancer.providers.Provider
import com.npaw.balancer.providers.ProviderFactory
import java.io.IOException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request

class BalancerOkHttpEventListener private constructor(
    private val providerFactories: List<ProviderFactory>
) : EventListener() {

    private var requestHeadersStartTimeMilliseconds: Long? = null
    private var request: Request? = null

    override fun requestHeadersStart(call: Call) {
        // elapsedRealtime is monotonic, so the measured duration is not shifted by wall-clock
        // changes.
        requestHeadersStartTimeMilliseconds = SystemClock.elapsedRealtime()
        super.requestHeadersStart(call)
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        // This is kept because it is the request as actually sent, which may differ from
        // call.request().
        this.request = request
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        // If requestHeadersStart never ran for this call, the start time stays null and no
        // provider is notified.
        requestHeadersStartTimeMilliseconds?.let { startTimeMilliseconds ->

            val responseTimeMilliseconds = SystemClock.elapsedRealtime() - startTimeMilliseconds
            // Fall back to the call's own request when none was recorded
            val usedRequest = request
                ?: call.request()

            // Every factory contributes its providers for this call, and the lists are
            // concatenated in factory order.
            val providers: List<Provider> = providerFactories.flatMap { it.getProviders(call) }
            providers.forEach {
                it.onResponseBodyEnd(call, usedRequest, responseTimeMilliseconds, byteCount)
            }
        }
    }

    override fun callEnd(call: Call) {
        super.callEnd(call)

        val providers: List<Provider> = providerFactories.flatMap { it.getAndUnbindProviders(call) }
        providers.forEach { it.onCallEnd(call) }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)

        val providers: List<Provider> = providerFactories.flatMap { it.getAndUnbindProviders(call) }
        providers.forEach { it.onCallFailed(call, ioe) }
    }

    class Factory(
        private val providerFactories: List<ProviderFactory>
    ) : EventListener.Factory {

        override fun create(call: Call): BalancerOkHttpEventListener {
            return BalancerOkHttpEventListener(providerFactories)
        }
    }
}
