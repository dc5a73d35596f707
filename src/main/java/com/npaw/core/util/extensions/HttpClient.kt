/*
 * Builds the analytics HTTP client from an existing OkHttpClient. It adds an Authorization
 * interceptor, then a URL logger, then a 2-second read timeout and a 15-second connect timeout.
 * Interceptors run in the order they are added, so the logger sees the request after the header is
 * set.
 */
package com.npaw.core.util.extensions

import com.npaw.core.options.CoreOptions
import com.npaw.shared.extensions.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal fun OkHttpClient.Builder.defaultReadTimeout() = readTimeout(2L, TimeUnit.SECONDS)

internal fun OkHttpClient.Builder.defaultConnectTimeout() = connectTimeout(15L, TimeUnit.SECONDS)

internal fun OkHttpClient.createAnalyticsOkHttpClient(analyticsOptions: CoreOptions) = newBuilder()
    .nqsAuthorizationInterceptor(analyticsOptions)
    .nqsLoggerInterceptor()
    .defaultReadTimeout()
    .defaultConnectTimeout()
    .build()

internal fun OkHttpClient.Builder.nqsLoggerInterceptor() = addInterceptor { chain ->
    val request = chain.request()
    Log.core.verbose("Sending to NQS: ${request.url}")

    chain.proceed(request)
}

internal fun OkHttpClient.Builder.nqsAuthorizationInterceptor(analyticsOptions: CoreOptions) =
    addInterceptor { chain ->
        var request = chain.request()

        // The options are read on every request, not at build time. Type T with token abc gives "T
        // abc"; a null token sends no header.
        val authorizationHeader = analyticsOptions.authToken?.let { authToken ->
            "${analyticsOptions.authType} $authToken"
        }

        if (authorizationHeader != null) {
            request = request.newBuilder()
                .addHeader("Authorization", authorizationHeader)
                .build()
        }

        chain.proceed(request)
    }
