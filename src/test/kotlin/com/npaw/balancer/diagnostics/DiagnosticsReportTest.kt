/*
 * Checks the certification report the diagnostics write to the log, read back through ShadowLog
 * under the tag in report. The report appears when the trigger timeout passes on the Robolectric
 * clock, or when a legacy plugin sends /stop. It is printed only once, even if report() is called
 * again. When the decision's diagnosticTool turns every part off, nothing is printed. Each checked
 * line is matched with its log level: INFO for a passed check, ERROR for a failed one.
 */
package com.npaw.balancer.diagnostics

import com.npaw.BalancerDiagnosticOptions
import com.npaw.BalancerTest
import com.npaw.CdnBalancerPluginProvider
import com.npaw.cdn
import com.npaw.eventually
import com.npaw.get
import com.npaw.settings
import com.npaw.youbora.lib6.plugin.Plugin
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DiagnosticsReportTest : BalancerTest() {
    /**
     * This is a getter, so each read sees the log as it is at that moment.
     */
    private val report get() = ShadowLog.getLogsForTag("NPAW-Certification")

    private val oneCdn = settings("cdnPriority", cdn("cdnA", "127.0.0.2"), extra = ""","probeOnlyOnBanned":true""")

    @Test
    fun reportAfterTriggerTimeout() {
        // Diagnostics are on with a 60 000 ms trigger timeout, which the clock jump below reaches
        // exactly.
        val plugin = startWithDecision(oneCdn, diagnosticOptions = BalancerDiagnosticOptions(true, 60_000))
        plugin.get(segment("/live/s1.ts")).body!!.string()

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // The verdict line is waited for first; the other lines are then checked by level and
        // trimmed text.
        assertTrue(eventually { report.any { it.msg == "❌ CDN ProBalancer is NOT integrated!" } })
        val lines = report.map { it.type to it.msg.trim() }
        assertTrue(lines.contains(android.util.Log.INFO to "✅ [Intercepted requests] YES - Intercepted 1 requests"))
        assertTrue(lines.contains(android.util.Log.INFO to "✅ [Successful response from the CDN Selector API: acc/null] YES"))
        assertTrue(lines.contains(android.util.Log.INFO to "✅ [Made decision based on CDN Selector API] YES - Made decisions for 1 requests"))
        assertTrue(lines.contains(android.util.Log.ERROR to "❌ [Any event sent to server] NO"))
        // The per-CDN row is matched with \s+ because its columns are padded with spaces.
        assertTrue(lines.any { (type, msg) -> type == android.util.Log.INFO && msg.matches(Regex("cdnA\\s+cdnA\\s+1\\s+0\\s+0.00")) })
    }

    @Test
    fun reportOnceOnStopAndNotWhenDisabled() {
        val plugin = startWithDecision(oneCdn)
        val legacy = Plugin()
        plugin.legacyPlugin = legacy
        // A /stop sent by the legacy plugin triggers the report without waiting for the timeout.
        legacy.fireWillSend("/stop", mutableMapOf())
        assertTrue(eventually { report.any { it.msg.endsWith("is NOT integrated!") } })
        // An explicit report after the /stop one must not print a second header.
        plugin.report()
        Thread.sleep(200)
        assertEquals(1, report.count { it.msg == "CDN ProBalancer Certification" })

        // Switched off by the decision's diagnosticTool
        CdnBalancerPluginProvider.destroy()
        // The old decision server is shut down and the log cleared before a second plugin starts.
        api!!.shutdown()
        ShadowLog.clear()
        startWithDecision(settings("none", extra = ""","customData":{"diagnosticTool":
            {"balancerEnabled":false,"videoAnalyticsEnabled":false,"adAnalyticsEnabled":false,"timeout":1000}}""")).report()
        Thread.sleep(200)
        // With the balancer, video and ad parts all disabled, report() logs nothing.
        assertTrue(report.isEmpty())
    }
}
