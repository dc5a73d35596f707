/*
 * Moshi adapter that reads and writes AuthInfo by hand, using delegate adapters for Boolean,
 * SignedUrlInfo, SignedUrlErrorInfo and String that are fetched once at construction. fromJson
 * matches keys against a prebuilt options table and collects values into nullable locals before
 * building AuthInfo. toJson writes the properties in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AuthInfo>() {
  /**
   * Each name's position here is its branch number in fromJson's when, so reordering this list
   * means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("enabled", "authenticate_probes",
      "signed_url_info", "error_info", "generator", "url", "auth_action_info")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  private val nullableSignedUrlInfoAdapter: JsonAdapter<SignedUrlInfo?> =
      moshi.adapter(SignedUrlInfo::class.java, emptySet(), "signedUrlInfo")

  private val nullableSignedUrlErrorInfoAdapter: JsonAdapter<SignedUrlErrorInfo?> =
      moshi.adapter(SignedUrlErrorInfo::class.java, emptySet(), "errorInfo")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "generator")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("AuthInfo").append(')') }

  override fun fromJson(reader: JsonReader): AuthInfo {
    // The booleans are held as Boolean? so that a key absent from the input stays null and is
    // reported after the loop.
    var enabled: Boolean? = null
    var authenticateProbes: Boolean? = null
    var signedUrlInfo: SignedUrlInfo? = null
    var errorInfo: SignedUrlErrorInfo? = null
    var generator: String? = null
    var url: String? = null
    var authActionInfo: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the key's index in options, or -1 for an unknown key. A key repeated in
      // the object is assigned again, so its last value wins.
      when (reader.selectName(options)) {
        // An explicit JSON null for a required boolean fails at once, naming both the property and
        // the JSON key.
        0 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
            "enabled", reader)
        1 -> authenticateProbes = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("authenticateProbes", "authenticate_probes", reader)
        2 -> signedUrlInfo = nullableSignedUrlInfoAdapter.fromJson(reader)
        3 -> errorInfo = nullableSignedUrlErrorInfoAdapter.fromJson(reader)
        4 -> generator = nullableStringAdapter.fromJson(reader)
        5 -> url = nullableStringAdapter.fromJson(reader)
        6 -> authActionInfo = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing required boolean throws missingProperty, and absent nullable fields stay null; for
    // example {"enabled":true} fails on authenticate_probes.
    return AuthInfo(
        enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        authenticateProbes = authenticateProbes ?: throw Util.missingProperty("authenticateProbes",
            "authenticate_probes", reader),
        signedUrlInfo = signedUrlInfo,
        errorInfo = errorInfo,
        generator = generator,
        url = url,
        authActionInfo = authActionInfo
    )
  }

  override fun toJson(writer: JsonWriter, value_: AuthInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in a fixed order, and whether null values appear depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("authenticate_probes")
    booleanAdapter.toJson(writer, value_.authenticateProbes)
    writer.name("signed_url_info")
    nullableSignedUrlInfoAdapter.toJson(writer, value_.signedUrlInfo)
    writer.name("error_info")
    nullableSignedUrlErrorInfoAdapter.toJson(writer, value_.errorInfo)
    writer.name("generator")
    nullableStringAdapter.toJson(writer, value_.generator)
    writer.name("url")
    nullableStringAdapter.toJson(writer, value_.url)
    writer.name("auth_action_info")
    nullableStringAdapter.toJson(writer, value_.authActionInfo)
    writer.endObject()
  }
}
