/*
 * Converts SignedUrlErrorInfo to and from JSON with Moshi. fromJson reads the three keys in any
 * order, skips unknown ones and passes whatever it found straight to the constructor, so no key is
 * required and no bit mask or reflection is needed. toJson writes all three keys back under their
 * snake_case names.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class SignedUrlErrorInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SignedUrlErrorInfo>() {
    /**
     * A key's position here is its branch number in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("error_code", "error_message",
            "expiration")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "errorCode")

    /**
     * Boxed Long, so a null expiration stays null.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
            emptySet(), "expiration")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SignedUrlErrorInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): SignedUrlErrorInfo {
        var errorCode: String? = null
        var errorMessage: String? = null
        var expiration: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> errorCode = nullableStringAdapter.fromJson(reader)
                1 -> errorMessage = nullableStringAdapter.fromJson(reader)
                2 -> expiration = nullableLongAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Absent keys and explicit nulls both arrive here as null, so the two cases cannot be told
        // apart afterwards.
        return SignedUrlErrorInfo(
                errorCode = errorCode,
                errorMessage = errorMessage,
                expiration = expiration
        )
    }

    /**
     * Only a null top-level object is rejected; null fields are handed to their adapters.
     */
    override fun toJson(writer: JsonWriter, value: SignedUrlErrorInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("error_code")
        nullableStringAdapter.toJson(writer, value.errorCode)
        writer.name("error_message")
        nullableStringAdapter.toJson(writer, value.errorMessage)
        writer.name("expiration")
        nullableLongAdapter.toJson(writer, value.expiration)
        writer.endObject()
    }
}
