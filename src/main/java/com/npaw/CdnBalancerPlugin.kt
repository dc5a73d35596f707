/*
 * Connects a Balancer and a CoreAnalytics instance to a legacy analytics Plugin, built only
 * through Builder. Assigning legacyPlugin adds a will-send listener to its init, start and stop
 * requests. On init and start, while the balancer reports a finished decision with active
 * switching, the listener tags the content CDN as "ACTVSWIT". It also installs a Transform that
 * captures the legacy session root, view code and host. CoreAnalytics reads those captured values
 * through the FastDataConfig getters, so its session follows the legacy one. Diagnostics are
 * reported once from a background coroutine after the trigger timeout, and again on every stop
 * request.
 */
package com.npaw

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.SystemClock
import com.npaw.balancer.Balancer
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.core.CoreAnalytics
import com.npaw.core.consumers.nqs.fastdata.FastDataConfig
import com.npaw.core.consumers.nqs.fastdata.FastDataService
import com.npaw.core.options.CoreOptions
import com.npaw.core.util.extensions.Log
import com.npaw.core.util.extensions.createAnalyticsOkHttpClient
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod
import com.npaw.shared.diagnostics.DiagnosticOptions
import com.npaw.shared.extensions.Log as SharedLog
import com.npaw.youbora.lib6.comm.Request
import com.npaw.youbora.lib6.comm.transform.Transform
import com.npaw.youbora.lib6.plugin.Plugin
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * You can use this plugin to load balance your content between CDNs.
 * Create it through [Builder] with the account code and the application.
 */
class CdnBalancerPlugin private constructor(
    val accountCode: String,
    val balancerOptions: BalancerOptions,
    val balancerDiagnosticOptions: BalancerDiagnosticOptions,
    val application: Application,
    analyticsUserAgent: String,
    logLevel: Log.Level = Log.Level.ERROR,
) : NPAWBalancer {
    /**
     * Runs before the property initializers below it, so the chosen log level already applies
     * while the clients, core and balancer are created.
     */
    init {
        Log.level = logLevel
    }

    /**
     * Fallback diagnostic options, taken from the builder's balancer settings with video and ad
     * analytics diagnostics turned off.
     */
    private val diagnosticOptions: DiagnosticOptions = com.npaw.balancer.diagnostics.DiagnosticOptions(
        balancerEnabled = balancerDiagnosticOptions.balancerEnabled,
        videoAnalyticsEnabled = false,
        adAnalyticsEnabled = false,
        reportTriggerTimeoutMilliseconds = balancerDiagnosticOptions.reportTriggerTimeoutMilliseconds,
    )

    /**
     * The balancer uses this client directly, and the analytics client is derived from it.
     */
    private val httpClient = OkHttpClient()

    /**
     * Both values are getters read at every access, so they follow whatever the transformer last
     * captured; before any capture, host is an empty string and token is null.
     */
    private val fastDataConfig = object : FastDataConfig() {
        override val host: String
            get() = legacyHost ?: ""

        override val token: String?
            get() = legacySession
    }

    /**
     * Mutable options shared by the analytics HTTP client and CoreAnalytics; host starts empty and
     * no auth token is set here.
     */
    private val coreOptions = object : CoreOptions {
        override var host = ""
        override var deviceIsAnonymous = false
        override var deviceId: String? = null
        override var isEnabled = true
        override var authType = "Bearer"
        override var authToken: String? = null
    }

    private val analyticsHttpClient = httpClient.createAnalyticsOkHttpClient(coreOptions)

    /**
     * Returns the same legacy-backed config as the default and from requestConfig, so requesting a
     * config never fetches anything here.
     */
    private val fastDataService = object : FastDataService {
        override val defaultFastDataConfig: FastDataConfig get() = fastDataConfig

        override suspend fun requestConfig(): FastDataConfig? {
            return fastDataConfig
        }
    }

    /**
     * Shared with the Balancer below, and queried by the will-send listener for the balancer's
     * common variables.
     */
    val core = CoreAnalytics(
        accountCode = accountCode,
        userAgent = analyticsUserAgent,
        httpClient = analyticsHttpClient,
        coreOptions = coreOptions,
        application = application,
        fastDataService = fastDataService,
    )

    /**
     * Legacy state written only by the transformer and by its reset on stop.
     */
    private var legacySession: String? = null
    private var legacyCode: String? = null
    private var legacyHost: String? = null

    /**
     * done() is called once at construction, and nothing here calls it again.
     */
    private val legacyTransformer = object : Transform() {
        init {
            done()
        }
        // sessionRoot is stored before code is handled because setLegacyCode needs the session as
        // its prefix, so a request carrying both validates the code against the new session.
        // core.session.init() runs for every non-null request, even one carrying neither
        // parameter.
        override fun parse(request: Request?) {
            if (request == null) return

            request.params["sessionRoot"]?.let {
                legacySession = it
                setLegacyHost(request.host)
            }
            request.params["code"]?.let {
                setLegacyCode(it)
                setLegacyHost(request.host)
            }

            core.session.init()

            SharedLog.balancer.verbose(
                """CdnBalancerPlugin | Transform service: ${request.service} legacyCode: $legacyCode legacySession: $legacySession | V7 Session isActive:${core.session.isActive()} host:${core.session.config.host} token:${core.session.config.token}""",
            )
        }

        // The session is cleared first, so setLegacyCode(null) also unregisters viewCode.
        fun reset() {
            legacySession = null
            setLegacyCode(null)
            setLegacyHost(null)
        }
    }

    private val legacyWillSendRequestListener =
        object : Plugin.WillSendRequestListener {
            override fun willSendRequest(
                serviceName: String?,
                plugin: Plugin?,
                params: MutableMap<String, String>?,
            ) {
                // Override the decision to true in case the switching is active
                val isDecisionFinished = (core.getCommonVariable(Balancer.PRODUCT_KEY, Balancer.DECISION_FINISHED) as? Boolean) ?: true

                // Only a value exactly equal to true enables switching.
                val isActiveSwitching = (core.getCommonVariable(Balancer.PRODUCT_KEY, Balancer.AS_ENABLED) == true)

                // When both checks fail, the option is cleared only if it holds the marker, so any
                // other CDN value a caller set is kept.
                if (isDecisionFinished && isActiveSwitching) {
                    plugin?.options?.contentCdn = "ACTVSWIT"
                } else if (plugin?.options?.contentCdn == "ACTVSWIT") {
                    plugin?.options?.contentCdn = null
                }

                when (serviceName) {
                    "/init", "/start" -> {
                        // Removing before adding keeps one copy of the transformer when both /init
                        // and /start pass through here.
                        plugin?.comm?.removeTransform(legacyTransformer)
                        plugin?.comm?.addTransform(legacyTransformer)

                        // Mirrors the options decision into this request's parameters.
                        if (isDecisionFinished && isActiveSwitching) {
                            params?.put("cdn", "ACTVSWIT")
                        } else {
                            if (params?.get("cdn") == "ACTVSWIT") {
                                params?.remove("cdn")
                            }
                        }
                    }

                    "/stop" -> {
                        // On stop the transformer is detached, the legacy state is cleared and a
                        // diagnostics report is sent.
                        plugin?.comm?.removeTransform(legacyTransformer)
                        legacyTransformer.reset()
                        balancer.diagnostics.report()
                    }
                }

                SharedLog.balancer.verbose("CdnBalancerPlugin | WillSendRequest serviceName: $serviceName params: ${params?.printMap()}")
            }

            override fun willSendRequest(
                serviceName: String?,
                plugin: Plugin?,
                params: java.util.ArrayList<JSONObject>?,
            ) {
                TODO("Not yet implemented")
            }
        }

    /**
     * The listeners and transformer are removed from the previous plugin before they are added to
     * the new one; assigning null only detaches.
     */
    var legacyPlugin: Plugin? = null
        set(value) {
            detachLegacyPlugin(field)
            attachLegacyPlugin(value)
            field = value
        }

    /**
     * A null value, no stored session or a prefix mismatch all unregister viewCode and leave
     * legacyCode null. For example, session "s1" with value "s1_9f" registers "9f", while "s2_9f"
     * clears it.
     */
    private fun setLegacyCode(value: String?) {
        var code: String? = null
        try {
            if (value == null) throw Exception("LegacyCode err: No value")
            val codePrefix = legacySession?.let { "${it}_" }
            if (codePrefix == null || !value.startsWith(codePrefix)) {
                throw Exception("LegacyCode err: Session not match")
            }
            code = value.removePrefix(codePrefix)
            core.registerCommonVariable("videoAnalytics", "viewCode", code)
        } catch (e: Exception) {
            core.unregisterCommonVariable("videoAnalytics", "viewCode")
        }
        legacyCode = code
    }

    private fun setLegacyHost(value: String?) {
        legacyHost = value?.removePrefix("http://")?.removePrefix("https://")
    }

    /**
     * Detaching also removes the transformer, but attaching does not add it: that happens only on
     * /init or /start.
     */
    private fun detachLegacyPlugin(plugin: Plugin?) {
        plugin?.comm?.removeTransform(legacyTransformer)
        plugin?.removeOnWillSendInitListener(legacyWillSendRequestListener)
        plugin?.removeOnWillSendStartListener(legacyWillSendRequestListener)
        plugin?.removeOnWillSendStopListener(legacyWillSendRequestListener)
    }

    private fun attachLegacyPlugin(plugin: Plugin?) {
        plugin?.addOnWillSendInitListener(legacyWillSendRequestListener)
        plugin?.addOnWillSendStartListener(legacyWillSendRequestListener)
        plugin?.addOnWillSendStopListener(legacyWillSendRequestListener)
    }

    private fun Map<String, String>.printMap() = buildString {
        for ((key, value) in this@printMap) {
            append("$key: $value")
        }
    }

    /**
     * Receives the shared HTTP client, the same CoreAnalytics instance and the fallback diagnostic
     * options.
     */
    override val balancer: Balancer =
        Balancer(
            accountCode = accountCode,
            options = balancerOptions,
            context = application.applicationContext,
            defaultDiagnosticOptions = diagnosticOptions,
            okHttpClient = httpClient,
            userAgent = analyticsUserAgent,
            coreAnalytics = core,
            EventConsumer.NQS,
            HttpMethod.POST,
        )

    /**
     * Volatile so that other threads see updates; only destroy() sets these.
     */
    @Volatile
    var isDestroying = false
        private set

    @Volatile
    var destroyed: Boolean = false
        private set

    /**
     * The scope's handler discards any exception, so a failure in this loop ends it without a
     * report. The loop polls every 100 ms and reads the timeout again on each pass, preferring the
     * balancer's current diagnosticTool setting. For example, if creation happens at 1000 ms
     * elapsed with a 300000 ms timeout, the loop stays while now < 301000, then reports once.
     */
    init {
        CoroutineScope(
            Job() +
                Dispatchers.Default +
                CoroutineExceptionHandler { _, _ -> },
        ).launch {
            val initialTime = SystemClock.elapsedRealtime()
            val diagnosticOptionsSupplier = { balancer.currentSettings.diagnosticTool ?: diagnosticOptions }

            // Report once the trigger timeout has elapsed since creation
            while (initialTime > SystemClock.elapsedRealtime() - diagnosticOptionsSupplier().reportTriggerTimeoutMilliseconds) {
                delay(100)
            }

            report()
        }
    }

    /**
     * Used only by destroy(); it is an IO scope whose errors are discarded.
     */
    private val destroyScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    fun report() {
        balancer.diagnostics.report()
    }

    /**
     * The Activity constructor uses that activity's Application.
     */
    class Builder(private val application: Application, private val accountCode: String) {
        constructor(activity: Activity, accountCode: String) : this(
            activity.application,
            accountCode,
        )

        /**
         * Built from the device's OS release, model and build ID.
         */
        private var analyticsUserAgent =
            "okhttp/4.11.0 (Linux; U; Android ${Build.VERSION.RELEASE}; " +
                "${Build.MODEL} Build/${Build.ID})"

        private var logLevel = Log.Level.ERROR

        /**
         * By default, balancer diagnostics are enabled with a five-minute report trigger.
         */
        private var diagnosticOptions = BalancerDiagnosticOptions(
            balancerEnabled = true,
            reportTriggerTimeoutMilliseconds = 5 * 60_000L, // 5min
        )

        private var balancerOptions = BalancerOptions()

        fun setLogLevel(value: Log.Level): Builder {
            logLevel = value
            return this
        }

        /**
         * A null argument keeps the current value; setBalancerOptions below follows the same rule.
         */
        fun setDiagnosticOptions(balancerDiagnosticOptions: BalancerDiagnosticOptions?): Builder {
            diagnosticOptions = balancerDiagnosticOptions ?: diagnosticOptions
            return this
        }

        fun setBalancerOptions(balancerOptions: BalancerOptions?): Builder {
            this.balancerOptions = balancerOptions ?: this.balancerOptions
            return this
        }
        
        /**
         * Each call creates a new plugin with its own clients, core, balancer and report
         * coroutine.
         */
        fun build(): CdnBalancerPlugin {
            return CdnBalancerPlugin(
                accountCode = accountCode,
                balancerOptions = balancerOptions,
                balancerDiagnosticOptions = diagnosticOptions,
                application = application,
                analyticsUserAgent = analyticsUserAgent,
                logLevel = logLevel,
            )
        }
    }

    /**
     * Repeat calls do nothing once destruction has started. The balancer is destroyed right away,
     * but destroyed becomes true only later, on the main thread. Until then, isDestroying is true
     * and destroyed is still false.
     */
    fun destroy() {
        if (!isDestroying && !destroyed) {
            isDestroying = true

            SharedLog.balancer.warn("BalancerStandalone instance destroyed through destroy()")

            balancer.destroy()

            destroyScope.launch {
                withContext(Dispatchers.Main) { destroyed = true }
            }
        }
    }
}
