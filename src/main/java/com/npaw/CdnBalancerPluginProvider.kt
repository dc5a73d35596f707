package com.npaw

import android.app.Activity
import android.app.Application
import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import com.npaw.core.util.extensions.Log as CoreLog

object CdnBalancerPluginProvider {

    /**
     * Volatile so the lock-free read in getBalancerInstance sees assignments made on other
     * threads.
     */
    @Volatile
    private var instance: CdnBalancerPlugin? = null

    /**
     * Get the existing instance, without logging, unless it is destroyed or being destroyed.
     * */
    private fun getBalancerInstance() : CdnBalancerPlugin?{
        // Optimistic read
        return instance?.takeIf { !it.destroyed && !it.isDestroying }
            // Read while locked if instance was not found
            ?: synchronized(this) {
                // A destroyed or destroying instance counts as absent, so initialize may replace
                // it.
                instance?.takeIf { !it.destroyed && !it.isDestroying }
            }
    }

    /**
     * Gets the current instance if there's any, NULL otherwise.
     * */
    @JvmStatic
    fun getInstance(): CdnBalancerPlugin? {
        // Logs an error on every call while uninitialized; use getBalancerInstance for silent
        // checks.
        val balancer = getBalancerInstance()
        if (balancer == null) {
            Log.balancer.error("CdnBalancerPlugin has not been initialized. Please call initialize() before using it.")
        }
        return balancer
    }

    /**
     * Initializes a standalone instance where we build the balancer using a given Application.
     *
     * @param accountCode [String] of your client in NPAW.
     * @param application [Application] to build the balancer.
     * @param balancerOptions Custom balancer configuration or null for defaults.
     * @param diagnosticOptions Diagnostic oriented options.
     * @param logLevel Set SDK level of logging.
     * */
    @JvmOverloads
    @JvmStatic
    fun initialize(
        accountCode: String?,
        application: Application?,
        balancerOptions: BalancerOptions? = null,
        diagnosticOptions: BalancerDiagnosticOptions? = null,
        logLevel: CoreLog.Level? = null
    ) {
        // Applied before argument validation, so the level takes effect even when initialization
        // is rejected.
        logLevel?.let { CoreLog.level = it }

        if (accountCode == null) {
            Log.balancer.error("Cannot initialize CdnBalancerPlugin with null account code.")
            return
        }
        if (application == null) {
            Log.balancer.error("Cannot initialize CdnBalancerPlugin with null application instance.")
            return
        }

        // Only the first successful call builds an instance; later calls log and keep the existing
        // one.
        if (getBalancerInstance() == null) {
            instance = buildBalancerStandalone(
                accountCode,
                application,
                balancerOptions,
                diagnosticOptions,
                logLevel
            )
        } else {
            Log.balancer.error("CdnBalancerPlugin has already been initialized. Please avoid initializing it multiple times.")
        }
    }

    /**
     * Initializes a standalone instance where we build the balancer using the application of a given activity.
     *
     * @param accountCode [String] of your client in NPAW.
     * @param activity [Activity] whose application is used to build the balancer.
     * @param balancerOptions Custom balancer configuration or null for defaults.
     * @param diagnosticOptions Diagnostic oriented options.
     * @param logLevel Set SDK level of logging.
     * */
    @JvmOverloads
    @JvmStatic
    fun initialize(
        accountCode: String?,
        activity: Activity?,
        balancerOptions: BalancerOptions? = null,
        diagnosticOptions: BalancerDiagnosticOptions? = null,
        logLevel: CoreLog.Level? = null
    ) {
        logLevel?.let { CoreLog.level = it }

        if (accountCode == null) {
            Log.balancer.error("Cannot initialize CdnBalancerPlugin with null account code.")
            return
        }
        if (activity == null) {
            Log.balancer.error("Cannot initialize CdnBalancerPlugin with null activity instance.")
            return
        }

        if (getBalancerInstance() == null) {
            // Only the activity's application is handed on, so no Activity reference is passed to
            // the builder.
            instance = buildBalancerStandalone(
                accountCode,
                activity.application,
                balancerOptions,
                diagnosticOptions,
                logLevel
            )
        } else {
            Log.balancer.error("CdnBalancerPlugin has already been initialized. Please avoid initializing it multiple times.")
        }
    }

    /**
     * Build an standalone instance given an account code and an [Application]
     *
     * @param accountCode [String] of your client in NPAW.
     * @param application [Application] to build the balancer.
     * @param balancerOptions Custom balancer configuration or null for defaults.
     * @param diagnosticOptions Diagnostic oriented options.
     * @param logLevel Set SDK level of logging.
     * */
    private fun buildBalancerStandalone(
        accountCode: String,
        application: Application,
        balancerOptions: BalancerOptions? = null,
        diagnosticOptions: BalancerDiagnosticOptions? = null,
        logLevel: CoreLog.Level? = null
    ) : CdnBalancerPlugin {
        // Null options are skipped rather than passed, leaving the builder's defaults in place.
        val builder = CdnBalancerPlugin.Builder(application, accountCode).apply {
            balancerOptions?.let { setBalancerOptions(it) }
            diagnosticOptions?.let { setDiagnosticOptions(it) }
            logLevel?.let { setLogLevel(it) }
        }

        return builder.build()
    }

    /**
     * Initialize a custom instance using a builder.
     *
     * @param builder: [CdnBalancerPlugin.Builder]
     * */
    @JvmStatic
    fun initialize(builder: CdnBalancerPlugin.Builder) {

        // The builder is built only when no live instance exists; otherwise its settings are
        // ignored.
        if (getBalancerInstance() == null) {
            instance = builder.build()
        } else {
            Log.balancer.error("CdnBalancerPlugin has already been initialized. Please avoid initializing it multiple times.")
        }
    }

    /**
     * Release the CDN Balancer
     * */
    @JvmStatic
    fun destroy() {

        // If the instance is missing or already destroying, nothing is destroyed here and an error
        // is logged, but the reference is still cleared.
        getInstance()?.destroy()
        // Release the instance reference
        instance = null
    }
}
