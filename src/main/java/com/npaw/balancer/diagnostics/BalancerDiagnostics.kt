/*
 * Collects counters and the API outcome while the balancer runs, then prints a one-time diagnostic
 * report. The register methods mutate that state inside launchWithDiagnosticsLock. Later, report
 * reads it inside runDiagnostics and emits tests for sent events, interception, the API response
 * and CDN decisions. When the last recorded status is a Success, the CDN providers built from
 * those settings are also logged as a table with per-CDN failure rates.
 */
package com.npaw.balancer.diagnostics

import android.os.SystemClock
import com.npaw.balancer.Balancer
import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.api.SwitchingMethod
import com.npaw.balancer.providers.CdnProvider
import com.npaw.balancer.providers.ProviderFactory
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.diagnostics.DataEventInfo
import com.npaw.shared.diagnostics.DiagnosticOptions
import com.npaw.shared.diagnostics.testSentEvents
import com.npaw.shared.diagnostics.dsl.DiagnosticsScope
import com.npaw.shared.diagnostics.dsl.Fail
import com.npaw.shared.diagnostics.dsl.Pass
import com.npaw.shared.diagnostics.dsl.Result
import com.npaw.shared.diagnostics.dsl.Warn
import com.npaw.shared.diagnostics.dsl.launchWithDiagnosticsLock
import com.npaw.shared.diagnostics.dsl.runDiagnostics

/**
 * Passed to testSentEvents as the mandatory event names for this product.
 */
val mandatoryCDNEvents: Set<String> = setOf("cdn")

class BalancerDiagnostics(
    val balancer: Balancer,
    private val defaultDiagnosticOptions: DiagnosticOptions,
    internal val eventConsumer: EventConsumer,
    internal val providerFactories: List<ProviderFactory>,
) {

    internal val sentEvents = mutableListOf<DataEventInfo>()

    // Set once the first report passes its checks and never cleared, so each instance reports at
    // most once.
    @Volatile
    private var hasReported: Boolean = false

    @Volatile
    internal var startTime: Long = SystemClock.elapsedRealtime()
    private var interceptedRequestsCount: Int = 0
    private var requestsWithCdnListCount: Int = 0
    // Holds only the latest outcome: a later success or throwable replaces whatever was stored
    // before.
    private var manifestApiResponseStatus: ApiResponseStatus = ApiResponseStatus.None

    private fun DiagnosticsScope.logCdnList(cdnList: List<CdnProvider>): Result {
        val headers = listOf("CDN", "Provider", "# of total requests", "% of failed requests", "Traffic served (MB)")

        val rows = cdnList.map { cdnProvider ->
            val totalRequests = cdnProvider.downloadedChunks + cdnProvider.errors
            // Percentage truncated to an int. For example, 3 errors and 7 downloaded chunks give
            // 30. With no requests at all the division gives NaN, which toInt turns into 0.
            val failedRequests = (100 * (cdnProvider.errors.toDouble() / totalRequests)).toInt().coerceAtLeast(0)
            val downloadedMb = (cdnProvider.downloadedBytes / 1024.0 / 1024.0)

            listOf(
                cdnProvider.name,
                cdnProvider.info.provider,
                totalRequests.toString(),
                failedRequests.toString(),
                "%.2f".format(downloadedMb),
            )
        }

        // Each column is as wide as its longest cell, header included, so the rows line up.
        val columnWidths: List<Int> = headers.indices.map { columnIndex ->
            (rows.map { it[columnIndex] } + headers[columnIndex])
                .maxOf { it.length }
        }

        fun padRow(row: List<String>) = row.mapIndexed {
                // Name and provider columns are left-aligned; the numeric columns are
                // right-aligned.
                index: Int, value: String -> if (index == 0 || index == 1) value.padEnd(columnWidths[index]) else value.padStart(columnWidths[index])
        }.joinToString("\t\t")

        logInfo("CDN List:")
        logInfo("  ${padRow(headers)}")
        var failedCdnCount = 0
        rows.forEach { row ->
            val failedRequests = row[3].toInt()
            if (failedRequests > 70) {
                logError("  ${padRow(row)}")
                failedCdnCount++
            } else if (failedRequests > 30) {
                logWarning("  ${padRow(row)}")
                failedCdnCount++
            } else {
                logInfo("  ${padRow(row)}")
            }
        }

        // Warn only when every CDN is counted as failed; an empty list also yields Warn, since 0
        // equals 0.
        return if (failedCdnCount == rows.size) Warn() else Pass()
    }

    internal fun registerAsSent(event: DataEventInfo) = launchWithDiagnosticsLock {
        this.sentEvents.add(event)
    }

    internal fun registerRequestIntercept() = launchWithDiagnosticsLock {
        interceptedRequestsCount++
    }

    internal fun registerManifestApiSettings(settings: Settings) = launchWithDiagnosticsLock {
        this.manifestApiResponseStatus = ApiResponseStatus.Success(settings)
    }

    fun registerApiThrowable(throwable: Throwable) = launchWithDiagnosticsLock {
        // Overwrites any earlier status, including a previous Success.
        this.manifestApiResponseStatus = ApiResponseStatus.from(throwable)
    }

    fun registerActiveCdnList(activeCdnList: List<CdnInfo>) = launchWithDiagnosticsLock {
        // Counts only calls that actually supplied CDNs, which the decision test below relies on.
        if (activeCdnList.isNotEmpty()) requestsWithCdnListCount++
    }

    @Synchronized
    fun report() {

        // Options from the current settings take precedence; the constructor defaults apply only
        // when those are absent.
        val diagnosticsOptions = balancer.currentSettings.diagnosticTool ?: defaultDiagnosticOptions
        if (!diagnosticsOptions.balancerEnabled || hasReported) {
            return
        }
        // Marked before running, so a report that throws midway is still not repeated.
        // @Synchronized keeps two concurrent callers from both passing the check.
        hasReported = true

        runDiagnostics {

            diagnose("CDN ProBalancer") {

                testSentEvents(eventConsumer, sentEvents, mandatoryCDNEvents)

                test("Intercepted requests") {
                    if (interceptedRequestsCount > 0) {
                        Pass("YES - Intercepted $interceptedRequestsCount requests")
                    } else {
                        Fail("NO")
                    }
                }

                // The test name includes the account and profile, so a failure points at the
                // configuration that was queried.
                val apiResponseTestName = "Successful response from the CDN Selector API: ${balancer.accountCode}/${balancer.options.profileName}"
                test(apiResponseTestName) {

                    // Copied into a local so the smart cast to Error holds for status.description.
                    when (val status = manifestApiResponseStatus) {
                        is ApiResponseStatus.Success -> {
                            Pass("YES")
                        }
                        is ApiResponseStatus.Error -> {
                            Fail("NO - ${status.description}")
                        }
                        ApiResponseStatus.None -> {
                            Fail("NO - There was no API Response")
                        }
                    }
                }

                test("Made decision based on CDN Selector API") {
                    if (requestsWithCdnListCount > 0) {
                        Pass("YES - Made decisions for $requestsWithCdnListCount requests")
                    } else {
                        Fail("NO")
                    }
                }

                (manifestApiResponseStatus as? ApiResponseStatus.Success)?.settings?.let { settings ->
                    if (settings.activeSwitching == SwitchingMethod.NONE) {
                        logWarning("Active Switching is disabled!")
                    }

                    // Providers are rebuilt from the successful settings. Only CdnProvider
                    // instances go into the table, and its Pass or Warn is added to the current
                    // diagnosis.
                    val providers = providerFactories.flatMap { it.getProviders(settings) }
                    currentDiagnosis += logCdnList(providers.filterIsInstance<CdnProvider>())
                }
            }
        }
    }

    @Synchronized
    internal fun updateStartTime() {
        // elapsedRealtime is monotonic and counts time in deep sleep, so later differences are
        // unaffected by wall-clock changes.
        startTime = SystemClock.elapsedRealtime()
    }
}
