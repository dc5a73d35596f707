/*
 * Converts a Parser.RegexMatcher to and from a JSON object whose "header" and "pattern" are both
 * required strings, and one String adapter serves both fields. Reading works like the list matcher
 * adapter: unknown keys are skipped, and presence is enforced after the object ends.
 */
package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Parser_RegexMatcherJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Parser.RegexMatcher>() {
    /**
     * selectName maps "header" to 0 and "pattern" to 1, so reordering these names would swap the
     * fields read below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("header", "pattern")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "header")

    override fun fromJson(reader: JsonReader): Parser.RegexMatcher {
        var header: String? = null
        var pattern: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> header = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("header_", "header", reader)
                1 -> pattern = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("pattern", "pattern", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys throw here. For example, {"pattern":"a.*"} throws for header, while
        // {"header":null} has already failed inside the loop.
        return Parser.RegexMatcher(
                header = header ?: throw Util.missingProperty("header_", "header", reader),
                pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.RegexMatcher?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("header")
        stringAdapter.toJson(writer, value_.header)
        writer.name("pattern")
        stringAdapter.toJson(writer, value_.pattern)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Parser.RegexMatcher)"
}
