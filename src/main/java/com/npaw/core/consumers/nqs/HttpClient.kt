/*
 * Declares sending an OkHttp request whose outcome is reported through a callback rather than
 * returned.
 */
package com.npaw.core.consumers.nqs

import okhttp3.Request

internal interface HttpClient {
    fun sendAsync(request: Request, callback: HttpClientCallback)
}
