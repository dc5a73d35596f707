/*
 * Fetches the FastData config for an account over HTTP, unless an external provider already
 * supplies one. requestConfig builds a GET request to the core host's data path, runs it on the IO
 * dispatcher, and parses the body's q field into a FastDataConfig. A network failure or an
 * unparseable body yields the default config instead.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.npaw.NpawPlugin
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.balancer.utils.extensions.await
import com.npaw.core.options.CoreOptions
import com.npaw.shared.core.nqs.Config
import com.npaw.shared.extensions.Log
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

internal class FastDataServiceImpl(
    private val accountCode: String,
    private val defaultConfig: Config,
    private val httpClient: OkHttpClient,
    private val userAgent: String,
    private val coreOptions: CoreOptions,
    private val externalFastDataProvider: FastDataProvider? = null
) : FastDataService {
    /**
     * Reads the debug.npaw.useHttp Android system property by reflection, only once. Any failure,
     * such as the class being absent off Android, leaves it false and keeps https.
     */
    private val useHttpFallback: Boolean by lazy {
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, "debug.npaw.useHttp", "false") as String).toBoolean()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The external provider's config wins over the constructor default whenever it is non-null.
     */
    override val defaultFastDataConfig: Config
        get() = externalFastDataProvider?.fastDataConfig ?: defaultConfig

    private fun buildRequest(): Request {
        val scheme = if (useHttpFallback) "http" else "https"
        val url = HttpUrl.Builder().apply {
            scheme(scheme)
            host(coreOptions.host)
            addPathSegment("data")
            addQueryParameter("outputformat", "json")
            addQueryParameter("accountCode", accountCode)
            addQueryParameter("pluginVersion", NpawPlugin.VERSION)
            // Uses the current time in milliseconds, so each request carries a different query
            // string.
            addQueryParameter("timemark", System.currentTimeMillis().toString())
        }.build()
        return Request.Builder().apply {
            get()
            header("User-Agent", userAgent)
            url(url)
        }.build()
    }

    override suspend fun requestConfig(): Config? = coroutineScope {
        // An external config is returned at once, with no network request.
        val externalConfig = externalFastDataProvider?.fastDataConfig
        // Check if there is an external config
        if (externalConfig != null) {
            return@coroutineScope externalConfig
        }

        val request = buildRequest()
        val response = try {
            val httpResponse = withContext(Dispatchers.IO) {
                httpClient.newCall(request).await()
            }
            // A missing body or a parse failure becomes null here via runCatching instead of
            // throwing, and is handled below.
            httpResponse.body?.string()?.let { string ->
                runCatching {
                    MOSHI.adapter(Response::class.java).fromJson(string)
                        ?: throw IOException("Moshi could not parse $string")
                }.getOrNull()
            }
        } catch (e: Throwable) {
            // Any failure while making the call logs the request and returns the default config.
            Log.core.warn("Failed to get FastData response from $request")
            return@coroutineScope defaultConfig
        }
        if (response == null) {
            Log.core.warn("Failed to parse FastData response from $request")
            defaultConfig
        } else {
            response.config
        }
    }

    @JsonClass(generateAdapter = true)
    data class Response(
        @Json(name = "q") val config: FastDataConfig
    )
}
