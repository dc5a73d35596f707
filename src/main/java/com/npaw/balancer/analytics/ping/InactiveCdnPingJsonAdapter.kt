/*
 * Converts InactiveCdnPing to and from a JSON object with the keys provider, internal_provider,
 * is_banned and is_active. fromJson reads each key into a nullable local and skips unknown keys.
 * It builds the ping only after the object is closed, so it throws when a key is missing or its
 * value is null. toJson writes the four keys in a fixed order. The name field is never read or
 * written, so a parsed ping carries the default name.
 */
package com.npaw.balancer.analytics.ping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InactiveCdnPingJsonAdapter(moshi: Moshi) : JsonAdapter<InactiveCdnPing>() {
    /**
     * The indexes 0 to 3 follow this key order and must match the branches of the when in
     * fromJson.
     */
    private val options: JsonReader.Options =
    JsonReader.Options.of("provider", "internal_provider", "is_banned", "is_active")
    
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
    setOf(), "provider")
    
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
    setOf(), "isBanned")
    
    @Volatile
    private var constructorRef: Constructor<InactiveCdnPing>? = null
    
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("InactiveCdnPing").append(')') 
    }
    
    override fun fromJson(reader: JsonReader): InactiveCdnPing {
        var provider: String? = null
        var internalProvider: String? = null
        var isBanned: Boolean? = null
        var isActive: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the index of a known key, or -1 for any other key.
            when (reader.selectName(options)) {
                // If a key appears twice, the later value overwrites the earlier one.
                0 -> provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider", "provider", reader)
                1 -> internalProvider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("internalProvider",
                "internal_provider", reader)
                2 -> isBanned = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBanned", "is_banned",
                reader)
                3 -> isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive", "is_active",
                reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit JSON null has already failed with unexpectedNull, so only an absent key
        // reaches missingProperty here.
        val result = InactiveCdnPing(
            provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
            internalProvider = internalProvider ?: throw Util.missingProperty("internalProvider", "internal_provider",
                    reader),
            isBanned = isBanned ?: throw Util.missingProperty("isBanned", "is_banned", reader),
            isActive = isActive ?: throw Util.missingProperty("isActive", "is_active", reader)
        )
        return result
    }
    
    override fun toJson(writer: JsonWriter, value_: InactiveCdnPing?) {
        // A null ping is rejected instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("internal_provider")
        stringAdapter.toJson(writer, value_.internalProvider)
        writer.name("is_banned")
        booleanAdapter.toJson(writer, value_.isBanned)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value_.isActive)
        writer.endObject()
    }
}
