/*
 * Converts BolinaSettings to and from a JSON object with Moshi, using one Int adapter for both
 * fields. fromJson reads the keys and records in a bit mask which known keys appeared. If both
 * appeared it calls the primary constructor; otherwise it calls the Kotlin defaults constructor,
 * which is found by reflection and cached. toJson writes both fields in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class BolinaSettingsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BolinaSettings>() {
    /**
     * Key order matters here: selectName returns an index into this list, and the when branches in
     * fromJson match those indexes as 0 and 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("minimumQualityRequired", "activationThreshold")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "minimumQualityRequired")

    /**
     * This is looked up on the first read that lacks a key and then reused; it is volatile so that
     * a constructor cached on one thread is seen by others.
     */
    @Volatile
    private var constructorRef: Constructor<BolinaSettings>? = null

    override fun toString(): String = "GeneratedJsonAdapter(BolinaSettings)"

    override fun fromJson(reader: JsonReader): BolinaSettings {
         var minimumQualityRequired: Int? = 0
        var activationThreshold: Int? = 0

        // Every bit starts set and is cleared when its key is read: bit 0 for
        // minimumQualityRequired and bit 1 for activationThreshold.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                    }
                0 -> {
                    // A JSON null throws here instead of falling back to the default.
                    minimumQualityRequired = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "minimumQualityRequired", "minimumQualityRequired", reader)
                    mask0 = mask0 and (1.inv())
                    }
                 1 -> {
                     activationThreshold = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                         "activationThreshold", "activationThreshold", reader)
                    mask0 = mask0 and (2.inv())
                }
            }
        }
        reader.endObject()
        // With both keys read, the mask is -1 with its low two bits cleared, which is -4. If only
        // activationThreshold is present, the mask is -3 and the defaults path runs.
        if (mask0 == 0xFFFFFFFC.toInt()) {
            // All parameters were present in the JSON, invoke the constructor directly.
            return BolinaSettings(
                minimumQualityRequired = minimumQualityRequired!!,
                activationThreshold = activationThreshold!!
        )
        } else {
            // The mask passed below tells the constructor which arguments to replace with their
            // defaults, and the trailing null fills the marker parameter.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<BolinaSettings> =
                this.constructorRef ?: BolinaSettings::class.java.getDeclaredConstructor(
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                    .also { this.constructorRef = it }
            // Call the synthetic constructor with default arguments.
            return localConstructor.newInstance(
                minimumQualityRequired,
                activationThreshold,
                mask0,
                null,
        )
        }
        }

    override fun toJson(writer: JsonWriter, value: BolinaSettings?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("minimumQualityRequired")
        intAdapter.toJson(writer, value.minimumQualityRequired)
        writer.name("activationThreshold")
        intAdapter.toJson(writer, value.activationThreshold)
        writer.endObject()
    }
}
