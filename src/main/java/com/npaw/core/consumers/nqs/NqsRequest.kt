/*
 * Models the work items of the NQS sending queue: a stop marker, and events that turn themselves
 * into OkHttp requests. A queue consumer calls buildRequestOrThrow with its user agent, then
 * reports the result through the success or failure callback. Both event kinds share one URL
 * builder, which joins the scheme, the session host and the event name. A single event puts its
 * params in the query or in a JSON body depending on the method, while an offline batch always
 * POSTs a JSON array.
 */
package com.npaw.core.consumers.nqs

import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.core.data.DataEvent
import com.npaw.core.data.OfflineEvent
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.extensions.Log
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * An element of the NQS service's queue.
 */
internal sealed interface NqsRequest

/**
 * Ends the NQS service's queue loop.
 */
internal object DestroyRequest : NqsRequest

/**
 * An event to send to the NQS host of its session, under the path of the event's name.
 */
internal abstract class NqsEventRequest(
    val event: DataEvent,
    val onSuccessCallback: () -> Unit,
    val onFailCallback: (Throwable) -> Unit
) : NqsRequest {

    /**
     * Throws when the session has no NQS host yet.
     */
    abstract fun buildRequestOrThrow(userAgent: String): Request

    protected fun url(params: Map<*, *> = emptyMap<String, String>()) =
        "${if (useHttp) "http" else "https"}://${event.session.config.host}/".toHttpUrl()
            .newBuilder()
            .addPathSegment(event.name)
            .apply { params.forEach { (key, value) -> addQueryParameter(key.toString(), value?.toString()) } }
            .build()

    protected fun Request.Builder.userAgent(userAgent: String) = header("User-Agent", userAgent)

    companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * The switch that FastDataServiceImpl reads too: debug.npaw.useHttp sends over http.
         */
        private val useHttp: Boolean
            get() = Log.getSystemProperty("debug.npaw.useHttp", "false").toBoolean()
    }
}

/**
 * One event: its params go in the query on GET, as a JSON object in the body on POST.
 */
internal class NqsDataEventRequest(
    dataEvent: DataEvent,
    private val method: HttpMethod,
    onSuccessCallback: () -> Unit,
    onFailCallback: (Throwable) -> Unit
) : NqsEventRequest(dataEvent, onSuccessCallback, onFailCallback) {

    override fun buildRequestOrThrow(userAgent: String): Request = Request.Builder()
        .userAgent(userAgent)
        .apply {
            when (method) {
                HttpMethod.GET -> url(url(event.data))
                HttpMethod.POST -> url(url()).post(
                    MOSHI.adapter(Map::class.java).toJson(event.data).toRequestBody(JSON)
                )
            }
        }
        .build()
}

/**
 * All stored events of one view, POSTed together to "offlineEvents" as a JSON array of their
 * params, each with its service name under "request".
 */
internal class NqsOfflineEventRequest(
    offlineEvent: OfflineEvent,
    onSuccessCallback: () -> Unit,
    onFailCallback: (Throwable) -> Unit
) : NqsEventRequest(
    DataEvent(
        offlineEvent.accountCode,
        "offlineEvents",
        mapOf("accountCode" to offlineEvent.accountCode),
        offlineEvent.session,
        System.currentTimeMillis()
    ),
    onSuccessCallback,
    onFailCallback
) {
    /**
     * Built once, at construction. Adding a pair to a map makes a new map, so a param named
     * "request" is overwritten by the event name and the stored event maps stay unchanged.
     */
    private val body = offlineEvent.events.map { it.data + ("request" to it.name) }

    /**
     * The accountCode goes in the query, while the events go in the body.
     */
    override fun buildRequestOrThrow(userAgent: String): Request = Request.Builder()
        .userAgent(userAgent)
        .url(url(event.data))
        .post(MOSHI.adapter(List::class.java).toJson(body).toRequestBody(JSON))
        .build()
}
