/*
 * String helpers on top of the shared StringUtils interface: wrapping metric values, serialising
 * maps to JSON with the shared Moshi instance, and building rendition labels.
 */
package com.npaw.balancer.utils

import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.shared.utils.StringUtils
import java.util.Locale
import kotlin.jvm.JvmStatic

object StringUtil : StringUtils {
    @JvmStatic
    fun formatMetrics(metrics: Map<String, Any>?): Map<String, Map<String, Any>>? =
        metrics?.mapValues {
            mapOf("value" to it.value)
        }

    private fun mapToJson(map: Map<*, *>): String =
        MOSHI.adapter(Map::class.java).toJson(map)

    /**
     * Maps become JSON text, and any other value falls back to its own toString.
     */
    override fun toString(value: Any): String =
        when (value) {
            is Map<*, *> -> {
                mapToJson(value)
            }
            else -> {
                value
            }
        }.toString()

    fun length(cs: CharSequence?) = cs?.length ?: 0

    fun rendition(height: Long, width: Long, bitrate: Double): String =
        StringBuilder("").apply {
            if (width > 0 && height > 0) {
                append("${width}x${height}")
            }

            if (bitrate > 0) {
                append("@")

                when {
                    bitrate < 1000.0 -> {
                        append("${"%.0f".format(Locale.US, bitrate)}bps")
                    }
                    bitrate < 1_000_000.0 -> {
                        val kBitrate = bitrate / 1000.0
                        append("${"%.0f".format(Locale.US, kBitrate)}Kbps")
                    }
                    else -> {
                        val mBitrate = bitrate / 1_000_000.0
                        append("${"%.2f".format(Locale.US, mBitrate)}Mbps")
                    }
                }
            }
        }.toString()
}
