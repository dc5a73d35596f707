/*
 * Sends a player's OkHttp traffic through a balancer interceptor that chooses, request by request,
 * whether the provider loader handles a request or it goes straight to the network. When a main
 * manifest request passes through, a decision call to the balancer API is made. Its Settings are
 * published in a state flow, mirrored into core common variables and stats, and passed to the
 * provider loader and every provider factory. The current manifest's settings are also refreshed
 * on a timer when updateTime is positive. A per-manifest timestamp map, guarded by
 * synchronized(this), throttles repeat decisions. destroy() makes the interceptor pass traffic
 * through at once and tears down collaborators in the background.
 */
package com.npaw.balancer

import android.content.Context
import android.os.SystemClock
import com.npaw.balancer.analytics.BalancerAdapter
import com.npaw.balancer.diagnostics.BalancerDiagnostics
import com.npaw.balancer.models.api.ApiInterface
import com.npaw.balancer.models.api.DynamicRules
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.providers.CdnProviderFactory
import com.npaw.balancer.providers.P2pProviderFactory
import com.npaw.balancer.providers.ProviderFactory
import com.npaw.balancer.providers.ProviderLoader
import com.npaw.balancer.stats.BalancerOkHttpEventListener
import com.npaw.balancer.stats.BalancerStatsProvider
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.balancer.utils.extensions.createBalancerApiOkHttpClient
import com.npaw.balancer.utils.extensions.isAudio
import com.npaw.balancer.utils.extensions.isManifest
import com.npaw.balancer.utils.extensions.isManifestSpecialDelimiters
import com.npaw.balancer.utils.extensions.isSubtitles
import com.npaw.balancer.utils.extensions.isVideo
import com.npaw.balancer.utils.network.CompositeEventListener
import com.npaw.core.util.extensions.Log as CoreLog
import com.npaw.plugin.BuildConfig
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.core.NpawCore
import com.npaw.shared.diagnostics.DiagnosticOptions
import com.npaw.shared.extensions.Log
import java.util.regex.PatternSyntaxException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The API endpoint comes from the debug.npaw.balancerApi system property when it is not blank,
 * otherwise from options.isDev. The balancer API client is derived from okHttpClient with the JWT
 * settings and user agent. providerFactories is built once here and shared by diagnostics, the
 * provider loader and the event listener.
 */
class Balancer(
    val accountCode: String,
    override val options: BalancerOptions,
    val context: Context,
    defaultDiagnosticOptions: DiagnosticOptions,
    okHttpClient: OkHttpClient = OkHttpClient(),
    userAgent: String,
    coreAnalytics: NpawCore,
    eventConsumer: EventConsumer,
    httpMethod: HttpMethod,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val statsCollector: StatsCollector = StatsCollector(),
    private val npawEndpoint: String = Log.getSystemProperty("debug.npaw.balancerApi", "").ifBlank { null } ?: if (options.isDev) "https://stage-balancer.example/" else "https://balancer-api.example/",
    private val balancerApiOkHttpClient: OkHttpClient = okHttpClient.createBalancerApiOkHttpClient(options.jwtAuthType, options.jwtToken, userAgent),
    private val providerFactories: List<ProviderFactory> = run {
        // Order matters: the P2P factory, when present, comes before the CDN factory, and later
        // callbacks iterate in this order.
        val providerFactories = mutableListOf<ProviderFactory>()

        // add P2P addon module ProviderFactory if available
        try {
            // Only probes whether the P2P addon class is on the classpath; a
            // ClassNotFoundException leaves the list without a P2P factory.
            Class.forName("com.npaw.p2p.P2PPluginInfo")
            providerFactories.add(
                P2pProviderFactory(
                    accountCode,
                    options,
                    context,
                    statsCollector,
                    coreAnalytics
                )
            )
            
            Log.getBalancer().debug("Adding P2P provider factory")
        } catch (exception: ClassNotFoundException) {
            Log.getBalancer().debug("Skipping P2P provider factory creation because of missing P2P addon dependency")
        }

        Log.getBalancer().debug("Adding CDN provider factory")
        // The CDN factory is added in every case, so the list holds one or two factories.
        providerFactories.add(
            CdnProviderFactory(
                accountCode,
                options,
                coreAnalytics,
                balancerApiOkHttpClient,
                npawEndpoint
            )
        )

        // toList returns a read-only list, so the set of factories cannot change after
        // construction.
        return@run providerFactories.toList()
    }
): BalancerStatsProvider {

    /** The manifest settings. Updates on reload manifest API settings */
    override val currentSettings: Settings
        get() = manifestSettingsState.value

    // Also sent to the API as the "v" extra in every decision request.
    override val version: String = BuildConfig.VERSION_NAME

    // Holds the caller's client and a wrapped copy with the balancer interceptor, so the client
    // can be swapped later through setCustomOkHttpClient.
    private val okHttpClientProvider = OkHttpClientProvider(okHttpClient)

    // Read on each access, so it reflects the latest custom client; references obtained earlier
    // keep the previous wrapped client.
    val client get() = okHttpClientProvider.balancerClient

    val diagnostics = BalancerDiagnostics(this, defaultDiagnosticOptions, eventConsumer, providerFactories)

    private val balancerAdapter = BalancerAdapter(
        balancerStatsProvider = this,
        eventConsumer = eventConsumer,
        httpMethod = httpMethod,
        coreAnalytics = coreAnalytics,
        balancerDiagnostics = diagnostics,
        statsCollector = statsCollector
    )

    // Mutable so that the core used for common variables and device info can be replaced after
    // construction.
    internal var core: NpawCore = coreAnalytics

    // With a SupervisorJob, a failed decision coroutine does not cancel the periodic refresh or
    // other decisions. Uncaught failures reach the handler, which records them as a failed
    // decision.
    private val apiScope = run {
        CoroutineScope(
            SupervisorJob() +
                defaultDispatcher +
                CoroutineExceptionHandler { _, exception ->
                    Log.getBalancer().error(exception.toString())
                    onFailedDecision(exception)
                }
        )
    }

    // DECISION_FINISHED is set back to true even on failure, because a started decision sets it to
    // false first.
    private fun onFailedDecision(throwable: Throwable) {
        diagnostics.registerApiThrowable(throwable)
        core.registerCommonVariable(PRODUCT_KEY, DECISION_FINISHED, true)
        statsCollector.onFailedApiResponse()
    }

    // Maps manifest URL to the elapsedRealtime of its last completed decision. It is replaced
    // wholesale during cleanup, which is why it is a var.
    private var manifestCallTimestamps = mutableMapOf<String, Long>()
    // Upper bound on entries kept in manifestCallTimestamps after each completed decision.
    private val maxManifestsInMap = 10

    // Uses the JWT-configured client, not the intercepting one, so decision calls never pass
    // through intercept.
    internal val api: ApiInterface = Retrofit.Builder()
        .client(balancerApiOkHttpClient)
        .baseUrl(npawEndpoint)
        .addConverterFactory(MoshiConverterFactory.create(MOSHI))
        .build()
        .create(ApiInterface::class.java)

    private var previousManifestUrlString: String? = null
    internal var currentManifestUrlString: String? = null

    // Holds default Settings until the first decision completes. intercept reads it through
    // currentSettings.
    private val manifestSettingsState = MutableStateFlow(
        Settings()
    )

    var destroyed = false
        private set

    // Set only when an API response carries diagnostic tool options; later responses without them
    // leave the previous value in place.
    internal var diagnosticsFromApi: DiagnosticOptions? = null

    private val providerLoader = ProviderLoader(
        accountCode,
        options,
        context,
        providerFactories,
        statsCollector,
        diagnostics,
        coreAnalytics,
        okHttpClientProvider,
        defaultDispatcher,
        ioDispatcher
    )

    // Runs after every property above is initialised, including providerLoader, which a decision
    // launched here may reach. forceDecisionCall fetches a decision for the "/" resource before
    // any manifest is seen.
    init {
        if (options.forceDecisionCall) {
            reloadManifestApiSettings("/", SystemClock.elapsedRealtime())
        }

        // periodically refresh the settings of the current manifest
        if (options.updateTime > 0L) {
            // The loop reloads whatever manifest was seen last, once every updateTime seconds;
            // until a manifest arrives it only waits. Each reload still goes through the
            // per-manifest interval check in onReloadManifestApiSettings.
            apiScope.launch {
                while (isActive) {
                    currentManifestUrlString?.let {
                        reloadManifestApiSettings(it, SystemClock.elapsedRealtime())
                    }
                    delay(options.updateTime.toDuration(DurationUnit.SECONDS))
                }
            }
        }
    }

    // Optional values are turned into pairs and nulls are dropped by listOfNotNull, so absent
    // options are not sent at all. dynamicRules and authData are sent as Moshi JSON strings, and
    // nva/nvb go through toLong before being sent as text. The call can produce null, which the
    // caller replaces with default Settings.
    private suspend fun fetchManifestApiSettings(
        manifestUrlString: String
    ) = coroutineScope {
        Log.getBalancer().debug(
            "Fetching API Settings (profile=${options.profileName}) for $manifestUrlString"
        )
        
        // When core has no device string this is null, and the deviceInfo extra is omitted.
        val deviceInfo = core.getCommonVariable(
            productKey = "deviceAnalytics",
            variableKey = "deviceString"
        ) as String?

        val extras = listOfNotNull(
            options.bucketName?.let { "originCode" to it },
            "live" to options.isLive.toString(),
            options.userAgent?.let { "userAgent" to it },
            options.protocol?.let { "protocol" to it },
            options.token?.let { "token" to it },
            options.nva?.toLong()?.let { "nva" to it.toString() },
            options.nvb?.toLong()?.let { "nvb" to it.toString() },
            options.dynamicRules?.let { dynamicRules ->
                "dynamicRules" to MOSHI.adapter(DynamicRules::class.java).toJson(dynamicRules)
            },
            options.authData?.let { authData ->
                "authData" to MOSHI.adapter(Map::class.java).toJson(authData)
            },
            "extraData" to true.toString(),
            "npawPluginInfo" to true.toString(),
            "v" to version,
            deviceInfo?.let { "deviceInfo" to it }
        ).toMap()

        // The blocking network call runs on ioDispatcher. The overload with profileName is used
        // only when a profile is configured.
        val resp = withContext(ioDispatcher) {
            val profileName = options.profileName
            if (profileName == null)
                api.getCdnList(
                    accountCode = accountCode,
                    resource = manifestUrlString,
                    options = extras
                )
            else
                api.getCdnList(
                    accountCode = accountCode,
                    profileName = profileName,
                    resource = manifestUrlString,
                    options = extras
                )
        }

        Log.getBalancer().debug("Fetched API Settings (profile=${options.profileName}): $resp")

        resp
    }

    // The current URL is recorded before the duplicate check, so it is updated even when the
    // reload is skipped. A reload is skipped only when the URL repeats, the last decision's wait
    // time has not passed, and periodic updates are off. Otherwise the decision is launched on
    // apiScope and this returns at once, so the request is not delayed.
    private fun reloadManifestApiSettings(
        manifestUrlString: String,
        requestStartTime: Long,
    ) {
        previousManifestUrlString = currentManifestUrlString
        currentManifestUrlString = manifestUrlString

        if (currentManifestUrlString == previousManifestUrlString &&
            currentSettings.withinDecisionCallWaitTime &&
            options.updateTime == 0L
        ) {
            Log.getBalancer().info {
                "Ignoring API Settings reload for $currentManifestUrlString due to" +
                        " same API Settings fetched ${currentSettings.durationSinceInitMilliseconds / 1000.0} seconds ago," +
                        " with a wait time until next API Settings of" +
                        " ${currentSettings.cdnTimeoutSettings.decisionCallWaitTime / 1000.0} seconds"
            }

            return
        }

        apiScope.launch {
            onReloadManifestApiSettings(manifestUrlString, requestStartTime)
        }
    }

    // Same check as reloadManifestApiSettings, but the decision runs inside runBlocking on the
    // calling OkHttp thread. The request therefore waits for the signed decision. Exceptions reach
    // the caller rather than apiScope's handler.
    private fun reloadBlockingManifestApiSettings(
        manifestUrlString: String,
        requestStartTime: Long,
    ) {
        runBlocking {
            previousManifestUrlString = currentManifestUrlString
            currentManifestUrlString = manifestUrlString

            if (currentManifestUrlString == previousManifestUrlString &&
                currentSettings.withinDecisionCallWaitTime &&
                options.updateTime == 0L
            ) {
                Log.getBalancer().info {
                    "[SignedManifest] Ignoring API Settings reload for $currentManifestUrlString due to" +
                            " same API Settings fetched ${currentSettings.durationSinceInitMilliseconds / 1000.0} seconds ago," +
                            " with a wait time until next API Settings of" +
                            " ${currentSettings.cdnTimeoutSettings.decisionCallWaitTime / 1000.0} seconds"
                }

                return@runBlocking
            }

            Log.getBalancer().debug("[SignedManifest] Processing decision on blocking scope.")

            onReloadManifestApiSettings(manifestUrlString, requestStartTime)
        }
    }

    // Throttles per manifest against the interval from the settings in force before this decision.
    // For example, with an interval of 60000 ms, a last call at 100000 and a request at 130000,
    // 30000 < 60000 and the call is skipped.
    private suspend fun onReloadManifestApiSettings(manifestUrlString: String, requestStartTime: Long) {
        val reloadIntervalMs = currentSettings.decisionReloadIntervalPerManifestMilliseconds

        synchronized(this) { manifestCallTimestamps[manifestUrlString] }?.let { lastCallTime ->
            val timeSinceLastCall = requestStartTime - lastCallTime
            if (timeSinceLastCall < reloadIntervalMs) {
                Log.getBalancer().debug(
                    "[Decision] Skipping API call (decision) for $manifestUrlString as it was successfully called ${timeSinceLastCall}ms ago (minimum reload interval: ${reloadIntervalMs}ms)"
                )
                return
            }
        }

        // Marks a decision in progress and clears the previous profile, bucket and switching
        // variables, so stale values are not read while the fetch runs.
        core.registerCommonVariable(
            PRODUCT_KEY,
            DECISION_FINISHED,
            false
        )

        core.unregisterCommonVariable(
            productKey = PRODUCT_KEY,
            variableKey = PROFILE_NAME
        )

        core.unregisterCommonVariable(
            productKey = PRODUCT_KEY,
            variableKey = BUCKET_NAME
        )

        core.unregisterCommonVariable(
            productKey = PRODUCT_KEY,
            variableKey = AS_ENABLED
        )

        // A null response is replaced by default Settings.
        val manifestSettings = fetchManifestApiSettings(
            manifestUrlString
        ) ?: Settings()

        // Published before the common variables below are registered, so intercept can use the new
        // settings slightly earlier.
        manifestSettingsState.value = manifestSettings
        if (manifestSettings.diagnosticTool != null) {
            // Diagnostics timing restarts only when the API sends diagnostic tool options.
            diagnostics.updateStartTime()
            diagnosticsFromApi = manifestSettings.diagnosticTool
        }

        diagnostics.registerManifestApiSettings(manifestSettings)

        // Only raises the global log level; nothing here lowers it again.
        if (manifestSettings.debug == true) {
            CoreLog.level = CoreLog.Level.VERBOSE
        }

        options.profileName?.let {
            core.registerCommonVariable(
                productKey = PRODUCT_KEY,
                variableKey = PROFILE_NAME,
                value = it
            )
        }

        options.bucketName?.let {
            core.registerCommonVariable(
                productKey = PRODUCT_KEY,
                variableKey = BUCKET_NAME,
                value = it
            )
        }

        // True only when a switching method is active and the API announced at least one CDN.
        core.registerCommonVariable(
            productKey = PRODUCT_KEY,
            variableKey = AS_ENABLED,
            value = manifestSettings.activeSwitching != SwitchingMethod.NONE && manifestSettings.providersCdnList.isNotEmpty()
        )

        core.registerCommonVariable(
            productKey = PRODUCT_KEY,
            variableKey = DECISION_FINISHED,
            value = true
        )

        // Entries older than one reload interval are dropped, then the oldest are evicted until
        // fewer than 10 remain, so adding this URL keeps the map at 10 or fewer. For example, 10
        // fresh entries lose the oldest, leaving 9, and adding this one brings it back to 10.
        val now = SystemClock.elapsedRealtime()
        val decisionReloadIntervalBeforeClean = now - reloadIntervalMs
        // Decisions can finish on several threads at once
        val removedKeys = synchronized(this) {
            val previousManifestKeys = manifestCallTimestamps.keys.toSet()

            manifestCallTimestamps = manifestCallTimestamps
                .filterValues { it > decisionReloadIntervalBeforeClean }
                .toMutableMap()

            while (manifestCallTimestamps.size >= maxManifestsInMap) {
                manifestCallTimestamps.entries
                    .minByOrNull { it.value }
                    ?.let { manifestCallTimestamps.remove(it.key) }
            }

            // Stores the completion time, not requestStartTime, so the throttle window is measured
            // from when the decision finished.
            manifestCallTimestamps[manifestUrlString] = now

            // The set difference gives the evicted keys, which are logged outside the lock. A URL
            // that is evicted and then re-added here does not appear among them.
            previousManifestKeys - manifestCallTimestamps.keys
        }
        removedKeys.forEach {
            Log.getBalancer().verbose(
                "[Decision] Removed $it from reload limit map due to expiration or size limit (decision)"
            )
        }
        Log.getBalancer().verbose("[Decision] Added / updated $manifestUrlString to reload limit map")

        // cdnPriority is the first announced CDN's name, or null when the list is empty. The
        // latency counts from requestStartTime, so it includes any time spent before the coroutine
        // started.
        statsCollector.responseUUID = manifestSettings.UUID
        statsCollector.activeSwitching = manifestSettings.activeSwitching
        statsCollector.cdnPriority = manifestSettings.providersCdnList.firstOrNull()?.name
        statsCollector.announcedCdns = manifestSettings.providersCdnList.size
        val requestEndTime = SystemClock.elapsedRealtime()
        statsCollector.onSuccessfulApiResponse(requestEndTime - requestStartTime)

        // The loader is updated before the factories, which follow list order with P2P first when
        // present.
        providerLoader.onManifestAPISettings(manifestSettings)
        providerFactories.forEach {
            it.onManifestApiSettings(manifestSettings, manifestUrlString)
        }

        Log.getBalancer().debug("[Decision] Reloaded API Settings for $manifestUrlString: $manifestSettings")
    }

    // Returns either a plain pass-through response or the provider loader's response. Once
    // destroyed, every request goes straight to the network.
    internal fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        if (destroyed) {
            return chain.proceed(request)
        }

        val requestUrl = request.url

        // Special-delimiter manifest detection applies only when allowSpecialDelimitersInUrl is
        // set.
        val isMainManifest =
            (options.allowSpecialDelimitersInUrl && requestUrl.isManifestSpecialDelimiters())
                    || requestUrl.isManifest()

        if (isMainManifest) {
            val requestStartTime = SystemClock.elapsedRealtime()

            // Signed manifests wait for the decision, then fall through to the balancing checks
            // below. With balanceManifests, the decision runs in the background and the manifest
            // itself may then be balanced. Otherwise the manifest is fetched directly and
            // returned.
            if (options.signManifestUsingApi) {
                try {
                    reloadBlockingManifestApiSettings(
                        manifestUrlString = requestUrl.toString(),
                        requestStartTime = requestStartTime
                    )
                } catch (e: Throwable) {
                    Log.getBalancer().warn("Could not reload signed manifest.")
                    // Handled here because the blocking path bypasses apiScope's exception
                    // handler.
                    onFailedDecision(e)
                }

            } else if (options.balanceManifests) {
                reloadManifestApiSettings(
                    manifestUrlString = requestUrl.toString(),
                    requestStartTime = requestStartTime
                )
            } else {
                reloadManifestApiSettings(
                    manifestUrlString = requestUrl.toString(),
                    requestStartTime = requestStartTime
                )

                val response = chain.proceed(request)

                try {
                    // peekBody copies up to the whole body into memory without consuming it, so
                    // the player can still read the response.
                    val body = response.peekBody(Long.MAX_VALUE).string()
                    statsCollector.onNewManifest(body)
                } catch (e: Throwable) {
                    Log.getBalancer().warn("Could not parse manifest content : $e")
                }

                return response
            }
        }

        // Checked against the latest settings, so until a decision enables switching, nothing past
        // this point is balanced.
        if (manifestSettingsState.value.activeSwitching == SwitchingMethod.NONE) {
            Log.getBalancer().verbose("Bypassed $requestUrl because active switching is disabled")
            return chain.proceed(request)
        }

        // Video is always eligible, and audio and subtitles only when enabled. When
        // balanceManifests is on, every request gets past this gate regardless of type.
        val isVideo = requestUrl.isVideo()
        val isAudio = requestUrl.isAudio() && options.balanceAudio
        val isSubtitles = requestUrl.isSubtitles() && options.balanceSubtitles
        val isMainManifestInterceptionEnabled = options.balanceManifests

        if (!isVideo && !isAudio && !isSubtitles && !isMainManifestInterceptionEnabled) {
            return chain.proceed(request)
        }

        // A single snapshot is used for the host check and the loader, so a decision completing
        // meanwhile cannot mix two Settings in one request.
        val manifestSettings = currentSettings

        // allowed hosts for interception = current CDN hosts + domain whitelist
        val domainWhitelist = options.domainWhitelist?.filterNotNull() ?: emptyList()
        val allowedInterceptionHosts = manifestSettings.activeCdnHostSet
            .plus(domainWhitelist)
        val domainWhitelistRegex = options.domainWhitelistRegex?.filterNotNull() ?: emptyList()

        // A host qualifies by exact membership in the active CDN hosts or the whitelist, or when a
        // regex matches the entire host, since matches requires a full match. Patterns are
        // compiled on every request. An invalid pattern counts as no match.
        val domainIsWhitelisted = requestUrl.host in allowedInterceptionHosts
                || domainWhitelistRegex
            .any { regexPattern ->
                try {
                    Regex(regexPattern).matches(requestUrl.host)
                } catch (e: PatternSyntaxException) {
                    Log.getBalancer().verbose("Ignoring invalid regex pattern: $regexPattern")
                    false
                }
            }

        if (!domainIsWhitelisted) {
            Log.getBalancer().warn("Bypassed $requestUrl because its host is not one of the " +
                    "currently active CDN hosts: ${manifestSettings.activeCdnHostSet}, nor one of " +
                    "the whitelisted domains $domainWhitelist, nor matches the whitelist " +
                    "regex patterns $domainWhitelistRegex")

            return chain.proceed(request)
        }

        Log.getBalancer().debug("Intercepted - $requestUrl")
        diagnostics.registerRequestIntercept()

        // The loader decides which provider serves the request using the snapshot settings.
        return providerLoader.intercept(
            chain = chain,
            settings = manifestSettings,
        )
    }

    // Assigning the client rebuilds the wrapped balancer client through the provider's setters.
    fun setCustomOkHttpClient(okHttpClient: OkHttpClient) {
        okHttpClientProvider.okHttpClient = okHttpClient
    }

    // Computed by statsCollector on each access.
    override val stats: BalancerStats get() = statsCollector.getStats()

    // Calling this more than once has no effect. The flag is set first, so intercept passes
    // traffic through immediately. Teardown runs on apiScope and the scope is cancelled after it
    // completes, which also stops the periodic refresh. diagnostics.report runs synchronously and
    // may finish before teardown does.
    fun destroy() {
        if (destroyed) return

        Log.getBalancer().warn("CDN Balancer instance destroyed through destroy()")
        destroyed = true

        apiScope.launch {
            balancerAdapter.destroy()
            providerLoader.destroy()
            providerFactories.forEach { it.destroy() }
            statsCollector.shutdown()
        }.invokeOnCompletion {
            try {
                apiScope.cancel("CDN Balancer instance destroyed through destroy()")
            } catch (e: Exception) {
                Log.getBalancer().error("CDN Balancer instance error on destroy(): $e")
            }
        }

        diagnostics.report()
    }

    // An inner class, so the wrapped client can call this Balancer's intercept and reach its
    // providerFactories.
    inner class OkHttpClientProvider(initialClient: OkHttpClient) {
        var okHttpClient: OkHttpClient = initialClient
            set(value) {
                // Assigning here goes through balancerClient's private setter, which wraps the
                // value, so both clients stay in step.
                balancerClient = value
                field = value
            }

        var balancerClient: OkHttpClient = buildBalancerClient(initialClient)
            private set(value) {
                field = buildBalancerClient(value)
            }

        private fun buildBalancerClient(okHttpClient: OkHttpClient): OkHttpClient {
            // The original event listener factory is kept alongside the balancer listener through
            // CompositeEventListener, so the caller's own listener keeps receiving events.
            return okHttpClient
                .newBuilder()
                .addInterceptor { chain -> this@Balancer.intercept(chain) }
                .eventListenerFactory(
                    CompositeEventListener.Factory(
                        listOf(
                            okHttpClient.eventListenerFactory,
                            BalancerOkHttpEventListener.Factory(providerFactories)
                        )
                    )
                )
                .build()
        }
    }

    // Key names under which decision state is registered as core common variables for the
    // "balancer" product.
    companion object {
        const val PRODUCT_KEY = "balancer"
        const val PROFILE_NAME = "profileName"
        const val BUCKET_NAME = "bucketName"
        const val AS_ENABLED = "activeSwitching"
        const val DECISION_FINISHED = "decisionFinished"
        const val LAST_USED_CDN = "lastUsedCDN"
    }
}
