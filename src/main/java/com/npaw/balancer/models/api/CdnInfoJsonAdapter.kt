/*
 * Converts CdnInfo to and from a JSON object with Moshi, handing each field's value to a per-type
 * adapter built once from the Moshi instance. Reading walks the object key by key and keeps each
 * recognised value in a local until the object ends, then builds the data class in one call. The
 * required provider and name are checked twice: an explicit null fails while reading, and an
 * absent key fails at construction. Writing emits all twelve keys in a fixed order.
 */
package com.npaw.balancer.models.api

import com.npaw.balancer.models.api.cdn.Parser
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CdnInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CdnInfo>() {
    /**
     * The index of each name here is what selectName returns, so the when branches in fromJson
     * rely on this exact order; moving a name would send its value to the wrong field.
     */
    private val options = JsonReader.Options.of("provider", "name", "host",
        "path", "parser", "url", "score", "price", "weight", "absolute", "dsnEnabled", "auth")
    /**
     * One String adapter serves both provider and name, and one nullable String adapter below
     * serves host, path and url.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "provider")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "host")
    private val nullableParserAdapter: JsonAdapter<Parser?> = moshi.adapter(Parser::class.java, emptySet(), "parser")
    /**
     * javaObjectType requests the boxed class, so the adapter can yield null rather than a
     * primitive default.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "score")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "weight")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "absolute")
    private val nullableAuthInfoAdapter: JsonAdapter<AuthInfo?> = moshi.adapter(AuthInfo::class.java, emptySet(), "auth")

    override fun toString(): String {
        // 29 is the exact length of GeneratedJsonAdapter(CdnInfo), so the buffer never has to
        // grow.
        return buildString(29) {
            append("GeneratedJsonAdapter(").append("CdnInfo").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): CdnInfo {
        // Locals start null, so after the loop null means the key was absent or held JSON null;
        // for optional fields the two cases end up the same.
        var provider: String? = null
        var name: String? = null
        var host: String? = null
        var path: String? = null
        var parser: Parser? = null
        var url: String? = null
        var score: Double? = null
        var price: Double? = null
        var weight: Int? = null
        var absolute: Boolean? = null
        var dsnEnabled: Boolean? = null
        var auth: AuthInfo? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for a required key fails here at once, before the rest of the object
                // is read.
                0 -> provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
                    "provider", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                    "name", reader)
                2 -> host = nullableStringAdapter.fromJson(reader)
                3 -> path = nullableStringAdapter.fromJson(reader)
                4 -> parser = nullableParserAdapter.fromJson(reader)
                5 -> url = nullableStringAdapter.fromJson(reader)
                6 -> score = nullableDoubleAdapter.fromJson(reader)
                7 -> price = nullableDoubleAdapter.fromJson(reader)
                8 -> weight = nullableIntAdapter.fromJson(reader)
                9 -> absolute = nullableBooleanAdapter.fromJson(reader)
                10 -> dsnEnabled = nullableBooleanAdapter.fromJson(reader)
                11 -> auth = nullableAuthInfoAdapter.fromJson(reader)
                -1 -> {
                    // Keys that selectName reports as -1 are dropped together with their value, so
                    // extra fields in the input do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // The object must be closed after the loop so the reader sits past this object for any
        // enclosing parser.
        reader.endObject()
        // A required key that never appeared fails here, only after the whole object has been
        // consumed.
        return CdnInfo(
            provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            host = host,
            path = path,
            parser = parser,
            url = url,
            score = score,
            price = price,
            weight = weight,
            absolute = absolute,
            dsnEnabled = dsnEnabled,
            auth = auth
        )
    }

    override fun toJson(writer: JsonWriter, value_: CdnInfo?) {
        // Null handling for the whole object is left to a nullSafe() wrapper; this method only
        // writes an existing value.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys follow the same order as options, and each nullable field is passed to its adapter
        // even when it is null.
        writer.name("provider")
        stringAdapter.toJson(writer, value_.provider)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("host")
        nullableStringAdapter.toJson(writer, value_.host)
        writer.name("path")
        nullableStringAdapter.toJson(writer, value_.path)
        writer.name("parser")
        nullableParserAdapter.toJson(writer, value_.parser)
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.name("score")
        nullableDoubleAdapter.toJson(writer, value_.score)
        writer.name("price")
        nullableDoubleAdapter.toJson(writer, value_.price)
        writer.name("weight")
        nullableIntAdapter.toJson(writer, value_.weight)
        writer.name("absolute")
        nullableBooleanAdapter.toJson(writer, value_.absolute)
        writer.name("dsnEnabled")
        nullableBooleanAdapter.toJson(writer, value_.dsnEnabled)
        writer.name("auth")
        nullableAuthInfoAdapter.toJson(writer, value_.auth)
        writer.endObject()
    }
}
