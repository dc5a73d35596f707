/*
 * Converts LatencyProbe to and from JSON with Moshi, matching the three Long fields by name and
 * writing them back in a fixed order. While reading, fromJson records in a bit mask which fields
 * were present. If all three appear, it calls the primary constructor. Otherwise it reflectively
 * calls the synthetic defaults constructor, so absent fields take the data class defaults. That
 * constructor is cached in a volatile field that all calls share.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LatencyProbeJsonAdapter(moshi: Moshi) : JsonAdapter<LatencyProbe>() {
    /**
     * The indices 0, 1 and 2 returned by selectName follow this order and match the branches in
     * fromJson, so reordering the names would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("callTimeoutMilliseconds", "timeBetweenCallsMilliseconds",
            "timeBetweenBurstsMilliseconds")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
            emptySet(), "callTimeoutMilliseconds")

    /**
     * This field stays null until the first object that lacks a field, and volatile makes the
     * cached constructor visible across threads; a race at worst repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LatencyProbe>? = null

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("LatencyProbe").append(')')
        }

    override fun fromJson(reader: JsonReader): LatencyProbe {
        var callTimeoutMilliseconds: Long? = 0L
        var timeBetweenCallsMilliseconds: Long? = 0L
        var timeBetweenBurstsMilliseconds: Long? = 0L
        // Every bit starts set, meaning "use default", and reading field n clears bit n; for
        // example, an object with only callTimeoutMilliseconds ends with mask 0xfffffffe.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws here instead of falling back to the default.
                    callTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callTimeoutMilliseconds", "callTimeoutMilliseconds", reader)
                    mask0 = 0xfffffffe.toInt() and mask0
                }
                1 -> {
                    timeBetweenCallsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenCallsMilliseconds", "timeBetweenCallsMilliseconds", reader)
                    mask0 = 0xfffffffd.toInt() and mask0
                }
                2 -> {
                    timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenBurstsMilliseconds", "timeBetweenBurstsMilliseconds", reader)
                    mask0 = 0xfffffffb.toInt() and mask0
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys are skipped with their values, so extra server fields do not
                    // fail parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff8 has the low three bits cleared, which means all three fields were read.
        return if (mask0 == 0xfffffff8.toInt()) {
            // All parameters non-null, can use primary constructor.
            LatencyProbe(
                callTimeoutMilliseconds = callTimeoutMilliseconds!!,
                timeBetweenCallsMilliseconds = timeBetweenCallsMilliseconds!!,
                timeBetweenBurstsMilliseconds = timeBetweenBurstsMilliseconds!!
            )
        } else {
            // Reflectively invoke constructor with defaults.
            val localConstructor: Constructor<LatencyProbe> = this.constructorRef
                ?: LatencyProbe::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The mask tells the defaults constructor which arguments to replace, so the 0L
            // placeholders for absent fields are discarded.
            localConstructor.newInstance(
                callTimeoutMilliseconds,
                timeBetweenCallsMilliseconds,
                timeBetweenBurstsMilliseconds,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LatencyProbe?): Unit {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All three fields are always written, even when they equal the defaults.
        writer.beginObject()
        writer.name("callTimeoutMilliseconds")
        longAdapter.toJson(writer, value_.callTimeoutMilliseconds)
        writer.name("timeBetweenCallsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenCallsMilliseconds)
        writer.name("timeBetweenBurstsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenBurstsMilliseconds)
        writer.endObject()
    }
}
