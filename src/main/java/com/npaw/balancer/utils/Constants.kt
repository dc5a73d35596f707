/*
 * Shared constants: manifest URL extensions checked by Util.isManifest and a stats collector
 * interval value.
 */
package com.npaw.balancer.utils

object Constants {
    val MANIFEST_EXTENSIONS = listOf(
        ".m3u8",
        ".mpd"
    )

    object StatsCollectorSettings {
        const val LAST_SECONDS_INTERVAL = 60000L
    }
}
