/*
 * Receives a request's outcome, either a response string or an error, each paired with its URL.
 */
package com.npaw.core.consumers.nqs

import okhttp3.HttpUrl

internal interface HttpClientCallback {
    fun onResponse(url: HttpUrl, response: String)
    fun onFailure(url: HttpUrl, error: Throwable)
}
