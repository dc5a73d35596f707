/*
 * Runs a titled certification block in a fresh test scope, then logs one verdict from the worst
 * result its tests produced.
 */
package com.npaw.shared.diagnostics.dsl

import com.npaw.shared.extensions.Log

class DiagnosticsTestContainerScope : DiagnosticsScope("") {
    suspend fun diagnose(title: String, block: suspend DiagnosticsTestScope.() -> Unit) {
        val scope = DiagnosticsTestScope("$title Certification")
        block(scope)
        // Results combine by priority, so a single Fail yields the NOT integrated line.
        when (scope.currentDiagnosis) {
            is Fail -> Log.diagnostics.error("❌ $title is NOT integrated!")
            is Warn -> Log.diagnostics.warn("❗ $title might not be integrated!")
            is Pass -> Log.diagnostics.info("✅ $title is integrated!")
        }
    }
}
