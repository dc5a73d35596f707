/*
 * Converts between a BalancerPing.Cdn object and a flat JSON object with 22 keys, in both
 * directions. fromJson reads each key into its own local variable and clears one bit of a mask for
 * each optional key it meets. When all optional keys were seen, it calls the constructor directly.
 * Otherwise it calls the Kotlin defaults constructor through reflection and looks that constructor
 * up only once. toJson writes every property back under the same JSON names in a fixed order.
 */
package com.npaw.balancer.analytics

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * One instance keeps its child adapters and the cached constructor, so it can be reused for any
 * number of reads and writes.
 */
class BalancerPing_CdnJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BalancerPing.Cdn>() {
    /**
     * The position of each name is the index that selectName returns, and the when branches in
     * fromJson depend on those indexes. Reordering or inserting a name here without changing the
     * branches would store values in the wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
	"provider",
	"profile_name",
	"is_banned",
	"is_active",
	"resource",
	"banned",
	"unbanned",
	"time",
	"downloaded_bytes",
	"downloaded_chunks",
	"response_time",
	"video_time",
	"video_downloaded_bytes",
	"video_downloaded_chunks",
	"cache_hit_chunks",
	"cache_miss_chunks",
	"errors",
	"min_bandwidth",
	"max_bandwidth",
	"min_ping_time",
	"avg_ping_time",
	"max_ping_time")

    /**
     * One adapter serves every property of this type. The name passed here is the first property
     * that uses it, not the only one.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet<Annotation>(),
	"provider")

    /**
     * Non-null primitive adapter, shared by is_banned and is_active.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
	emptySet<Annotation>(), "isBanned")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet<Annotation>(),
	"lastDownloadedVideoOriginalUrl")

    /**
     * The nullable Int, Long and Double adapters accept a JSON null and return a Kotlin null
     * instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet<Annotation>(),
	"bannedCount")

    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet<Annotation>(),
	"responseTimeMilliseconds")

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
	emptySet<Annotation>(), "averageResponseTimeMilliseconds")

    /**
     * Holds the defaults constructor found by reflection, so the lookup runs once per adapter
     * rather than on every read that leaves keys out.
     */
    @Volatile
    private var constructorRef: Constructor<BalancerPing.Cdn>? = null

    /**
     * The capacity of 38 equals the length of the finished text: 21 characters for the prefix, 16
     * for the type name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
	append("GeneratedJsonAdapter(").append("BalancerPing.Cdn").append(')')
    }

    /**
     * Keys may come in any order, and a repeated key overwrites the earlier value. A required key
     * given as JSON null throws unexpectedNull while reading. A required key that never appears
     * throws missingProperty after the object ends.
     */
    override fun fromJson(reader: JsonReader): BalancerPing.Cdn {
	var localProvider: String? = null

	var localName: String? = null

	var isBanned: Boolean? = null

	var isActive: Boolean? = null

	var lastDownloadedVideoOriginalUrl: String? = null

	var bannedCount: Int? = null

	var unbannedCount: Int? = null

	var responseTimeMilliseconds: Long? = null

	var responseBodyBytes: Long? = null

	var responseCount: Int? = null

	var averageResponseTimeMilliseconds: Double? = null

	var videoResponseTimeMilliseconds: Long? = null

	var videoResponseBodyBytes: Long? = null

	var videoResponseCount: Int? = null

	var cacheHitResponseCount: Int? = null

	var cacheMissResponseCount: Int? = null

	var errors: Int? = null

	var minimumBandwidthBitsPerSecond: Double? = null

	var maximumBandwidthBitsPerSecond: Double? = null

	var minimumLatencyMilliseconds: Long? = null

	var averageLatencyMilliseconds: Double? = null

	var maximumLatencyMilliseconds: Long? = null

	// Bit n stands for constructor parameter n, and a set bit means that the parameter should take
	// its default. Reading an optional key at index n (4 to 21) clears its bit. The four required
	// parameters (bits 0 to 3) are never cleared, and neither are bits 22 and up.
	var mask0 = -1
	reader.beginObject()
	// selectName gives the index of a matching name in options, or -1 when the name is not in the
	// list.
	while (reader.hasNext()) {
	  when (reader.selectName(options)) {
	    -1 -> {
	      // Unknown name, skip it.
	      reader.skipName()
	      // The value is skipped as well, so nested arrays or objects under unknown keys are
	      // consumed and the reader stays aligned.
	      reader.skipValue()
	    }
	    0 -> {
	      // Required keys clear no mask bit, because their parameters have no default and must
	      // always be passed.
	      localProvider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
		  "provider", reader)
	    }
	    1 -> {
	      localName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
		  "profile_name", reader)
	    }
	    2 -> {
	      isBanned = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isBanned",
		  "is_banned", reader)
	    }
	    3 -> {
	      isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
		  "is_active", reader)
	    }
	    4 -> {
	      // A key that is present with a JSON null still clears its bit. The constructor then
	      // receives null rather than its default value.
	      lastDownloadedVideoOriginalUrl = nullableStringAdapter.fromJson(reader)
	      // Each optional index n uses the mask with only bit n cleared. For example, index 4
	      // clears 0x10 and gives 0xffffffef.
	      mask0 = mask0 and 0xffffffef.toInt()
	    }
	    5 -> {
	      bannedCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffffdf.toInt()
	    }
	    6 -> {
	      unbannedCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffffbf.toInt()
	    }
	    7 -> {
	      responseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffff7f.toInt()
	    }
	    8 -> {
	      responseBodyBytes = nullableLongAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffffeff.toInt()
	    }
	    9 -> {
	      responseCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffffdff.toInt()
	    }
	    10 -> {
	      averageResponseTimeMilliseconds = nullableDoubleAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffffbff.toInt()
	    }
	    11 -> {
	      videoResponseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffff7ff.toInt()
	    }
	    12 -> {
	      videoResponseBodyBytes = nullableLongAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffefff.toInt()
	    }
	    13 -> {
	      videoResponseCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffdfff.toInt()
	    }
	    14 -> {
	      cacheHitResponseCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffffbfff.toInt()
	    }
	    15 -> {
	      cacheMissResponseCount = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffff7fff.toInt()
	    }
	    16 -> {
	      errors = nullableIntAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffeffff.toInt()
	    }
	    17 -> {
	      minimumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffdffff.toInt()
	    }
	    18 -> {
	      maximumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfffbffff.toInt()
	    }
	    19 -> {
	      minimumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
	      mask0 = mask0 and 0xfff7ffff.toInt()
	    }
	    20 -> {
	      averageLatencyMilliseconds = nullableDoubleAdapter.fromJson(reader)
	      mask0 = mask0 and 0xffefffff.toInt()
	    }
	    21 -> {
	      maximumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
	      // Index 21 clears bit 21, the highest bit that any key touches.
	      mask0 = mask0 and 0xffdfffff.toInt()
	    }
	  }
	}
	// After this point, a missing required property is reported with the reader's position after
	// the closing brace.
	reader.endObject()
	// 0xffc0000f keeps bits 0 to 3 and bits 22 to 31 set and clears bits 4 to 21, which means all
	// 18 optional keys were read. If only "resource" was missing, bit 4 would stay set, giving
	// 0xffc0001f, and the code would fall through to the reflective path.
	if (mask0 == 0xffc0000f.toInt()) {
	  // All parameters with defaults are set, invoke the constructor directly
	  return BalancerPing.Cdn(
	      provider = localProvider ?: throw Util.missingProperty("provider", "provider", reader),
	      name = localName ?: throw Util.missingProperty("name", "profile_name", reader),
	      isBanned = isBanned ?: throw Util.missingProperty("isBanned", "is_banned", reader),
	      isActive = isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
	      lastDownloadedVideoOriginalUrl = lastDownloadedVideoOriginalUrl,
	      bannedCount = bannedCount,
	      unbannedCount = unbannedCount,
	      responseTimeMilliseconds = responseTimeMilliseconds,
	      responseBodyBytes = responseBodyBytes,
	      responseCount = responseCount,
	      averageResponseTimeMilliseconds = averageResponseTimeMilliseconds,
	      videoResponseTimeMilliseconds = videoResponseTimeMilliseconds,
	      videoResponseBodyBytes = videoResponseBodyBytes,
	      videoResponseCount = videoResponseCount,
	      cacheHitResponseCount = cacheHitResponseCount,
	      cacheMissResponseCount = cacheMissResponseCount,
	      errors = errors,
	      minimumBandwidthBitsPerSecond = minimumBandwidthBitsPerSecond,
	      maximumBandwidthBitsPerSecond = maximumBandwidthBitsPerSecond,
	      minimumLatencyMilliseconds = minimumLatencyMilliseconds,
	      averageLatencyMilliseconds = averageLatencyMilliseconds,
	      maximumLatencyMilliseconds = maximumLatencyMilliseconds
	  )
	}
	// Some defaulted parameters are missing: use the synthetic defaults constructor with the mask
	val localConstructor: Constructor<BalancerPing.Cdn> = this.constructorRef ?:
	    BalancerPing.Cdn::class.java.getDeclaredConstructor(
	    String::class.java,
	    String::class.java,
	    Boolean::class.javaPrimitiveType,
	    Boolean::class.javaPrimitiveType,
	    String::class.java,
	    Int::class.javaObjectType,
	    Int::class.javaObjectType,
	    Long::class.javaObjectType,
	    Long::class.javaObjectType,
	    Int::class.javaObjectType,
	    Double::class.javaObjectType,
	    Long::class.javaObjectType,
	    Long::class.javaObjectType,
	    Int::class.javaObjectType,
	    Int::class.javaObjectType,
	    Int::class.javaObjectType,
	    Int::class.javaObjectType,
	    Double::class.javaObjectType,
	    Double::class.javaObjectType,
	    Long::class.javaObjectType,
	    Double::class.javaObjectType,
	    Long::class.javaObjectType,
	    Int::class.javaPrimitiveType,
	    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
	// Arguments follow the 22 constructor parameters in order, followed by the mask and null for
	// the marker slot. Optional parameters whose bit is still set get their declared defaults, and
	// the values passed for them are ignored. Required properties are checked here too, so a
	// missing one fails before the instance is created.
	return localConstructor.newInstance(
	  localProvider ?: throw Util.missingProperty("provider", "provider", reader),
	  localName ?: throw Util.missingProperty("name", "profile_name", reader),
	  isBanned ?: throw Util.missingProperty("isBanned", "is_banned", reader),
	  isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
	  lastDownloadedVideoOriginalUrl,
	  bannedCount,
	  unbannedCount,
	  responseTimeMilliseconds,
	  responseBodyBytes,
	  responseCount,
	  averageResponseTimeMilliseconds,
	  videoResponseTimeMilliseconds,
	  videoResponseBodyBytes,
	  videoResponseCount,
	  cacheHitResponseCount,
	  cacheMissResponseCount,
	  errors,
	  minimumBandwidthBitsPerSecond,
	  maximumBandwidthBitsPerSecond,
	  minimumLatencyMilliseconds,
	  averageLatencyMilliseconds,
	  maximumLatencyMilliseconds,
	  mask0,
	  null
	)
    }

    /**
     * A null value is rejected rather than written as JSON null. Callers that need to write nulls
     * must use the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: BalancerPing.Cdn?) {
	if (value_ == null) {
	  throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
	}
	// All 22 names are written on every call, including those with null values. Whether those
	// nulls appear in the output depends on the writer's serializeNulls setting.
	writer.beginObject()
	writer.name("provider")
	stringAdapter.toJson(writer, value_.provider)
	writer.name("profile_name")
	stringAdapter.toJson(writer, value_.name)
	writer.name("is_banned")
	booleanAdapter.toJson(writer, value_.isBanned)
	writer.name("is_active")
	booleanAdapter.toJson(writer, value_.isActive)
	writer.name("resource")
	// The JSON names differ from the property names, for example resource for
	// lastDownloadedVideoOriginalUrl. They must match the options list, or a written object would
	// not read back the same.
	nullableStringAdapter.toJson(writer, value_.lastDownloadedVideoOriginalUrl)
	writer.name("banned")
	nullableIntAdapter.toJson(writer, value_.bannedCount)
	writer.name("unbanned")
	nullableIntAdapter.toJson(writer, value_.unbannedCount)
	writer.name("time")
	nullableLongAdapter.toJson(writer, value_.responseTimeMilliseconds)
	writer.name("downloaded_bytes")
	nullableLongAdapter.toJson(writer, value_.responseBodyBytes)
	writer.name("downloaded_chunks")
	nullableIntAdapter.toJson(writer, value_.responseCount)
	writer.name("response_time")
	nullableDoubleAdapter.toJson(writer, value_.averageResponseTimeMilliseconds)
	writer.name("video_time")
	nullableLongAdapter.toJson(writer, value_.videoResponseTimeMilliseconds)
	writer.name("video_downloaded_bytes")
	nullableLongAdapter.toJson(writer, value_.videoResponseBodyBytes)
	writer.name("video_downloaded_chunks")
	nullableIntAdapter.toJson(writer, value_.videoResponseCount)
	writer.name("cache_hit_chunks")
	nullableIntAdapter.toJson(writer, value_.cacheHitResponseCount)
	writer.name("cache_miss_chunks")
	nullableIntAdapter.toJson(writer, value_.cacheMissResponseCount)
	writer.name("errors")
	nullableIntAdapter.toJson(writer, value_.errors)
	writer.name("min_bandwidth")
	nullableDoubleAdapter.toJson(writer, value_.minimumBandwidthBitsPerSecond)
	writer.name("max_bandwidth")
	nullableDoubleAdapter.toJson(writer, value_.maximumBandwidthBitsPerSecond)
	writer.name("min_ping_time")
	nullableLongAdapter.toJson(writer, value_.minimumLatencyMilliseconds)
	writer.name("avg_ping_time")
	nullableDoubleAdapter.toJson(writer, value_.averageLatencyMilliseconds)
	writer.name("max_ping_time")
	nullableLongAdapter.toJson(writer, value_.maximumLatencyMilliseconds)
	writer.endObject()
    }
}
