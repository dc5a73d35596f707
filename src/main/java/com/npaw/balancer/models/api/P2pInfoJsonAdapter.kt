/*
 * Converts P2pInfo to and from a JSON object using Moshi, with one adapter per value type shared
 * by all fields of that type. Reading stores each known key in a nullable local and skips unknown
 * keys. After the object ends, enabled must have been read or construction fails, while every
 * other field stays null when absent. Writing emits all eight keys in declared order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
class P2pInfoJsonAdapter(moshi: Moshi) : JsonAdapter<P2pInfo>() {

    /**
     * Position in this list is the index selectName returns, so it must line up with when branches
     * 0 to 7 in fromJson.
     */
    private val options = JsonReader.Options.of(
        "enabled", "consumeOnly", "peerRequestsPerAnnounce", "cachedSegmentsCount",
        "cachedSegmentExpiration", "maxParallelP2PDownloads", "trackerAnnounce", "trackerStats",
    )
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "enabled")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "consumeOnly")
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "peerRequestsPerAnnounce")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "trackerAnnounce")

    override fun fromJson(reader: JsonReader): P2pInfo {
        // Nullable although the property is not, so an absent key can be told apart from a read
        // value after the loop.
        var enabled: Boolean? = null
        var consumeOnly: Boolean? = null
        var peerRequestsPerAnnounce: Int? = null
        var cachedSegmentsCount: Int? = null
        var cachedSegmentExpiration: Int? = null
        var maxParallelP2PDownloads: Int? = null
        var trackerAnnounce: String? = null
        var trackerStats: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present but null enabled fails here with unexpectedNull, while an absent
                    // one fails after the loop with missingProperty.
                    enabled = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("enabled", "enabled", reader)
                }
                // Optional fields take a JSON null as null, and a key repeated in the input keeps
                // its last value.
                1 -> consumeOnly = nullableBooleanAdapter.fromJson(reader)
                2 -> peerRequestsPerAnnounce = nullableIntAdapter.fromJson(reader)
                3 -> cachedSegmentsCount = nullableIntAdapter.fromJson(reader)
                4 -> cachedSegmentExpiration = nullableIntAdapter.fromJson(reader)
                5 -> maxParallelP2PDownloads = nullableIntAdapter.fromJson(reader)
                6 -> trackerAnnounce = nullableStringAdapter.fromJson(reader)
                7 -> trackerStats = nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()

        // No default-argument constructor is needed, since absent optional fields are passed as
        // null directly.
        return enabled?.let {
            P2pInfo(
                enabled = it,
                consumeOnly = consumeOnly,
                peerRequestsPerAnnounce = peerRequestsPerAnnounce,
                cachedSegmentsCount = cachedSegmentsCount,
                cachedSegmentExpiration = cachedSegmentExpiration,
                maxParallelP2PDownloads = maxParallelP2PDownloads,
                trackerAnnounce = trackerAnnounce,
                trackerStats = trackerStats,
            )
        } ?: throw Util.missingProperty("enabled", "enabled", reader)
    }

    override fun toJson(writer: JsonWriter, value_: P2pInfo?) {
        if (value_ == null) {
            // Null input is refused, so callers that need null output must wrap this adapter with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)

        writer.name("consumeOnly")
        nullableBooleanAdapter.toJson(writer, value_.consumeOnly)

        writer.name("peerRequestsPerAnnounce")
        nullableIntAdapter.toJson(writer, value_.peerRequestsPerAnnounce)

        writer.name("cachedSegmentsCount")
        nullableIntAdapter.toJson(writer, value_.cachedSegmentsCount)

        writer.name("cachedSegmentExpiration")
        nullableIntAdapter.toJson(writer, value_.cachedSegmentExpiration)

        writer.name("maxParallelP2PDownloads")
        nullableIntAdapter.toJson(writer, value_.maxParallelP2PDownloads)

        writer.name("trackerAnnounce")
        nullableStringAdapter.toJson(writer, value_.trackerAnnounce)

        writer.name("trackerStats")
        nullableStringAdapter.toJson(writer, value_.trackerStats)
        writer.endObject()
    }

    override fun toString(): String {
        // Capacity 29 is the exact length of GeneratedJsonAdapter(P2pInfo).
        return buildString(29) { append("GeneratedJsonAdapter(").append("P2pInfo").append(')') }
    }
}
