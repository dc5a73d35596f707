/*
 * Converts a Parser.Cache to and from a JSON object with optional "hit" and "miss" keys. Both keys
 * use one shared StringMatcher adapter taken from the Moshi instance. Reading collects the values
 * in locals and builds the Cache only after the object closes, and writing emits both keys in a
 * fixed order.
 */
package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class Parser_CacheJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Parser.Cache>() {
    /**
     * The when branches below depend on this order, since selectName returns 0 for "hit" and 1 for
     * "miss".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("hit", "miss")

    private val nullableStringMatcherAdapter: JsonAdapter<Parser.StringMatcher?> =
            moshi.adapter(Parser.StringMatcher::class.java, emptySet(), "hitMatcher")

    override fun toString(): String = "GeneratedJsonAdapter(Parser.Cache)"

    override fun fromJson(reader: JsonReader): Parser.Cache {
        // Both start as null, so a missing key leaves that matcher null and a repeated key keeps
        // its last value.
        var hitMatcher: Parser.StringMatcher? = null
        var missMatcher: Parser.StringMatcher? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> hitMatcher = nullableStringMatcherAdapter.fromJson(reader)
                1 -> missMatcher = nullableStringMatcherAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Parser.Cache(
                hitMatcher = hitMatcher,
                missMatcher = missMatcher
        )
    }

    override fun toJson(writer: JsonWriter, value_: Parser.Cache?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("hit")
        nullableStringMatcherAdapter.toJson(writer, value_.hitMatcher)
        writer.name("miss")
        nullableStringMatcherAdapter.toJson(writer, value_.missMatcher)
        writer.endObject()
    }
}
