/*
 * Reads and writes ApiPing as a JSON object with five snake_case keys. The index of each key in
 * options drives the branches of fromJson. Two Moshi delegates for boxed Int and Long handle the
 * values and their nulls.
 */
package com.npaw.balancer.analytics.ping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi adapter for [ApiPing], written in the same shape as a generated one.
 */
class ApiPingJsonAdapter(moshi: Moshi) : JsonAdapter<ApiPing>() {

    /**
     * Order matters: selectName returns the position in this list, and positions 0 to 4 must match
     * the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "api_errors",
        "api_responses",
        "avg_api_response_time",
        "min_api_response_time",
        "max_api_response_time",
    )
    /**
     * The boxed Integer type lets the delegate carry null; this delegate serves both Int fields.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "apiCallErrors"
    )
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(
        Long::class.javaObjectType,
        emptySet(),
        "avgApiCallResponseTime"
    )

    /**
     * 29 is the exact length of "GeneratedJsonAdapter(ApiPing)", so the builder never grows.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("ApiPing").append(')')
    }

    /**
     * Keys that are missing leave their field null, and a key that repeats keeps its last value.
     * This method never returns null itself.
     */
    override fun fromJson(reader: JsonReader): ApiPing {
        var apiCallErrors: Int? = null
        var apiCallResponses: Int? = null
        var avgApiCallResponseTime: Long? = null
        var minApiCallResponseTime: Long? = null
        var maxApiCallResponseTime: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> apiCallErrors = nullableIntAdapter.fromJson(reader)
                1 -> apiCallResponses = nullableIntAdapter.fromJson(reader)
                2 -> avgApiCallResponseTime = nullableLongAdapter.fromJson(reader)
                3 -> minApiCallResponseTime = nullableLongAdapter.fromJson(reader)
                4 -> maxApiCallResponseTime = nullableLongAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return ApiPing(
            apiCallErrors = apiCallErrors,
            apiCallResponses = apiCallResponses,
            avgApiCallResponseTime = avgApiCallResponseTime,
            minApiCallResponseTime = minApiCallResponseTime,
            maxApiCallResponseTime = maxApiCallResponseTime,
        )
    }

    /**
     * A null ApiPing throws; otherwise all five names are always written, in the same order as
     * options.
     */
    override fun toJson(writer: JsonWriter, value_: ApiPing?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_errors")
        // Null field values are handed to the delegate rather than skipped here.
        nullableIntAdapter.toJson(writer, value_.apiCallErrors)
        writer.name("api_responses")
        nullableIntAdapter.toJson(writer, value_.apiCallResponses)
        writer.name("avg_api_response_time")
        nullableLongAdapter.toJson(writer, value_.avgApiCallResponseTime)
        writer.name("min_api_response_time")
        nullableLongAdapter.toJson(writer, value_.minApiCallResponseTime)
        writer.name("max_api_response_time")
        nullableLongAdapter.toJson(writer, value_.maxApiCallResponseTime)
        writer.endObject()
    }

}
