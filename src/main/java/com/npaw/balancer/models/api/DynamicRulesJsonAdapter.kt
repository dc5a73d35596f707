/*
 * Moshi adapter that reads and writes DynamicRules as a JSON object with four snake_case string
 * keys. Reading collects each key into a local, then builds the object after the closing brace;
 * writing emits the four keys in fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class DynamicRulesJsonAdapter(moshi: Moshi) : JsonAdapter<DynamicRules>() {
  /**
   * Option order fixes the indices selectName returns (media_type is 0, custom_1 is 3), and the
   * when branches below depend on it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("media_type", "user_type",
      "content_type", "custom_1")

  /**
   * One nullable String adapter is shared by all four properties.
   */
  private val stringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "mediaType")

  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("DynamicRules").append(')') }

  public override fun fromJson(reader: JsonReader): DynamicRules {
    var mediaType: String? = null
    var userType: String? = null
    var contentType: String? = null
    var custom1: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys yield -1 and are skipped with their values, so extra fields never fail
      // parsing; a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> mediaType = stringAdapter.fromJson(reader)
        1 -> userType = stringAdapter.fromJson(reader)
        2 -> contentType = stringAdapter.fromJson(reader)
        3 -> custom1 = stringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    return DynamicRules(
        mediaType = mediaType,
        userType = userType,
        contentType = contentType,
        custom1 = custom1
    )
  }

  public override fun toJson(writer: JsonWriter, value_: DynamicRules?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("media_type")
    stringAdapter.toJson(writer, value_.mediaType)
    writer.name("user_type")
    stringAdapter.toJson(writer, value_.userType)
    writer.name("content_type")
    stringAdapter.toJson(writer, value_.contentType)
    writer.name("custom_1")
    stringAdapter.toJson(writer, value_.custom1)
    writer.endObject()
  }
}
