package com.npaw.shared.diagnostics.dsl

import com.npaw.shared.extensions.Log

/**
 * Scope with basic dsl to log messages regarding a target Diagnostics context,
 * each prefixed with [logPrefix].
 */
@DiagnosticsDslMarker
open class DiagnosticsScope(
    private val logPrefix: String
) {
    /**
     * No separator is inserted, so any spacing must be part of logPrefix.
     */
    fun logInfo(message: String) {
        Log.diagnostics.info("$logPrefix$message")
    }

    fun logWarning(message: String) {
        Log.diagnostics.warn("$logPrefix$message")
    }

    fun logError(message: String) {
        Log.diagnostics.error("$logPrefix$message")
    }
}
