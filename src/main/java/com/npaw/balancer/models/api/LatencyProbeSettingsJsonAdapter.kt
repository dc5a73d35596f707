/*
 * Converts LatencyProbeSettings to and from a four-key JSON object with Moshi. While reading, each
 * value goes into a local, and one bit of a mask is cleared for each key seen. After the object
 * ends, the mask decides between the plain constructor and a reflective default-argument
 * constructor. That reflective constructor is looked up once and kept in a shared field. Writing
 * emits the four keys in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class LatencyProbeSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<LatencyProbeSettings>() {

    /**
     * Position in this list is the index selectName returns, from 0 for callTimeoutMilliseconds to
     * 3 for chunkExpirationProbingMs, so it must match the when branches in fromJson.
     */
    private val options = JsonReader.Options.of(
        "callTimeoutMilliseconds", "timeBetweenCallsMilliseconds", "timeBetweenBurstsMilliseconds", "chunkExpirationProbingMs",
    )
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "callTimeoutMilliseconds")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "chunkExpirationProbingMs")

    /**
     * Volatile so a constructor cached by one thread is visible to others; threads racing on first
     * use only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LatencyProbeSettings>? = null

    override fun fromJson(reader: JsonReader): LatencyProbeSettings {
        var callTimeoutMilliseconds: Long = 0L
        var timeBetweenCallsMilliseconds: Long = 0L
        var timeBetweenBurstsMilliseconds: Long = 0L
        var chunkExpirationProbingMs: Int? = null
        // Starting at -1 sets every bit; bit n is cleared once the key at index n is read, so a
        // still-set bit later asks for that parameter's declared default.
        var mask: Int = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped with their values instead of failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null here throws rather than leaving 0L, and a repeated key
                    // overwrites the earlier value.
                    callTimeoutMilliseconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("callTimeoutMilliseconds", "callTimeoutMilliseconds", reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    timeBetweenCallsMilliseconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timeBetweenCallsMilliseconds", "timeBetweenCallsMilliseconds", reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timeBetweenBurstsMilliseconds", "timeBetweenBurstsMilliseconds", reader)
                    mask = mask and (4.inv())
                }
                3 -> {
                    // A JSON null is accepted and still clears bit 8, so an explicit null stays
                    // null while only an absent key gets the default.
                    chunkExpirationProbingMs = nullableIntAdapter.fromJson(reader)
                    mask = mask and (8.inv())
                }
            }
        }
        reader.endObject()

        // -16 is -1 with the low four bits cleared, meaning all keys were seen; with only
        // timeBetweenBurstsMilliseconds absent the mask is -12 and the else branch runs.
        return if (mask == -16) {
            LatencyProbeSettings(
                callTimeoutMilliseconds = callTimeoutMilliseconds,
                timeBetweenCallsMilliseconds = timeBetweenCallsMilliseconds,
                timeBetweenBurstsMilliseconds = timeBetweenBurstsMilliseconds,
                chunkExpirationProbingMs = chunkExpirationProbingMs,
            )
        } else {
            // This is the Kotlin synthetic default-argument constructor: the four parameters, then
            // the Int mask, then a marker passed as null.
            val constructor = this.constructorRef
                ?: LatencyProbeSettings::class.java.getDeclaredConstructor(
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType,
                    Int::class.javaObjectType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }

            constructor.newInstance(
                callTimeoutMilliseconds,
                timeBetweenCallsMilliseconds,
                timeBetweenBurstsMilliseconds,
                chunkExpirationProbingMs,
                mask,
                /* DefaultConstructorMarker = */ null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LatencyProbeSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("callTimeoutMilliseconds")
        longAdapter.toJson(writer, value_.callTimeoutMilliseconds)

        writer.name("timeBetweenCallsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenCallsMilliseconds)

        writer.name("timeBetweenBurstsMilliseconds")
        longAdapter.toJson(writer, value_.timeBetweenBurstsMilliseconds)

        writer.name("chunkExpirationProbingMs")
        nullableIntAdapter.toJson(writer, value_.chunkExpirationProbingMs)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 42 is the exact length of GeneratedJsonAdapter(LatencyProbeSettings).
        return buildString(42) { append("GeneratedJsonAdapter(").append("LatencyProbeSettings").append(')') }
    }
}
