/*
 * Runs diagnostics blocks on a shared background scope one at a time. Each launch waits on a
 * single module-wide mutex, so blocks launched together run in sequence instead of overlapping.
 */
package com.npaw.shared.diagnostics.dsl

import com.npaw.shared.extensions.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Held for the whole action, so it serialises every diagnostics run.
 */
private val diagnosticsMutex = Mutex()
private val diagnosticsCoroutineScope = CoroutineScope(
    Job() + Dispatchers.Default + CoroutineExceptionHandler { _, exception ->
        Log.diagnostics.error("❌ Unhandled Exception while running Diagnostics: $exception")
    }
)

internal fun launchWithDiagnosticsLock(action: suspend () -> Unit): Job =
    diagnosticsCoroutineScope.launch {
        diagnosticsMutex.withLock {
            action()
        }
    }

internal fun runDiagnostics(block: suspend DiagnosticsTestContainerScope.() -> Unit): Job =
    launchWithDiagnosticsLock {
        // Each run gets a newly built container scope.
        DiagnosticsTestContainerScope().block()
    }
