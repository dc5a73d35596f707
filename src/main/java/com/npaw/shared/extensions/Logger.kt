/*
 * Tagged front end to Log: each string or lambda call maps to a Level and is emitted only if the
 * logger ignores levels or Log.level allows it.
 */
package com.npaw.shared.extensions

class Logger(
    private val tag : String,
    private val ignoreLevel : Boolean = false,
) {
    private fun reportLogMessage(logLevel : Log.Level, messageBuilder : () -> String) {
        // The builder runs only when the message will be logged; e.g. at level WARNING (4), debug
        // (2) is dropped without building.
        if (ignoreLevel || (Log.level.value <= logLevel.value)) logLevel.log(tag, messageBuilder())
    }
    fun error(message : String) = error { message }
    fun warn(message : String) = warn { message }
    fun info(message : String) = info { message }
    fun debug(message : String) = debug { message }
    fun verbose(message : String) = verbose { message }

    fun error(messageBuilder : () -> String) = reportLogMessage(Log.Level.ERROR, messageBuilder)
    fun warn(messageBuilder : () -> String) = reportLogMessage(Log.Level.WARNING, messageBuilder)
    fun info(messageBuilder : () -> String) = reportLogMessage(Log.Level.INFO, messageBuilder)
    fun debug(messageBuilder : () -> String) = reportLogMessage(Log.Level.DEBUG, messageBuilder)
    fun verbose(messageBuilder : () -> String) = reportLogMessage(Log.Level.VERBOSE, messageBuilder)
}
