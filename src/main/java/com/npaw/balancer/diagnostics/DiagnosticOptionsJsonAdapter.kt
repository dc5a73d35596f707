/*
 * Reads and writes DiagnosticOptions as JSON with Moshi. fromJson collects each known key into a
 * nullable local, skips unknown keys, and builds the object only after the whole JSON object has
 * been read. toJson writes the four fields back, using "timeout" as the key for the report timeout
 * so both directions agree.
 */
package com.npaw.balancer.diagnostics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class DiagnosticOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<DiagnosticOptions>() {
    /**
     * The order fixes the indices selectName returns: 0 to 3 match the branches in fromJson.
     */
    private val options = JsonReader.Options.of(
        "balancerEnabled",
        "videoAnalyticsEnabled",
        "adAnalyticsEnabled",
        "timeout",
    )
    /**
     * One Boolean adapter serves all three flags; the last argument only names the property in
     * error messages.
     */
    private val booleanAdapter = moshi.adapter<kotlin.Boolean>(
        kotlin.Boolean::class.java,
        emptySet(),
        "balancerEnabled",
    )
    private val longAdapter = moshi.adapter<kotlin.Long>(
        kotlin.Long::class.java,
        emptySet(),
        "reportTriggerTimeoutMilliseconds",
    )

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("DiagnosticOptions").append(')')
    }

    override fun fromJson(reader: JsonReader): DiagnosticOptions {
        // Null means the key has not been seen yet; if a key appears twice, the later value wins.
        var balancerEnabled: kotlin.Boolean? = null
        var videoAnalyticsEnabled: kotlin.Boolean? = null
        var adAnalyticsEnabled: kotlin.Boolean? = null
        var reportTriggerTimeoutMilliseconds: kotlin.Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped too, otherwise the reader would treat it as the
                    // next name.
                    reader.skipValue()
                }

                // An explicit JSON null fails here as unexpectedNull, unlike an absent key, which
                // fails after the loop as missingProperty.
                0 -> balancerEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "balancerEnabled", "balancerEnabled", reader,
                )

                1 -> videoAnalyticsEnabled = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "videoAnalyticsEnabled",
                        "videoAnalyticsEnabled",
                        reader,
                    )

                2 -> adAnalyticsEnabled = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("adAnalyticsEnabled", "adAnalyticsEnabled", reader)

                // The JSON key is timeout while the Kotlin property is
                // reportTriggerTimeoutMilliseconds; both names go into the error.
                3 -> reportTriggerTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "reportTriggerTimeoutMilliseconds", "timeout", reader,
                )
            }
        }
        reader.endObject()
        // All four keys are required and none has a default, so a document lacking any of them
        // throws.
        return DiagnosticOptions(
            balancerEnabled = balancerEnabled
                ?: throw Util.missingProperty("balancerEnabled", "balancerEnabled", reader),
            videoAnalyticsEnabled = videoAnalyticsEnabled ?: throw Util.missingProperty(
                "videoAnalyticsEnabled", "videoAnalyticsEnabled", reader,
            ),
            adAnalyticsEnabled = adAnalyticsEnabled ?: throw Util.missingProperty(
                "adAnalyticsEnabled", "adAnalyticsEnabled", reader,
            ),
            reportTriggerTimeoutMilliseconds = reportTriggerTimeoutMilliseconds ?: throw Util.missingProperty(
                "reportTriggerTimeoutMilliseconds", "timeout", reader,
            ),
        )
    }

    override fun toJson(writer: JsonWriter, value_: DiagnosticOptions?) {
        if (value_ == null) {
            // A null value cannot be written directly; nullSafe wraps the adapter to write JSON
            // null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("balancerEnabled")
        booleanAdapter.toJson(writer, value_.balancerEnabled)
        writer.name("videoAnalyticsEnabled")
        booleanAdapter.toJson(writer, value_.videoAnalyticsEnabled)
        writer.name("adAnalyticsEnabled")
        booleanAdapter.toJson(writer, value_.adAnalyticsEnabled)
        writer.name("timeout")
        longAdapter.toJson(writer, value_.reportTriggerTimeoutMilliseconds)
        writer.endObject()
    }
}
