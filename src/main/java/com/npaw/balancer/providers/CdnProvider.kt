/*
 * Routes a player's segment requests to one CDN and keeps that CDN's health figures.
 * getResponseOrNull rewrites each request through redirectedToCdnOrNull and sends it down the
 * interceptor chain. On failure it bans the CDN and counts errors; on success it records the call
 * in activeDownloads, so onResponseBodyEnd, called later for the same Call, can add a timing and
 * size sample. probe uses the same rewriting with isProbe set, then sets or clears the ban from
 * the probe's status code. Banned and unbanned time are tracked by adding the time since
 * bannedRefTicToc to whichever state is current, then moving that reference to now.
 */
package com.npaw.balancer.providers

import android.os.SystemClock
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.ApiInterface
import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.cdn.Parser
import com.npaw.balancer.models.stats.CdnRequestStatus
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.balancer.utils.extensions.onProbeSuccess
import com.npaw.bolina.BolinaService
import com.npaw.plugin.BuildConfig
import com.npaw.shared.core.NpawCore
import com.npaw.shared.extensions.Log
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Takes its name and provider code from info. info, okHttpClient and apiHost are vars, but
 * retrofit and apiInterface are built once at construction, so reassigning okHttpClient or apiHost
 * later does not change the client used by fetchSettingsBlocking.
 */
class CdnProvider(
    private val accountCode: String,
    private val options: BalancerOptions,
    val settings: Settings,
    var info: CdnInfo,
    var coreAnalytics: NpawCore,
    var okHttpClient: OkHttpClient,
    var apiHost: String,
) : Provider(
    options,
    settings,
    info.name,
    info.provider,
) {

    /**
     * Retrofit rejects a base URL with a path that does not end in '/', so apiHost must be a valid
     * base URL or construction throws.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(apiHost)
        .addConverterFactory(MoshiConverterFactory.create(MOSHI))
        .build()

    val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)
    /**
     * Holds calls that got a success code from this CDN. onResponseBodyEnd only samples calls it
     * finds and removes here, so each call is sampled at most once.
     */
    private val activeDownloads: MutableSet<Call> = mutableSetOf()

    /**
     * Returns a builder aimed at this CDN, or null when none can be made: the Bolina proxy is
     * absent or its class is missing, or a sign_all_requests lookup yields no signed URL. Every
     * other path ends in requestBuilder.url with the rewritten URL, which keeps the original
     * headers and method.
     */
    private fun redirectedToCdnOrNull(
        requestBuilder: Request.Builder,
        originalUrl: HttpUrl,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        isProbe: Boolean,
    ): Request.Builder? {
        // Rewrite the original URL so that it points to the CDN
        originalUrl.newBuilder().apply {
            // Set CDN hostname
            info.host?.takeIf { it.isNotBlank() }?.let { host ->
                host(host)
            }
            // Set CDN path
            if (info.provider == "STREBOOS" || info.provider == "STREBOPX") {
                // STREBOOS and STREBOPX need account, profile and bucket in the path
                val profileName = options.profileName ?: "default"
                // Example: account acct, no profile or bucket, and path /live/seg1.ts give
                // /acct/default/default/live/seg1.ts, with the full original URL also passed in
                // orresource.
                val bucketName = options.bucketName ?: "default"
                encodedPath("/$accountCode/$profileName/$bucketName${originalUrl.encodedPath}")
                addQueryParameter(
                    "orresource",
                    originalUrl.toString(),
                )
            } else {
                // For other providers the CDN path is a prefix: path /edge and /v/seg.ts give
                // /edge/v/seg.ts. A null or blank path keeps the original path.
                info.path?.takeIf { it.isNotBlank() }?.let { path ->
                    encodedPath(path + originalUrl.encodedPath)
                }
            }

            // If valid provider add proxy flag
            if (info.provider == "STREBOPX") {
                // STREBOPX gets both the STREBOOS-style path above and this flag.
                addQueryParameter("advanceproxy", "true")
            }

            // Strip path for certain CDNs
            val shouldStripPath: Boolean = options.stripPathForDomainRegex?.any { domainRegexPattern ->
                info.host?.let { host -> Regex(domainRegexPattern).matches(host) } ?: false
            } ?: false
            // Strip some path values before sending the request
            if (shouldStripPath) {
                Log.balancer.debug("Found a match for stripping path...(cdn: ${info.host}, url: $originalUrl)")
                // The path is read back from a built URL, so it already includes the path changes
                // above.
                var encodedPath = build().encodedPath
                options.stripPathRegex?.let { stripRegex ->
                    Regex(stripRegex).find(encodedPath)?.let {
                        // replace swaps every occurrence of the matched text, not just the first
                        // match, for a single '/'. With stripRegex /tok_[a-z0-9]+/ and path
                        // /a/tok_x1/seg.ts, the result is /a/seg.ts.
                        encodedPath = encodedPath.replace(it.value, "/")
                        encodedPath(encodedPath.trim())
                        Log.balancer.debug("Stripped path: $encodedPath")
                    }
                }
            }
        }.also {
            // Codavel v2 (Bolina) - the request is built by the Bolina proxy
            if (info.provider == "CODAVEL" && info.name.contains("BOLINA")) {
                try {
                    // The proxy builds the whole request from the original builder and the
                    // rewritten URL. A null proxy reference returns null without banning.
                    return bolinaProxyReference.get()?.requestBuilder(requestBuilder, it.build())
                } catch (_: NoClassDefFoundError) {
                    Log.balancer.debug("Ignoring Bolina setup because of missing Bolina addon dependency")
                    isBanned = true // Ban because Bolina has not been added but Bolina metadata received
                    probingEnabled = false
                    return null
                }
            }
            // Other providers, with optional URL authentication
            else {
                // Auth applies to normal requests whenever it is enabled, and to probes only when
                // authenticateProbes is true.
                info.auth?.let { authInfo ->
                    if (authInfo.enabled && (!isProbe || info.auth?.authenticateProbes == true)) {
                        // A null or unknown action matches no branch, and the rewritten URL is
                        // used without signing.
                        when (info.auth?.authActionInfo) {
                            "append_to_url" -> {
                                // Each '&' part must hold an '='. For "a=1&b=2" the query gets a=1
                                // and b=2; a part without '=' makes the destructuring throw. The
                                // value runs from the first '=' on, so "s=ab==" keeps "ab==".
                                info.auth?.signedUrlInfo?.token?.split("&")?.forEach { part ->
                                    val (key, value) = part.split("=", limit = 2)
                                    it.addQueryParameter(key, value)
                                }
                            }
                            "sign_all_requests" -> {
                                // Blocking request for a signed URL
                                val cdnInfo: CdnInfo? = fetchSettingsBlocking(
                                    manifestUrl = originalUrl.toString(),
                                    accountCode = accountCode,
                                    profileName = options.profileName,
                                    options = options,
                                )?.providersCdnList?.firstOrNull { cdnInfo ->
                                    cdnInfo.provider == info.provider
                                }
                                // The signed URL replaces the whole rewritten URL, including the
                                // host and path set above. If no provider entry matches or there
                                // is no signedUrl, the result is null and this CDN gives no
                                // request. This blocks the calling thread on a network fetch for
                                // every request that reaches it.
                                return cdnInfo?.auth?.signedUrlInfo?.signedUrl?.let {
                                    requestBuilder.url(it)
                                }
                            }
                        }
                    }
                }
            }
            // Reached when auth is absent, disabled or skipped for a probe, after append_to_url,
            // or for an unknown action.
            return requestBuilder.url(it.build())
        }
    }

    /**
     * Only the network call runs on dispatcher. The measured time covers execute() until the
     * response headers arrive, not the body, because the body is only closed.
     */
    private suspend fun executeProbeAndMeasureResponseTime(
        request: Request,
        client: OkHttpClient,
        dispatcher: CoroutineDispatcher,
        handleResponse: suspend (Response, Long) -> Unit,
    ) {
        // Kept outside withContext so that finally can close the response even if handleResponse
        // throws.
        var response: Response? = null
        try {
            val responseTime = withContext(dispatcher) {
                val requestStartTime = System.currentTimeMillis()
                response = client.newCall(request).execute()
                System.currentTimeMillis() - requestStartTime
            }
            response?.let { handleResponse(it, responseTime) }
        } catch (e: Throwable) {
            // A cancelled probe loop ends here, and does not ban
            if (e is CancellationException) throw e
            // Any other throwable, including one raised by handleResponse, bans the CDN through
            // handleProbeFailure unless its message chain says canceled.
            handleProbeFailure(e)
            Log.balancer.debug("Latency Probe: Failed to fetch headers for $name using $request - $e")
        } finally {
            response?.close()
        }
    }

    /**
     * Probes go to the CDN URL the last segment would use. A GET asks only for the first byte
     * through Range, and FORCE_NETWORK stops a cached copy from answering, so the time is a real
     * round trip.
     */
    private fun createProbeRequest(request: Request, proxyReference: AtomicReference<BolinaService.Proxy?>, method: String): Request? {
        return redirectedToCdnOrNull(request.newBuilder(), request.url, proxyReference, isProbe = true)
            ?.method(method, null)
            ?.apply {
                if (method == "GET") header("Range", "bytes=0-0")
            }?.cacheControl(CacheControl.FORCE_NETWORK)
            ?.build()
    }

    private fun handleProbeSuccess(probeTime: Long) {
        onProbeSuccess()
        // Time is accounted before isBanned is cleared, so the interval up to now is charged to
        // the previous state.
        updateBannedStatusTime()
        isBanned = false
        addSuccessfulLatencyProbe(probeTime)
    }

    private fun handleProbeFailure(e: Throwable) {
        // Cancellations leave both the ban state and its clock untouched.
        if (!e.isCancelException()) {
            updateBannedStatusTime()
            isBanned = true
        }
    }

    /**
     * Example: unbanned, with bannedRefTicToc at 10000 ms and now at 12500 ms, adds 2500 to
     * unbannedTime and moves the reference to 12500. Call it before changing isBanned.
     */
    private fun updateBannedStatusTime() {
        val now = SystemClock.elapsedRealtime()
        if (!isBanned) {
            unbannedTime += now - bannedRefTicToc
        } else {
            bannedTime += now - bannedRefTicToc
        }
        bannedRefTicToc = now
    }

    /**
     * A Bolina CDN is rejected once its moving-average bandwidth is at or below the settings
     * minimum. With no estimate yet, it stays valid if the base check passes. Other providers use
     * the base result unchanged.
     */
    override fun isValid(): Boolean {
        var validity = super.isValid()
        val bolinaBandwidthCondition = emaBandwidthBitsPerSecond?.let {
            it <= settings.bolinaMinimumBandwidthBitsPerSecond
        } ?: false

        val bolinaCondition = !(info.provider == "CODAVEL" && info.name.contains("BOLINA")) || !bolinaBandwidthCondition

        validity = validity && bolinaCondition
        return validity
    }

    /**
     * Applies the same Bolina bandwidth rule as isValid on top of the base testing check.
     */
    override fun isValidForTesting(): Boolean {
        var validity = super.isValidForTesting()

        val bolinaBandwidthCondition = emaBandwidthBitsPerSecond?.let {
            it <= settings.bolinaMinimumBandwidthBitsPerSecond
        } ?: false

        val bolinaCondition = !(info.provider == "CODAVEL" && info.name.contains("BOLINA")) || !bolinaBandwidthCondition

        validity = validity && bolinaCondition
        return validity
    }

    /**
     * Options with null values are left out of the query, while extraData and npawPluginInfo are
     * always sent as true and v carries the build version. runBlocking holds the calling thread
     * until the API replies, and exceptions from the call propagate out of this method.
     */
    fun fetchSettingsBlocking(accountCode: String, profileName: String?, manifestUrl: String, options: BalancerOptions): Settings? {
        val queryParams = listOf(
            "originCode" to options.bucketName,
            "live" to options.isLive.toString(),
            "userAgent" to options.userAgent,
            "protocol" to options.protocol,
            "token" to options.token,
            "nva" to options.nva?.toString(),
            "nvb" to options.nvb?.toString(),
            "dynamicRules" to options.dynamicRules?.toString(),
            "extraData" to "true",
            "npawPluginInfo" to "true",
            "v" to BuildConfig.VERSION_NAME
        ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

        // Whether profileName is null decides which getSignedUrl overload is called.
        return if (profileName == null) {
            runBlocking {
                apiInterface.getSignedUrl(accountCode, manifestUrl, queryParams)
            }
        } else {
            runBlocking {
                apiInterface.getSignedUrl(accountCode, profileName, manifestUrl, queryParams)
            }
        }
    }

    override fun getResponseOrNull(
        chain: Interceptor.Chain,
        call: Call,
        request: Request,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        lastProvider: Provider?,
        statsCollector: StatsCollector,
    ): Response? {
        // Returns null before any rewriting or network use.
        if (!isValid()) return null

        val newRequestOrNull = redirectedToCdnOrNull(request.newBuilder(), request.url, bolinaProxyReference, isProbe = false)
        if (newRequestOrNull == null) {
            Log.balancer.debug("[QA] Could not generate request for $name")
            return null
        }

        val newRequest = newRequestOrNull.build()

        Log.balancer.debug("[QA] Balancer: $name - Redirecting segment ${request.url} to ${newRequest.url}")

        var response: Response? = null
        var isCancel = false
        try {
            // Failures here are logged and counted rather than thrown, which leaves response null.
            response = chain.proceed(newRequest)
        } catch (e: Exception) {
            Log.balancer.debug("Balancer: CDN $name failed for ${newRequest.url} ${newRequest.headers["Range"] ?: ""} - $e")
            // A cancellation is neither counted as a switch nor, below, a reason to ban.
            isCancel = e.isCancelException()
            if (!isCancel) {
                Log.balancer.debug("Incrementing switches due to connectivity errors for CDN $name")
                incrementSwitches()
                incrementSwitchesDueToConnectivity()
                if (isCodavel) {
                    statsCollector.onCodavelFailedResponse(CdnRequestStatus.FAILED_DUE_TO_CONNECTIVITY)
                }
            }
        }

        val code = response?.code
        // A missing response or any 4xx or 5xx counts as an error. The status counters skip null.
        if (code == null || code in 400..599) {
            Log.balancer.debug("[QA] Balancer: Failure response code ($code) from $name for ${newRequest.url} ${newRequest.headers["Range"] ?: ""}")
            errors += 1
            updateStatusCodeCounters(code)

            // Ban on connectivity errors that are not cancellations and on 400..589 responses
            val shouldBan = (response == null && !isCancel) || (code in 400..589)

            // For example, a 503 bans, while a cancelled call with no response only adds to
            // errors.
            if (shouldBan) {
                // Account the time spent in the current state before banning
                if (!isBanned) {
                    val now = SystemClock.elapsedRealtime()
                    unbannedTime += now - bannedRefTicToc
                    bannedRefTicToc = now
                } else {
                    val now = SystemClock.elapsedRealtime()
                    bannedTime += now - bannedRefTicToc
                    bannedRefTicToc = now
                }
                isBanned = true
            }
            // The failed response is closed and null is returned, so the caller never gets its
            // body.
            response?.close()

            // Connectivity failures were already counted as switches in the catch block, so this
            // counts only HTTP errors.
            if (response != null) {
                Log.balancer.debug("Incrementing switches due to HTTP errors for CDN $name")
                incrementSwitches()
                incrementSwitchesDueToError()
                if (isCodavel) {
                    statsCollector.onCodavelFailedResponse(CdnRequestStatus.FAILED_DUE_TO_ERROR)
                }
            }
            response = null
        } else {
            Log.balancer.debug("[QA] Balancer: Success response code ($code) from $name for ${newRequest.url} ${newRequest.headers["Range"] ?: ""}")
            updateStatusCodeCounters(code)
            // Registered so that onResponseBodyEnd will sample this call.
            activeDownloads.add(call)
            // Rebuilt so that response.request reports the original request rather than the CDN
            // one.
            response = response!!.newBuilder().request(request).build()
        }
        return response
    }

    override fun onSuccessfulResponse(originalRequest: Request, response: Response) {
        super.onSuccessfulResponse(originalRequest, response)

        // Cache status comes from the provider's parser. A null parser or any other status changes
        // neither counter.
        when (info.parser?.cache?.status(response)) {
            Parser.Cache.Status.HIT -> {
                cacheHitResponseCount += 1
            }
            Parser.Cache.Status.MISS -> {
                cacheMissResponseCount += 1
            }
            else -> Unit // Ignore
        }
    }

    override fun onResponseBodyEnd(call: Call, request: Request, responseTimeMilliseconds: Long, responseBodyBytes: Long) {
        // remove both tests and clears membership, so a body end for a call that failed, or a
        // second report for the same call, is ignored.
        if (!activeDownloads.remove(call)) {
            // No active download has been started - ignoring response
            return
        }

        val url = request.url
        // Negative sizes here, and empty bodies below, are dropped without adding a sample.
        if (responseBodyBytes < 0) {
            Log.balancer.debug("Cdn: Invalid response body size for request $url")
            return
        }

        if (responseBodyBytes == 0L) {
            Log.balancer.debug("Cdn: Empty response body for request $url")
            return
        }

        // The sample uses the URL of call.request(), the request the call was created with, rather
        // than the request parameter.
        addSuccessfulResponse(
            requestUrl = call.request().url,
            responseTimeMilliseconds = responseTimeMilliseconds,
            responseBodyBytes = responseBodyBytes,
        )
    }

    /**
     * Does nothing if no probe request can be built. probeMethod persists across probes, so once a
     * server answers a ranged GET with a success or redirect code other than 206, later probes use
     * HEAD.
     */
    override suspend fun probe(
        lastDownloadedVideoSegmentRequest: Request,
        probeHTTPClient: OkHttpClient,
        bolinaProxyReference: AtomicReference<BolinaService.Proxy?>,
        ioDispatcher: CoroutineDispatcher,
    ) {
        createProbeRequest(lastDownloadedVideoSegmentRequest, bolinaProxyReference, probeMethod)?.let { probeRequest ->
            Log.balancer.debug("Latency Probe: Fetching headers for $name using $probeRequest")
            executeProbeAndMeasureResponseTime(probeRequest, probeHTTPClient, ioDispatcher) { response, probeTime ->
                // Fallback to HEAD for servers that don't support the Range header
                if (probeMethod == "GET" && response.code != 206 && response.code in 200 until 400) {
                    probeMethod = "HEAD"
                }
                handleProbeSuccess(probeTime)
                // handleProbeSuccess has just cleared the ban, and this line then sets it from the
                // status code. When auth is on but probes go unsigned, 403 also counts as
                // reachable, so 200 and 403 unban while 404 bans. Otherwise only 2xx unbans.
                isBanned = info.auth?.let { authInfo ->
                    when {
                        authInfo.enabled && info.auth?.authenticateProbes != true -> response.code !in 200..299 && response.code != 403
                        else -> response.code !in 200..299
                    }
                } ?: (response.code !in 200..299)
            }
        }
    }

    /**
     * Charges the time since the last reference point to the current state without changing that
     * state, which brings both totals up to now.
     */
    internal fun updateAvailability() {
        val now = SystemClock.elapsedRealtime()

        if (!isBanned) {
            unbannedTime += now - bannedRefTicToc
            bannedRefTicToc = now
        } else {
            bannedTime += now - bannedRefTicToc
            bannedRefTicToc = now
        }
    }

    /**
     * Null and codes outside 100..599 are not counted. Each counter starts as null and becomes 1
     * on its first hit.
     */
    internal fun updateStatusCodeCounters(statusCode: Int?) {
        statusCode ?: return
        when (statusCode) {
            in 100..199 -> http1xxResponses = (http1xxResponses ?: 0) + 1
            in 200..299 -> http2xxResponses = (http2xxResponses ?: 0) + 1
            in 300..399 -> http3xxResponses = (http3xxResponses ?: 0) + 1
            in 400..499 -> http4xxResponses = (http4xxResponses ?: 0) + 1
            in 500..599 -> http5xxResponses = (http5xxResponses ?: 0) + 1
        }
    }

    /**
     * Matches an IOException whose message contains "canceled" in any letter case, and checks the
     * cause chain recursively. For example, an exception wrapping IOException("Canceled") counts
     * as a cancellation.
     */
    fun Throwable?.isCancelException(): Boolean {
        this ?: return false
        if (this is IOException
            && this.message?.lowercase()?.contains("canceled") == true
        ) return true
        return cause?.isCancelException() ?: false
    }
}
