/*
 * Converts SignedUrlInfo to and from a JSON object with the keys resource, token, signed_url and
 * expiration. Each value is passed to a nullable String or Long adapter taken from the Moshi
 * instance.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SignedUrlInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SignedUrlInfo>() {
  /**
   * The key order sets the indexes that selectName returns in fromJson, so any reordering here
   * must be matched in the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("resource", "token", "signed_url",
      "expiration")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "resource")

  /**
   * The boxed Long class is requested so that expiration can hold null.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter<Long?>(Long::class.javaObjectType,
      emptySet(), "expiration")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("SignedUrlInfo").append(')') }

  override fun fromJson(reader: JsonReader): SignedUrlInfo {
    var resource: String? = null
    var token: String? = null
    var signedUrl: String? = null
    var expiration: Long? = null
    reader.beginObject()
    // A key that never appears leaves its local null, so any property of the result may be null.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> resource = nullableStringAdapter.fromJson(reader)
        1 -> token = nullableStringAdapter.fromJson(reader)
        2 -> signedUrl = nullableStringAdapter.fromJson(reader)
        3 -> expiration = nullableLongAdapter.fromJson(reader)
        -1 -> {
          // An unrecognised key has both its name and value consumed so the loop can go on. A
          // repeated known key simply overwrites the earlier value.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SignedUrlInfo(
        resource = resource,
        token = token,
        signedUrl = signedUrl,
        expiration = expiration
    )
  }

  override fun toJson(writer: JsonWriter, value: SignedUrlInfo?) {
    // A null object cannot be written here; callers that need this must wrap the adapter with
    // nullSafe().
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("resource")
    nullableStringAdapter.toJson(writer, value.resource)
    writer.name("token")
    nullableStringAdapter.toJson(writer, value.token)
    writer.name("signed_url")
    nullableStringAdapter.toJson(writer, value.signedUrl)
    writer.name("expiration")
    nullableLongAdapter.toJson(writer, value.expiration)
    writer.endObject()
  }
}
