/*
 * Formats one stack frame as a "Class.method:line" string for tracing where an event was
 * triggered.
 */
package com.npaw.core.util

object NPAWUtil {

    /**
     * Frames of this call itself: Thread.getStackTrace, this method and its caller.
     */
    private const val OWN_FRAMES = 3

    /**
     * The frame [index] steps above the caller, or the caller's own frame when [index] is
     * negative, as "Class.method:line"; null when the stack is not that deep.
     */
    @JvmStatic
    fun getTriggeredEventTrace(index: Int): String? {
        // A negative index reads the same frame as 0, which is trace element 3; an index of 2
        // reads element 5.
        val element = Thread.currentThread().stackTrace
            .getOrNull(OWN_FRAMES + index.coerceAtLeast(0)) ?: return null
        return "${element.className}.${element.methodName}:${element.lineNumber}"
    }
}
