/*
 * Holds the global log level, read once from an Android system property or set in code, and routes
 * each message through a Level entry that prints to stdout or Android's log. Loggers compare a
 * message's level against Log.level before calling that entry.
 */
package com.npaw.shared.extensions

import java.util.Locale

object Log {

    private const val LOG_LEVEL_PROPERTY = "debug.npaw.logLevel"

    /**
     * Evaluated once at object init; blank, unknown or unreadable values give null, while "warn"
     * maps to WARNING after uppercasing.
     */
    private val systemLogLevel: Level? = try {
        getSystemProperty(LOG_LEVEL_PROPERTY, "").run {
            when {
                isBlank() -> null
                else -> when (uppercase(Locale.ROOT)) {
                    "SILENT" -> Level.SILENT
                    "ERROR" -> Level.ERROR
                    "WARN", "WARNING" -> Level.WARNING
                    "INFO" -> Level.INFO
                    "DEBUG" -> Level.DEBUG
                    "VERBOSE" -> Level.VERBOSE
                    else -> null
                }
            }
        }
    }
    catch (e : Exception) { null }

    /**
     * SILENT (6) exceeds every message level, so level-checked loggers print nothing by default.
     */
    private var currentLevel: Level = systemLogLevel?: Level.SILENT

    var useStdout : Boolean = false

    /**
     * Reads the property by reflection; any failure, such as the class being absent, returns
     * defaultValue.
     */
    internal fun getSystemProperty(key : String, defaultValue : String) : String =
        try {
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
                .invoke(null, key, defaultValue) as String
        }
        catch (e : Exception) { defaultValue }

    /**
     * A recognized system property always wins: the setter only changes currentLevel, which the
     * getter reads only when systemLogLevel is null.
     */
    var level : Level
        get() = systemLogLevel?: currentLevel
        set(value){ currentLevel = value }

    /**
     * Higher value means more severe; a message logs when the current level's value is at most the
     * message's, so VERBOSE (1) lets everything through.
     */
    enum class Level(val value : Int) {
        SILENT(6) {
            override fun log(tag: String, message: String) { }
        },

        ERROR(5) {
            override fun log(tag: String, message: String) {
                if (useStdout) println("E\t$tag\t$message") else android.util.Log.e(tag, message)
            }
        },

        WARNING(4) {
            override fun log(tag: String, message: String) {
                if (useStdout) println("W\t$tag\t$message") else android.util.Log.w(tag, message)
            }
        },

        INFO(3) {
            override fun log(tag: String, message: String) {
                if (useStdout) println("I\t$tag\t$message") else android.util.Log.i(tag, message)
            }
        },

        DEBUG(2) {
            override fun log(tag: String, message: String) {
                if (useStdout) println("D\t$tag\t$message") else android.util.Log.d(tag, message)
            }
        },

        VERBOSE(1) {
            override fun log(tag: String, message: String) {
                if (useStdout) println("V\t$tag\t$message") else android.util.Log.v(tag, message)
            }
        };

        abstract fun log(tag: String, message: String)

    }

    val core = Logger("NPAW-Core")
    /**
     * ignoreLevel lets diagnostics output appear even at SILENT.
     */
    val diagnostics = Logger("NPAW-Certification", ignoreLevel = true)
}
