/*
 * Converts a Parser.ListMatcher to and from a JSON object with a required string "header" and a
 * required string list "pattern". Fields are read in any order into nullable locals and unknown
 * keys are skipped. Presence is checked only after endObject, so a whole object must be consumed
 * first. Writing always emits header before pattern.
 */
package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class Parser_ListMatcherJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Parser.ListMatcher>() {
    private val options: JsonReader.Options = JsonReader.Options.of("header", "pattern")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "header")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
                    "pattern")

    override fun fromJson(reader: JsonReader): Parser.ListMatcher {
        var header: String? = null
        var pattern: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for either field fails at once through unexpectedNull,
                // while an absent key fails only later, when the object is built.
                0 -> header = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("header_", "header", reader)
                1 -> pattern = listOfStringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("pattern", "pattern", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are caught here through missingProperty. For example, {"header":"x"} passes
        // the loop but throws for pattern.
        return Parser.ListMatcher(
                header = header ?: throw Util.missingProperty("header_", "header", reader),
                pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.ListMatcher?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        stringAdapter.toJson(writer, value_.header)
        writer.name("pattern")
        listOfStringAdapter.toJson(writer, value_.pattern)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Parser.ListMatcher)"
}
