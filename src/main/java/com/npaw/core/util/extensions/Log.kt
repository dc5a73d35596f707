/*
 * Exposes the shared logging settings through this package's own Level enum. useStdout delegates
 * to the shared property. level maps each of the six values one to one in each direction, so both
 * enums always name the same setting. A plugin extension on the shared Log returns a single Logger
 * tagged NPAW-Plugin.
 */
package com.npaw.core.util.extensions

import com.npaw.shared.extensions.Logger

object Log {
    private val defaultLogger = Logger("NPAW-Plugin")

    var useStdout by com.npaw.shared.extensions.Log::useStdout

    var level: Level
        get() = when (com.npaw.shared.extensions.Log.level) {
            com.npaw.shared.extensions.Log.Level.SILENT -> Level.SILENT
            com.npaw.shared.extensions.Log.Level.ERROR -> Level.ERROR
            com.npaw.shared.extensions.Log.Level.WARNING -> Level.WARNING
            com.npaw.shared.extensions.Log.Level.INFO -> Level.INFO
            com.npaw.shared.extensions.Log.Level.DEBUG -> Level.DEBUG
            com.npaw.shared.extensions.Log.Level.VERBOSE -> Level.VERBOSE
        }
        set(value) {
            com.npaw.shared.extensions.Log.level = when (value) {
                Level.SILENT -> com.npaw.shared.extensions.Log.Level.SILENT
                Level.ERROR -> com.npaw.shared.extensions.Log.Level.ERROR
                Level.WARNING -> com.npaw.shared.extensions.Log.Level.WARNING
                Level.INFO -> com.npaw.shared.extensions.Log.Level.INFO
                Level.DEBUG -> com.npaw.shared.extensions.Log.Level.DEBUG
                Level.VERBOSE -> com.npaw.shared.extensions.Log.Level.VERBOSE
            }
        }

    /**
     * The receiver only lets callers write Log.plugin, and its value is never read, hence the
     * suppression.
     */
    @Suppress("UnusedReceiverParameter")
    val com.npaw.shared.extensions.Log.plugin: Logger
        get() = defaultLogger

    /**
     * Adding a constant here means adding an arm to both when blocks in level, which are
     * exhaustive and will not compile otherwise.
     */
    enum class Level {
        SILENT,
        ERROR,
        WARNING,
        INFO,
        DEBUG,
        VERBOSE
    }
}
