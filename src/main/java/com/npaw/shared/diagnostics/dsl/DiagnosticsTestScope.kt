/*
 * Logs a separator and title when created, then runs each test block, logs its outcome with an
 * icon and folds it into currentDiagnosis.
 */
package com.npaw.shared.diagnostics.dsl

import com.npaw.shared.extensions.Log

class DiagnosticsTestScope(title: String) : DiagnosticsScope("    ") {
    var currentDiagnosis: Result = Pass()

    init {
        Log.diagnostics.info("--------------------")
        Log.diagnostics.info(title)
    }

    suspend fun test(name: String, block: suspend () -> Result) {
        val result = block()
        // Folding keeps the highest priority, e.g. Pass, Warn, then Pass leaves Warn.
        currentDiagnosis += result
        when (result) {
            is Pass -> logInfo("✅ [$name] ${result.description}")
            is Warn -> logWarning("❗ [$name] ${result.description}")
            is Fail -> logError("❌ [$name] ${result.description}")
        }
    }
}
