/*
 * Detects whether manifest text is DASH (contains <MPD) or HLS (contains #EXTM3U) and estimates a
 * segment duration in milliseconds into a new ManifestMetadata. getMetadataFromManifest sets the
 * type first, then the matching parser fills segmentDuration. DASH is checked first, so text
 * holding both markers is treated as DASH. Parse errors are logged and leave the duration as it
 * was. Unrecognised text returns the default metadata unchanged.
 */
package com.npaw.balancer.stats

import com.npaw.balancer.models.stats.ManifestMetadata
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import java.util.IllegalFormatConversionException
import kotlin.math.roundToLong

class ManifestParser {
    /**
     * The leading whitespace makes this match a standalone d attribute and not the end of a name
     * such as id.
     */
    private val dDash = Regex("\\sd=\"([0-9]+)\"")
    private val durationDash = Regex("duration=\"([0-9]+)\"")
    private val maxSegmentDurationDash =
        Regex("maxSegmentDuration=\"PT([0-9]+)S\"")

    private fun isDash(manifest: String) = manifest.contains("<MPD")
    private fun isHls(manifest: String) = manifest.contains("#EXTM3U")

    /**
     * Tries d, then duration, then maxSegmentDuration, and the first hit wins. d and duration are
     * taken as milliseconds and kept only within 1..20000. maxSegmentDuration is whole seconds, so
     * PT4S gives 4000.
     */
    private fun parseDash(manifest: String, manifestMetadata: ManifestMetadata): ManifestMetadata {
        try {
            // let's extract it from d or duration
            findMatchForDDash(manifest, dDash)?.let {
                return manifestMetadata.apply { segmentDuration = it }
            }
            findMatchForDDash(manifest, durationDash)?.let {
                return manifestMetadata.apply { segmentDuration = it }
            }

            // let's extract it from maxSegmentDuration
            maxSegmentDurationDash.find(manifest)?.groupValues?.let {
                val segmentMaxDurationMilliseconds = it[1].toLong() * 1000
                return manifestMetadata.apply { segmentDuration = segmentMaxDurationMilliseconds }
            }
        } catch (e: IndexOutOfBoundsException) {
            Log.balancer.error(e.stackTraceToString())
        } catch (e: NumberFormatException) {
            Log.balancer.error(e.stackTraceToString())
        }

        return manifestMetadata
    }

    private fun findMatchForDDash(manifest: String, regex: Regex): Long? {
        regex.find(manifest)?.let { matchResult ->
            val dDashValueMilliseconds = matchResult.groupValues[1].toLong()
            // Check if it's a valid value
            if (dDashValueMilliseconds in 1..20000) {
                return dDashValueMilliseconds
            }
        }
        return null
    }

    private fun parseHls(manifest: String, manifestMetadata: ManifestMetadata): ManifestMetadata {
        // Only the first EXTINF tag is read. The text up to the first comma is seconds, so
        // EXTINF:5.5, rounds to 6 and becomes 6000.
        val extVals = manifest.substringAfter("EXTINF:", "")
        if (extVals.isNotBlank()) {
            try {
                // A value of NaN parses as a Double but makes roundToLong throw
                // IllegalArgumentException, which is caught below.
                val extValueSecondsRounded = extVals.substringBefore(",").toDouble().roundToLong()
                val extValueMilliseconds = extValueSecondsRounded * 1000
                // A result of zero or less, such as EXTINF:0.4 rounding to 0, leaves
                // segmentDuration unset.
                if (extValueMilliseconds > 0L) {
                    manifestMetadata.segmentDuration = extValueMilliseconds
                }
            } catch (e: NumberFormatException) {
                Log.balancer.error(e.stackTraceToString())
            } catch (e: IllegalFormatConversionException) {
                Log.balancer.error(e.stackTraceToString())
            } catch (e: IllegalArgumentException) {
                Log.balancer.error(e.stackTraceToString())
            }
        }
        return manifestMetadata
    }

    fun getMetadataFromManifest(manifest: String) : ManifestMetadata {
        var manifestMetadata = ManifestMetadata()
        if (isDash(manifest)) {
            manifestMetadata.type = "dash"
            manifestMetadata = parseDash(manifest, manifestMetadata)
        } else if (isHls(manifest)) {
            manifestMetadata.type = "hls"
            manifestMetadata = parseHls(manifest, manifestMetadata)
        }
        return manifestMetadata
    }
}
