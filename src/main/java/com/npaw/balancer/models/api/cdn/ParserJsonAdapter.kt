/*
 * Reads and writes Parser as a JSON object whose only recognised key is cache. The nested object
 * is handed to the Parser.Cache adapter obtained from Moshi.
 */
package com.npaw.balancer.models.api.cdn

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ParserJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Parser>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cache")

  private val cacheAdapter: JsonAdapter<Parser.Cache> = moshi.adapter<Parser.Cache>(Parser.Cache::class.java, emptySet(),
      "cache")

  override fun toString(): String = buildString(28) {
      append("GeneratedJsonAdapter(").append("Parser").append(')') }

  override fun fromJson(reader: JsonReader): Parser {
    var cache: Parser.Cache? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for cache is rejected at once, because Parser requires a non-null
        // Cache.
        0 -> cache = cacheAdapter.fromJson(reader) ?: throw Util.unexpectedNull("cache", "cache", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If no cache key appeared at all, decoding fails with a missing-property error.
    return Parser(
        cache = cache ?: throw Util.missingProperty("cache", "cache", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Parser?) {
    // Null values are refused; nullable writes need nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cache")
    cacheAdapter.toJson(writer, value.cache)
    writer.endObject()
  }
}
