/*
 * Holds one event's name and data; viewId is the "code" value parsed as a Long, or null if it is
 * absent or not numeric.
 */
package com.npaw.shared.diagnostics

internal data class DataEventInfo(
    val name: String,
    val data: Map<String, String>
) {
    val viewId: Long? = data["code"]?.toLongOrNull()
}
