/*
 * Converts BalancerPing.P2p values to and from a JSON object with Moshi, mapping 27 JSON keys such
 * as "resource" and "time" onto the class's differently named properties. Reading walks the object
 * once and hands each known key to one of five delegate adapters, chosen by value type. It also
 * records, in a bit mask, which defaulted parameters appeared. That mask then picks between
 * calling P2p's constructor directly and invoking its defaults constructor reflectively, a lookup
 * cached in a volatile field shared by all calls. Writing emits the same keys in the same order;
 * provider and profile_name are required non-null strings, while every other key is optional and
 * nullable.
 */
package com.npaw.balancer.analytics

import com.npaw.balancer.analytics.BalancerPing.P2p
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The Moshi instance is used only here, to obtain the delegate adapters once; besides them the
 * adapter keeps only the cached constructor.
 */
public class BalancerPing_P2pJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<P2p>() {
  /**
   * The index of a key in this list is what selectName returns, so the when branches below must
   * follow this exact order. Adding a key means a new branch, a new mask bit and a new constructor
   * parameter in the same position.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("provider", "profile_name",
      "resource", "time", "downloaded_bytes", "downloaded_chunks", "uploaded_time",
      "uploaded_bytes", "uploaded_chunks", "response_time", "video_time",
      "video_downloaded_bytes", "video_downloaded_chunks", "min_bandwidth", "max_bandwidth",
      "min_ping_time", "avg_ping_time", "max_ping_time", "active_peers", "peers", "errors",
      "missed_downloaded_chunks", "timeout_errors", "other_errors", "late_uploaded_chunks",
      "late_uploaded_bytes", "late_downloaded_bytes")

  /**
   * Non-null String adapter, used only for provider and name; the property name passed is just one
   * of the properties it serves, as each delegate is shared by every property of its type.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "lastDownloadedVideoOriginalUrl")

  /**
   * Boxed classes are requested so a JSON null maps to Kotlin null instead of failing on a
   * primitive.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "responseTimeMilliseconds")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "responseCount")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "averageResponseTimeMilliseconds")

  /**
   * Volatile so a constructor stored by one thread is visible to others; two threads racing on the
   * first fallback each look it up, and the later store simply replaces the earlier one.
   */
  @Volatile
  private var constructorRef: Constructor<P2p>? = null

  /**
   * Capacity 38 is the exact length of the result: "GeneratedJsonAdapter(" is 21 characters,
   * "BalancerPing.P2p" 16 and ")" 1.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("BalancerPing.P2p").append(')') }

  /**
   * Reads one JSON object: an absent or null provider or profile_name throws JsonDataException,
   * unknown keys are ignored, and a repeated key keeps its last value.
   */
  override fun fromJson(reader: JsonReader): P2p {
    // Locals stay null until their key is seen; for optional parameters null alone cannot tell an
    // absent key from an explicit null, which is why mask0 is tracked as well.
    var provider: String? = null
    var name: String? = null
    var lastDownloadedVideoOriginalUrl: String? = null
    var responseTimeMilliseconds: Long? = null
    var responseBodyBytes: Long? = null
    var responseCount: Int? = null
    var uploadedTimeMilliseconds: Long? = null
    var uploadedBytes: Long? = null
    var uploadedCount: Int? = null
    var averageResponseTimeMilliseconds: Double? = null
    var videoResponseTimeMilliseconds: Long? = null
    var videoResponseBodyBytes: Long? = null
    var videoResponseCount: Int? = null
    var minimumBandwidthBitsPerSecond: Double? = null
    var maximumBandwidthBitsPerSecond: Double? = null
    var minimumLatencyMilliseconds: Long? = null
    var averageLatencyMilliseconds: Double? = null
    var maximumLatencyMilliseconds: Long? = null
    var activePeers: Int? = null
    var peers: Int? = null
    var errors: Int? = null
    var missedDownloadedChunks: Int? = null
    var timeoutErrors: Int? = null
    var otherErrors: Int? = null
    var discardedUploadedChunks: Int? = null
    var discardedUploadedBytes: Long? = null
    var discardedDownloadedBytes: Long? = null
    // Bit i stands for constructor parameter i. Starting at -1 sets every bit, and each optional
    // key found clears its bit so the constructor skips that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options and returns its index; -1 means no match
      // and leaves the name unread, hence the skipName below.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards a nested object or array whole, leaving the reader at the next
          // name.
          reader.skipValue()
        }
        0 -> {
          // A JSON null for a required key fails at once, naming both the property and the JSON
          // key.
          provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
              "provider", reader)
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
              "profile_name", reader)
        }
        2 -> {
          lastDownloadedVideoOriginalUrl = nullableStringAdapter.fromJson(reader)
          // The bit is cleared even when the value read is null, so an explicit "resource": null
          // passes null rather than the constructor's default. For example, 0xfffffffb is -1 with
          // only bit 2 cleared.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          responseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          responseBodyBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          responseCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          uploadedTimeMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          uploadedBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          uploadedCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          averageResponseTimeMilliseconds = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          videoResponseTimeMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          videoResponseBodyBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          videoResponseCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          minimumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          maximumBandwidthBitsPerSecond = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          minimumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          // "avg_ping_time" is read as Double while its min and max neighbours are Long, matching
          // the parameter types passed to P2p below.
          averageLatencyMilliseconds = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          maximumLatencyMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          activePeers = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          peers = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          errors = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }
        21 -> {
          missedDownloadedChunks = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }
        22 -> {
          timeoutErrors = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffbfffff.toInt()
        }
        23 -> {
          otherErrors = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xff7fffff.toInt()
        }
        24 -> {
          discardedUploadedChunks = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfeffffff.toInt()
        }
        25 -> {
          discardedUploadedBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfdffffff.toInt()
        }
        26 -> {
          discardedDownloadedBytes = nullableLongAdapter.fromJson(reader)
          // Key index 26 clears bit 26 via 0xfbffffff; bits 0 and 1 (provider and name) and bits
          // 27 to 31 are never cleared by any branch.
          mask0 = mask0 and 0xfbffffff.toInt()
        }
        else -> continue
      }
    }
    // endObject runs before the required-key checks, so missingProperty errors surface only after
    // the whole object has been consumed.
    reader.endObject()
    // 0xf8000003 is what remains when all 25 optional keys (bits 2 to 26) appeared: only bits 0, 1
    // and 27 to 31 stay set. If a single key such as "errors" (bit 20) is missing, the mask is
    // 0xf8100003 and the reflective branch runs.
    if (mask0 == 0xf8000003.toInt()) {
      // All parameters with defaults were set, call the constructor directly
      return P2p(
        provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
        name = name ?: throw Util.missingProperty("name", "profile_name", reader),
        lastDownloadedVideoOriginalUrl = lastDownloadedVideoOriginalUrl,
        responseTimeMilliseconds = responseTimeMilliseconds,
        responseBodyBytes = responseBodyBytes,
        responseCount = responseCount,
        uploadedTimeMilliseconds = uploadedTimeMilliseconds,
        uploadedBytes = uploadedBytes,
        uploadedCount = uploadedCount,
        averageResponseTimeMilliseconds = averageResponseTimeMilliseconds,
        videoResponseTimeMilliseconds = videoResponseTimeMilliseconds,
        videoResponseBodyBytes = videoResponseBodyBytes,
        videoResponseCount = videoResponseCount,
        minimumBandwidthBitsPerSecond = minimumBandwidthBitsPerSecond,
        maximumBandwidthBitsPerSecond = maximumBandwidthBitsPerSecond,
        minimumLatencyMilliseconds = minimumLatencyMilliseconds,
        averageLatencyMilliseconds = averageLatencyMilliseconds,
        maximumLatencyMilliseconds = maximumLatencyMilliseconds,
        activePeers = activePeers,
        peers = peers,
        errors = errors,
        missedDownloadedChunks = missedDownloadedChunks,
        timeoutErrors = timeoutErrors,
        otherErrors = otherErrors,
        discardedUploadedChunks = discardedUploadedChunks,
        discardedUploadedBytes = discardedUploadedBytes,
        discardedDownloadedBytes = discardedDownloadedBytes
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, which takes each parameter as
      // nullable, primitive types are boxed.
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      // Looked up only on the first call that needs defaults, then reused from constructorRef.
      if (localConstructor == null) {
        // This list must match P2p's parameters exactly, in order and as boxed types, followed by
        // the primitive int mask and the marker type. Any change to P2p's parameters needs the
        // same change here, or getDeclaredConstructor throws NoSuchMethodException.
        localConstructor = P2p::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, String::class.java, Long::class.javaObjectType,
            Long::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType,
            Long::class.javaObjectType, Int::class.javaObjectType, Double::class.javaObjectType,
            Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType,
            Double::class.javaObjectType, Double::class.javaObjectType, Long::class.javaObjectType,
            Double::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType, 
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, 
            Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,  
            Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Call the synthetic constructor with the mask of the arguments that were set
      return localConstructor.newInstance(
          provider ?: throw Util.missingProperty("provider", "provider", reader),
          name ?: throw Util.missingProperty("name", "profile_name", reader),
          lastDownloadedVideoOriginalUrl,
          responseTimeMilliseconds,
          responseBodyBytes,
          responseCount,
          uploadedTimeMilliseconds,
          uploadedBytes,
          uploadedCount,
          averageResponseTimeMilliseconds,
          videoResponseTimeMilliseconds,
          videoResponseBodyBytes,
          videoResponseCount,
          minimumBandwidthBitsPerSecond,
          maximumBandwidthBitsPerSecond,
          minimumLatencyMilliseconds,
          averageLatencyMilliseconds,
          maximumLatencyMilliseconds,
          activePeers,
          peers,
          errors,
          missedDownloadedChunks,
          timeoutErrors,
          otherErrors,
          discardedUploadedChunks,
          discardedUploadedBytes,
          discardedDownloadedBytes,
          mask0,
          null // DefaultConstructorMarker
      )
    }
  }

  /**
   * Writes every property under its JSON key, in the same order as options.
   */
  override fun toJson(writer: JsonWriter, value_: P2p?) {
    // A null P2p is rejected here; callers that need JSON null must wrap this adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // provider and profile_name go through the non-null adapter, so these two keys are written
    // with a string value every time.
    writer.name("provider")
    stringAdapter.toJson(writer, value_.provider)
    writer.name("profile_name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("resource")
    // Null-valued properties go through the nullable adapters; whether a null pair actually
    // appears in the output depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.lastDownloadedVideoOriginalUrl)
    writer.name("time")
    nullableLongAdapter.toJson(writer, value_.responseTimeMilliseconds)
    writer.name("downloaded_bytes")
    nullableLongAdapter.toJson(writer, value_.responseBodyBytes)
    writer.name("downloaded_chunks")
    nullableIntAdapter.toJson(writer, value_.responseCount)
    writer.name("uploaded_time")
    nullableLongAdapter.toJson(writer, value_.uploadedTimeMilliseconds)
    writer.name("uploaded_bytes")
    nullableLongAdapter.toJson(writer, value_.uploadedBytes)
    writer.name("uploaded_chunks")
    nullableIntAdapter.toJson(writer, value_.uploadedCount)
    writer.name("response_time")
    nullableDoubleAdapter.toJson(writer, value_.averageResponseTimeMilliseconds)
    writer.name("video_time")
    nullableLongAdapter.toJson(writer, value_.videoResponseTimeMilliseconds)
    writer.name("video_downloaded_bytes")
    nullableLongAdapter.toJson(writer, value_.videoResponseBodyBytes)
    writer.name("video_downloaded_chunks")
    nullableIntAdapter.toJson(writer, value_.videoResponseCount)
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
    writer.name("active_peers")
    nullableIntAdapter.toJson(writer, value_.activePeers)
    writer.name("peers")
    nullableIntAdapter.toJson(writer, value_.peers)
    writer.name("errors")
    nullableIntAdapter.toJson(writer, value_.errors)
    writer.name("missed_downloaded_chunks")
    nullableIntAdapter.toJson(writer, value_.missedDownloadedChunks)
    writer.name("timeout_errors")
    nullableIntAdapter.toJson(writer, value_.timeoutErrors)
    writer.name("other_errors")
    nullableIntAdapter.toJson(writer, value_.otherErrors)
    writer.name("late_uploaded_chunks")
    nullableIntAdapter.toJson(writer, value_.discardedUploadedChunks)
    writer.name("late_uploaded_bytes")
    nullableLongAdapter.toJson(writer, value_.discardedUploadedBytes)
    writer.name("late_downloaded_bytes")
    nullableLongAdapter.toJson(writer, value_.discardedDownloadedBytes)
    // Closes the object opened by beginObject; the two calls must stay paired or the writer
    // rejects the document.
    writer.endObject()
  }
}
