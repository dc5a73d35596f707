/*
 * Converts CdnBandwidthEstimationSettings to and from a JSON object with Moshi. fromJson reads
 * each key, skips unknown ones, and clears one bit of a mask for each known field it reads. When
 * all three fields arrive it calls the primary constructor. Otherwise it passes the mask to the
 * Kotlin defaults constructor, which is found by reflection once and cached. toJson always writes
 * all three fields in the same order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class CdnBandwidthEstimationSettingsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CdnBandwidthEstimationSettings>() {
    /**
     * selectName returns the position in this list, so the when branches 0, 1 and 2 in fromJson
     * must follow this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("lastMeasurementWeight",
        "minimumDurationSinceLastUsedForTrialMilliseconds", "maximumRelativeDeltaForTrial")
    /**
     * One Double adapter serves both Double fields, and the Long adapter reads the millisecond
     * duration.
     */
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
        "lastMeasurementWeight")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "minimumDurationSinceLastUsedForTrialMilliseconds")

    /**
     * This is cached after the first lookup and is volatile so that other threads see the cached
     * value.
     */
    @Volatile
    private var constructorRef: Constructor<CdnBandwidthEstimationSettings>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CdnBandwidthEstimationSettings)"

    override fun fromJson(reader: JsonReader): CdnBandwidthEstimationSettings {
        // These start values reach the defaults constructor only for absent keys, and that
        // constructor ignores them because their mask bits are still set.
        var lastMeasurementWeight: Double? = 0.0
        var minimumDurationSinceLastUsedForTrialMilliseconds: Long? = 0L
        var maximumRelativeDeltaForTrial: Double? = 0.0

        // Bits 0, 1 and 2 track lastMeasurementWeight,
        // minimumDurationSinceLastUsedForTrialMilliseconds and maximumRelativeDeltaForTrial.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // The name and the value of an unrecognised key are both skipped, so extra
                    // fields do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    lastMeasurementWeight = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastMeasurementWeight", "lastMeasurementWeight", reader)
                    mask0 = mask0 and (1.inv())
                }
                1 -> {
                    // An explicit JSON null throws the exception from Util.unexpectedNull, which
                    // names the field and the reader path, instead of using the default.
                    minimumDurationSinceLastUsedForTrialMilliseconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("minimumDurationSinceLastUsedForTrialMilliseconds",
                            "minimumDurationSinceLastUsedForTrialMilliseconds", reader)
                    mask0 = mask0 and (2.inv())
                }
                2 -> {
                    maximumRelativeDeltaForTrial = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "maximumRelativeDeltaForTrial", "maximumRelativeDeltaForTrial", reader)
                    mask0 = mask0 and (4.inv())
                }
            }
        }
        reader.endObject()
        // When all three keys are present, the mask is -1 with its low three bits cleared, which
        // is -8. If only lastMeasurementWeight is present, the mask is -2, so the other two fields
        // get 30000 and 0.2.
        return if (mask0 == 0xFFFFFFF8.toInt()) {
            // All parameters were present in the JSON, invoke the constructor directly.
            CdnBandwidthEstimationSettings(
                lastMeasurementWeight = lastMeasurementWeight!!,
                minimumDurationSinceLastUsedForTrialMilliseconds = minimumDurationSinceLastUsedForTrialMilliseconds!!,
                maximumRelativeDeltaForTrial = maximumRelativeDeltaForTrial!!
            )
        } else {
            // The parameter types must match the defaults constructor exactly: the three fields,
            // an Int mask, then the marker. Adding a field means changing this list, the options
            // and the mask bits together.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<CdnBandwidthEstimationSettings> =
                this.constructorRef ?: CdnBandwidthEstimationSettings::class.java.getDeclaredConstructor(
                    Double::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                    .also { this.constructorRef = it }
            // Call the synthetic constructor with default arguments.
            localConstructor.newInstance(
                lastMeasurementWeight,
                minimumDurationSinceLastUsedForTrialMilliseconds,
                maximumRelativeDeltaForTrial,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: CdnBandwidthEstimationSettings?) {
       // A null value is rejected; callers that need nulls must wrap this adapter with nullSafe.
       if (value == null) {
           throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
       }
        // Every field is written even when it equals its default.
        writer.beginObject()
        writer.name("lastMeasurementWeight")
        doubleAdapter.toJson(writer, value.lastMeasurementWeight)
        writer.name("minimumDurationSinceLastUsedForTrialMilliseconds")
        longAdapter.toJson(writer, value.minimumDurationSinceLastUsedForTrialMilliseconds)
        writer.name("maximumRelativeDeltaForTrial")
        doubleAdapter.toJson(writer, value.maximumRelativeDeltaForTrial)
        writer.endObject()
    }
}
