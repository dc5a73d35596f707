/*
 * Configures OkHttp clients for the balancer API with fixed read and connect timeouts and three
 * interceptors. Two application interceptors set the Authorization and User-Agent headers. A
 * network interceptor logs each request and replaces a 204 reply with a 200 that carries default
 * Settings as JSON. Application interceptors run first on the way out, so the network interceptor
 * logs the request with both headers already set.
 */
package com.npaw.balancer.utils.extensions

import com.npaw.balancer.models.api.Settings
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody

fun OkHttpClient.Builder.defaultReadTimeout(): OkHttpClient.Builder =
    readTimeout(2, TimeUnit.SECONDS)

fun OkHttpClient.Builder.defaultConnectTimeout(): OkHttpClient.Builder =
    connectTimeout(15, TimeUnit.SECONDS)

fun OkHttpClient.createBalancerApiOkHttpClient(
    jwtAuthType: String,
    jwtToken: String?,
    userAgent: String
): OkHttpClient {
    // newBuilder leaves the receiver unchanged and shares its connection pool and dispatcher with
    // the new client.
    return newBuilder()
        .defaultReadTimeout()
        .defaultConnectTimeout()
        .authInterceptor(jwtAuthType, jwtToken)
        .userAgentInterceptor(userAgent)
        .noContentInterceptor()
        .build()
}

fun OkHttpClient.Builder.noContentInterceptor(): OkHttpClient.Builder =
    addNetworkInterceptor { chain ->
        val request = chain.request()
        Log.getBalancer().verbose("Balancer API Interceptor: Sending $request")
        // Decoded only for the log line; the request that is sent keeps its encoded URL.
        val decodedUrl = URLDecoder.decode(request.url.toString(), StandardCharsets.UTF_8.name())
        Log.getBalancer().verbose(
            "Performing decision request with URL $decodedUrl " +
                    "+ (host: ${request.url.host})"
        )
        val response = chain.proceed(request)
        // A 204 reply carries no body, so it is rebuilt as a 200 whose body is Settings()
        // serialised through MOSHI. Callers then parse default settings instead of an empty body.
        if (response.code == 204) {
            Log.getBalancer().debug("Balancer API Interceptor: Received 204, using default settings")
            val builder = response.newBuilder()
            builder.code(200)
            builder.body(
                MOSHI.toJson(Settings()).toResponseBody(jsonMediaType)
            )
            builder.build()
        } else {
            response
        }
    }

/**
 * header() replaces any existing User-Agent rather than adding a second one.
 */
fun OkHttpClient.Builder.userAgentInterceptor(userAgent: String): OkHttpClient.Builder =
    addInterceptor { chain ->
        chain.proceed(
            chain.request()
                .newBuilder()
                .header(HEADER_NAME_USER_AGENT, userAgent)
                .build()
        )
    }

fun OkHttpClient.Builder.authInterceptor(
    jwtAuthType: String,
    jwtToken: String?
): OkHttpClient.Builder =
    addInterceptor { chain ->
        val requestBuilder = chain.request()
            .newBuilder()
        // A null token adds no header. Otherwise the value is "<type> <token>", so type "Bearer"
        // and token "abc" give "Bearer abc".
        if (jwtToken != null) {
            requestBuilder.header("Authorization", "$jwtAuthType $jwtToken")
        }
        chain.proceed(
            requestBuilder.build()
        )
    }

/**
 * The literal parses, so the substituted body is labelled as UTF-8 JSON.
 */
private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

private const val HEADER_NAME_USER_AGENT = "User-Agent"
