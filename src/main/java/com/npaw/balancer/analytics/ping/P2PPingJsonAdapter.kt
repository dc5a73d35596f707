/*
 * Converts P2PPing objects to and from JSON objects with snake_case keys, using Moshi. fromJson
 * matches each key against a fixed name table and reads its value with one of six shared per-type
 * adapters. It also records, in two bit masks, which defaulted constructor parameters were
 * actually present. When every such parameter was present it calls the constructor directly;
 * otherwise it calls the Kotlin defaults constructor reflectively, which is looked up once and
 * cached in a volatile field. toJson writes all 52 properties in one fixed order, and only
 * provider, internal_provider and is_p2p must be present and non-null.
 */
package com.npaw.balancer.analytics.ping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi is used only while the adapter is constructed, to resolve the per-type adapters. Apart
 * from the cached constructor, the adapter keeps no state between calls.
 */
public class P2PPingJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<P2PPing>() {
  /**
   * The position of each name is the index selectName returns, and the when branches in fromJson
   * depend on that order: "time" is 10 and "peer_connection_time" is 51. Inserting a name shifts
   * every later branch and mask bit. Four keys differ from their property names: "response_bytes",
   * "response_time", "throughput" and "network_latency" fill the sum-prefixed properties.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("provider",
      "internal_provider", "resource", "is_p2p", "downloaded_chunks", "uploaded_chunks",
      "downloaded_bytes", "uploaded_bytes", "video_downloaded_chunks", "video_downloaded_bytes",
      "time", "upload_time", "video_time", "response_bytes", "min_response_bytes",
      "max_response_bytes", "response_bytes_samples", "response_time", "min_response_time",
      "max_response_time", "response_time_samples", "avg_ping_time", "min_ping_time",
      "max_ping_time", "throughput", "min_throughput", "max_throughput", "throughput_samples",
      "network_latency", "max_network_latency", "min_network_latency", "network_latency_samples",
      "min_bandwidth", "max_bandwidth", "errors", "missed_downloaded_chunks", "other_errors",
      "timeout_errors", "late_downloaded_bytes", "late_uploaded_bytes", "late_uploaded_chunks",
      "active_peers", "peers", "peers_available", "min_peers_available", "max_peers_available",
      "peers_used", "peers_parallel_used", "min_peers_parallel_used", "max_peers_parallel_used",
      "peer_discovery_time", "peer_connection_time")

  /**
   * Serves the two required strings. A JSON null still comes back as null here, which is why
   * fromJson follows each read with `?: throw`.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "provider")

  /**
   * Serves only resource, the one string that may be null in both directions.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "resource")

  /**
   * Serves is_p2p. The reflective constructor lookup declares this parameter as a primitive
   * boolean, so a null must be rejected before any construction.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "isP2P")

  /**
   * One adapter instance serves every Int? property, not just the one named in the call.
   * javaObjectType selects the boxed Integer type, so null can pass through.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "downloadedChunks")

  /**
   * Shared by every Long? property in the same way as the Int? adapter above.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> =
      moshi.adapter(Long::class.javaObjectType, emptySet(), "downloadedBytes")

  /**
   * Shared by the only three Double values: avg_ping_time, min_bandwidth and max_bandwidth.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "avgPingTime")

  @Volatile
  private var constructorRef: Constructor<P2PPing>? = null

  /**
   * Returns a fixed label. The initial capacity of 29 equals its exact length: 20 + 1 + 7 + 1
   * characters.
   */
  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("P2PPing").append(')') }

  /**
   * Reads one JSON object into a P2PPing. A required key holding explicit null fails as soon as it
   * is read. A required key that is absent fails only after the whole object has been consumed.
   */
  override fun fromJson(reader: JsonReader): P2PPing {
    // Every local starts as null, meaning "not seen". Required values are checked against null
    // before construction; optional ones are passed on unchanged.
    var provider: String? = null
    var internalProvider: String? = null
    var resource: String? = null
    var isP2P: Boolean? = null
    var downloadedChunks: Int? = null
    var uploadedChunks: Int? = null
    var downloadedBytes: Long? = null
    var uploadedBytes: Long? = null
    var videoDownloadedChunks: Int? = null
    var videoDownloadedBytes: Long? = null
    var time: Long? = null
    var uploadTime: Long? = null
    var videoTime: Long? = null
    var sumResponseBytes: Long? = null
    var minResponseBytes: Long? = null
    var maxResponseBytes: Long? = null
    var responseBytesSamples: Int? = null
    var sumResponseTime: Long? = null
    var minResponseTime: Long? = null
    var maxResponseTime: Long? = null
    var responseTimeSamples: Int? = null
    var avgPingTime: Double? = null
    var minPingTime: Long? = null
    var maxPingTime: Long? = null
    var sumThroughput: Long? = null
    var minThroughput: Long? = null
    var maxThroughput: Long? = null
    var throughputSamples: Int? = null
    var sumNetworkLatency: Long? = null
    var maxNetworkLatency: Long? = null
    var minNetworkLatency: Long? = null
    var networkLatencySamples: Int? = null
    var minBandwidth: Double? = null
    var maxBandwidth: Double? = null
    var errors: Int? = null
    var missedDownloadedChunks: Int? = null
    var otherErrors: Int? = null
    var timeoutErrors: Int? = null
    var lateDownloadedBytes: Long? = null
    var lateUploadedBytes: Long? = null
    var lateUploadedChunks: Int? = null
    var activePeers: Int? = null
    var peers: Int? = null
    var peersAvailable: Int? = null
    var minPeersAvailable: Int? = null
    var maxPeersAvailable: Int? = null
    var peersUsed: Int? = null
    var peersParallelUsed: Int? = null
    var minPeersParallelUsed: Int? = null
    var maxPeersParallelUsed: Int? = null
    var peerDiscoveryTime: Long? = null
    var peerConnectionTime: Long? = null
    // 0.inv() is -1, so all 32 bits start set. Bit n of mask0 stands for constructor parameter n,
    // and bit n of mask1 for parameter 32 + n. A set bit tells the defaults constructor to use the
    // declared default. Parameter 0 is a leading String with no JSON key, so JSON index k maps to
    // parameter k + 1. For example, resource (index 2) is bit 0x8, and peer_connection_time (index
    // 51) is mask1 bit 0x100000.
    var mask0 = 0.inv()
    var mask1 = 0.inv()
    reader.beginObject()
    // Keys may arrive in any order. A repeated key is read again and the last value wins; its bit
    // is simply cleared a second time.
    while (reader.hasNext()) {
      // Returns the index of the name in options, or -1 when the name is not in the table.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are consumed completely, name and then value (nested objects and arrays
          // included). Extra fields in a payload are therefore ignored rather than rejected.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit null for a required key is rejected immediately, and the error names both
        // the Kotlin property and the JSON key.
        0 -> provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("provider",
            "provider", reader)
        1 -> internalProvider = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("internalProvider", "internal_provider", reader)
        2 -> {
          resource = nullableStringAdapter.fromJson(reader)
          // 0.inv().xor(0x8) is every bit except 0x8, so the `and` clears only bit 3. The bit is
          // cleared even when the value read is null. So `"resource": null` passes null to the
          // constructor, whereas an absent key leaves the bit set and the default applies.
          mask0 = mask0 and 0.inv().xor(0x8)
        }
        // Required values never touch a mask. Their bits 1, 2 and 4 stay set, which the 0x17 check
        // after the loop relies on.
        3 -> isP2P = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isP2P",
            "is_p2p", reader)
        4 -> {
          downloadedChunks = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x20)
        }
        5 -> {
          uploadedChunks = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x40)
        }
        6 -> {
          downloadedBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x80)
        }
        7 -> {
          uploadedBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x100)
        }
        8 -> {
          videoDownloadedChunks = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x200)
        }
        9 -> {
          videoDownloadedBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x400)
        }
        10 -> {
          time = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x800)
        }
        11 -> {
          uploadTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x1000)
        }
        12 -> {
          videoTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x2000)
        }
        13 -> {
          sumResponseBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x4000)
        }
        14 -> {
          minResponseBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x8000)
        }
        15 -> {
          maxResponseBytes = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x10000)
        }
        16 -> {
          responseBytesSamples = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x20000)
        }
        17 -> {
          sumResponseTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x40000)
        }
        18 -> {
          minResponseTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x80000)
        }
        19 -> {
          maxResponseTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x100000)
        }
        20 -> {
          responseTimeSamples = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x200000)
        }
        21 -> {
          avgPingTime = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x400000)
        }
        22 -> {
          minPingTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x800000)
        }
        23 -> {
          maxPingTime = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x1000000)
        }
        24 -> {
          sumThroughput = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x2000000)
        }
        25 -> {
          minThroughput = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x4000000)
        }
        26 -> {
          maxThroughput = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x8000000)
        }
        27 -> {
          throughputSamples = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x10000000)
        }
        28 -> {
          sumNetworkLatency = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x20000000)
        }
        29 -> {
          maxNetworkLatency = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0.inv().xor(0x40000000)
        }
        30 -> {
          minNetworkLatency = nullableLongAdapter.fromJson(reader)
          // 0x80000000 is above Int.MAX_VALUE, so the literal is a Long. toInt() turns it into
          // Int.MIN_VALUE, which is bit 31 alone and the last bit of mask0.
          mask0 = mask0 and 0.inv().xor(0x80000000.toInt())
        }
        31 -> {
          networkLatencySamples = nullableIntAdapter.fromJson(reader)
          // Parameter 32 (networkLatencySamples) starts the second mask, at bit 0.
          mask1 = mask1 and 0.inv().xor(0x1)
        }
        32 -> {
          minBandwidth = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x2)
        }
        33 -> {
          maxBandwidth = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x4)
        }
        34 -> {
          errors = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x8)
        }
        35 -> {
          missedDownloadedChunks = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x10)
        }
        36 -> {
          otherErrors = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x20)
        }
        37 -> {
          timeoutErrors = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x40)
        }
        38 -> {
          lateDownloadedBytes = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x80)
        }
        39 -> {
          lateUploadedBytes = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x100)
        }
        40 -> {
          lateUploadedChunks = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x200)
        }
        41 -> {
          activePeers = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x400)
        }
        42 -> {
          peers = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x800)
        }
        43 -> {
          peersAvailable = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x1000)
        }
        44 -> {
          minPeersAvailable = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x2000)
        }
        45 -> {
          maxPeersAvailable = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x4000)
        }
        46 -> {
          peersUsed = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x8000)
        }
        47 -> {
          peersParallelUsed = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x10000)
        }
        48 -> {
          minPeersParallelUsed = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x20000)
        }
        49 -> {
          maxPeersParallelUsed = nullableIntAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x40000)
        }
        50 -> {
          peerDiscoveryTime = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0.inv().xor(0x80000)
        }
        51 -> {
          peerConnectionTime = nullableLongAdapter.fromJson(reader)
          // Bit 20 (0x100000) is the last one in use. Bits 21–31 of mask1 never change.
          mask1 = mask1 and 0.inv().xor(0x100000)
        }
      }
    }
    // Consumes the closing brace before any validation, so missing-property errors are raised only
    // after the whole object has been read.
    reader.endObject()
    // 0x17 is bits 0, 1, 2 and 4: the leading parameter plus the three required ones, none of
    // which is ever cleared. Every other mask0 bit must be 0, meaning each optional key was
    // present. 0xFFE00000 leaves only bits 21–31 set, so all mask1 parameters must also be
    // present. Example: a payload lacking only "time" leaves 0x800 set, so mask0 is 0x817 and
    // execution takes the reflective path. The direct call omits the leading parameter, so it
    // takes its default on both paths.
    if (mask0 == 0x17 && mask1 == 0xFFE00000.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return P2PPing(
          provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
          internalProvider = internalProvider ?: throw Util.missingProperty("internalProvider",
              "internal_provider", reader),
          resource = resource,
          isP2P = isP2P ?: throw Util.missingProperty("isP2P", "is_p2p", reader),
          downloadedChunks = downloadedChunks,
          uploadedChunks = uploadedChunks,
          downloadedBytes = downloadedBytes,
          uploadedBytes = uploadedBytes,
          videoDownloadedChunks = videoDownloadedChunks,
          videoDownloadedBytes = videoDownloadedBytes,
          time = time,
          uploadTime = uploadTime,
          videoTime = videoTime,
          sumResponseBytes = sumResponseBytes,
          minResponseBytes = minResponseBytes,
          maxResponseBytes = maxResponseBytes,
          responseBytesSamples = responseBytesSamples,
          sumResponseTime = sumResponseTime,
          minResponseTime = minResponseTime,
          maxResponseTime = maxResponseTime,
          responseTimeSamples = responseTimeSamples,
          avgPingTime = avgPingTime,
          minPingTime = minPingTime,
          maxPingTime = maxPingTime,
          sumThroughput = sumThroughput,
          minThroughput = minThroughput,
          maxThroughput = maxThroughput,
          throughputSamples = throughputSamples,
          sumNetworkLatency = sumNetworkLatency,
          maxNetworkLatency = maxNetworkLatency,
          minNetworkLatency = minNetworkLatency,
          networkLatencySamples = networkLatencySamples,
          minBandwidth = minBandwidth,
          maxBandwidth = maxBandwidth,
          errors = errors,
          missedDownloadedChunks = missedDownloadedChunks,
          otherErrors = otherErrors,
          timeoutErrors = timeoutErrors,
          lateDownloadedBytes = lateDownloadedBytes,
          lateUploadedBytes = lateUploadedBytes,
          lateUploadedChunks = lateUploadedChunks,
          activePeers = activePeers,
          peers = peers,
          peersAvailable = peersAvailable,
          minPeersAvailable = minPeersAvailable,
          maxPeersAvailable = maxPeersAvailable,
          peersUsed = peersUsed,
          peersParallelUsed = peersParallelUsed,
          minPeersParallelUsed = minPeersParallelUsed,
          maxPeersParallelUsed = maxPeersParallelUsed,
          peerDiscoveryTime = peerDiscoveryTime,
          peerConnectionTime = peerConnectionTime,
      )
    }
    // Reflective access has to be enabled when any parameter with default is absent
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<P2PPing> = this.constructorRef ?:
        P2PPing::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
        Int::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Int::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Int::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Int::class.javaObjectType, Double::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaObjectType,
        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Int::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
        Int::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
        Int::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // The lookup lists 53 parameter types in P2PPing's declared order, then two primitive Int
        // masks and the marker type. It runs only while the cache is empty, and its result is
        // stored for later calls. If P2PPing's parameter list changes, this list must change with
        // it or getDeclaredConstructor throws NoSuchMethodException.
        this.constructorRef = it }
    // Arguments follow the constructor order. The first is null for the leading parameter; its bit
    // 0 is still set, so the default replaces it. Absent optional values are passed as null, and
    // their set bits make the constructor substitute their defaults. The two masks come next, and
    // a null fills the marker slot. The required checks are repeated here so this path fails the
    // same way as the direct one. An exception thrown by the constructor itself arrives wrapped in
    // InvocationTargetException.
    return localConstructor.newInstance(
        null,
        provider ?: throw Util.missingProperty("provider", "provider", reader),
        internalProvider ?: throw Util.missingProperty("internalProvider", "internal_provider",
            reader),
        resource,
        isP2P ?: throw Util.missingProperty("isP2P", "is_p2p", reader),
        downloadedChunks,
        uploadedChunks,
        downloadedBytes,
        uploadedBytes,
        videoDownloadedChunks,
        videoDownloadedBytes,
        time,
        uploadTime,
        videoTime,
        sumResponseBytes,
        minResponseBytes,
        maxResponseBytes,
        responseBytesSamples,
        sumResponseTime,
        minResponseTime,
        maxResponseTime,
        responseTimeSamples,
        avgPingTime,
        minPingTime,
        maxPingTime,
        sumThroughput,
        minThroughput,
        maxThroughput,
        throughputSamples,
        sumNetworkLatency,
        maxNetworkLatency,
        minNetworkLatency,
        networkLatencySamples,
        minBandwidth,
        maxBandwidth,
        errors,
        missedDownloadedChunks,
        otherErrors,
        timeoutErrors,
        lateDownloadedBytes,
        lateUploadedBytes,
        lateUploadedChunks,
        activePeers,
        peers,
        peersAvailable,
        minPeersAvailable,
        maxPeersAvailable,
        peersUsed,
        peersParallelUsed,
        minPeersParallelUsed,
        maxPeersParallelUsed,
        peerDiscoveryTime,
        peerConnectionTime,
        mask0,
        mask1,
        null)
  }

  /**
   * Writes every property, whether or not it holds a value, under the same keys fromJson reads.
   * The leading constructor parameter has no key, so it is neither written nor read.
   */
  override fun toJson(writer: JsonWriter, value: P2PPing?) {
    // This adapter never writes a top-level JSON null itself; wrapping it with nullSafe() handles
    // a null ping.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table. Writing them in a different order
    // would still read back correctly, because fromJson matches keys by name.
    writer.beginObject()
    // Each key must be named before its value, because the writer pairs a value with the most
    // recent pending name.
    writer.name("provider")
    stringAdapter.toJson(writer, value.provider)
    writer.name("internal_provider")
    stringAdapter.toJson(writer, value.internalProvider)
    writer.name("resource")
    // For a null value the nullable adapters emit a JSON null. If the writer's serializeNulls is
    // off, Moshi drops the key instead. Reading that output back then leaves the property's bit
    // set, so the constructor default applies rather than null.
    nullableStringAdapter.toJson(writer, value.resource)
    writer.name("is_p2p")
    booleanAdapter.toJson(writer, value.isP2P)
    writer.name("downloaded_chunks")
    nullableIntAdapter.toJson(writer, value.downloadedChunks)
    writer.name("uploaded_chunks")
    nullableIntAdapter.toJson(writer, value.uploadedChunks)
    writer.name("downloaded_bytes")
    nullableLongAdapter.toJson(writer, value.downloadedBytes)
    writer.name("uploaded_bytes")
    nullableLongAdapter.toJson(writer, value.uploadedBytes)
    writer.name("video_downloaded_chunks")
    nullableIntAdapter.toJson(writer, value.videoDownloadedChunks)
    writer.name("video_downloaded_bytes")
    nullableLongAdapter.toJson(writer, value.videoDownloadedBytes)
    writer.name("time")
    nullableLongAdapter.toJson(writer, value.time)
    writer.name("upload_time")
    nullableLongAdapter.toJson(writer, value.uploadTime)
    writer.name("video_time")
    nullableLongAdapter.toJson(writer, value.videoTime)
    writer.name("response_bytes")
    // The property sumResponseBytes is written under "response_bytes", matching option index 13 on
    // the way back in.
    nullableLongAdapter.toJson(writer, value.sumResponseBytes)
    writer.name("min_response_bytes")
    nullableLongAdapter.toJson(writer, value.minResponseBytes)
    writer.name("max_response_bytes")
    nullableLongAdapter.toJson(writer, value.maxResponseBytes)
    writer.name("response_bytes_samples")
    nullableIntAdapter.toJson(writer, value.responseBytesSamples)
    writer.name("response_time")
    nullableLongAdapter.toJson(writer, value.sumResponseTime)
    writer.name("min_response_time")
    nullableLongAdapter.toJson(writer, value.minResponseTime)
    writer.name("max_response_time")
    nullableLongAdapter.toJson(writer, value.maxResponseTime)
    writer.name("response_time_samples")
    nullableIntAdapter.toJson(writer, value.responseTimeSamples)
    writer.name("avg_ping_time")
    // avg_ping_time is the one ping statistic held as a Double; the min and max ping times that
    // follow are Longs.
    nullableDoubleAdapter.toJson(writer, value.avgPingTime)
    writer.name("min_ping_time")
    nullableLongAdapter.toJson(writer, value.minPingTime)
    writer.name("max_ping_time")
    nullableLongAdapter.toJson(writer, value.maxPingTime)
    writer.name("throughput")
    nullableLongAdapter.toJson(writer, value.sumThroughput)
    writer.name("min_throughput")
    nullableLongAdapter.toJson(writer, value.minThroughput)
    writer.name("max_throughput")
    nullableLongAdapter.toJson(writer, value.maxThroughput)
    writer.name("throughput_samples")
    nullableIntAdapter.toJson(writer, value.throughputSamples)
    writer.name("network_latency")
    // Written as "network_latency"; the max and min that follow keep the max-before-min order used
    // by the options table.
    nullableLongAdapter.toJson(writer, value.sumNetworkLatency)
    writer.name("max_network_latency")
    nullableLongAdapter.toJson(writer, value.maxNetworkLatency)
    writer.name("min_network_latency")
    nullableLongAdapter.toJson(writer, value.minNetworkLatency)
    writer.name("network_latency_samples")
    nullableIntAdapter.toJson(writer, value.networkLatencySamples)
    writer.name("min_bandwidth")
    // Both bandwidth bounds go through the Double adapter, so fractional values survive a round
    // trip.
    nullableDoubleAdapter.toJson(writer, value.minBandwidth)
    writer.name("max_bandwidth")
    nullableDoubleAdapter.toJson(writer, value.maxBandwidth)
    writer.name("errors")
    nullableIntAdapter.toJson(writer, value.errors)
    writer.name("missed_downloaded_chunks")
    nullableIntAdapter.toJson(writer, value.missedDownloadedChunks)
    writer.name("other_errors")
    nullableIntAdapter.toJson(writer, value.otherErrors)
    writer.name("timeout_errors")
    nullableIntAdapter.toJson(writer, value.timeoutErrors)
    writer.name("late_downloaded_bytes")
    nullableLongAdapter.toJson(writer, value.lateDownloadedBytes)
    writer.name("late_uploaded_bytes")
    nullableLongAdapter.toJson(writer, value.lateUploadedBytes)
    writer.name("late_uploaded_chunks")
    nullableIntAdapter.toJson(writer, value.lateUploadedChunks)
    writer.name("active_peers")
    nullableIntAdapter.toJson(writer, value.activePeers)
    writer.name("peers")
    nullableIntAdapter.toJson(writer, value.peers)
    writer.name("peers_available")
    nullableIntAdapter.toJson(writer, value.peersAvailable)
    writer.name("min_peers_available")
    nullableIntAdapter.toJson(writer, value.minPeersAvailable)
    writer.name("max_peers_available")
    nullableIntAdapter.toJson(writer, value.maxPeersAvailable)
    writer.name("peers_used")
    nullableIntAdapter.toJson(writer, value.peersUsed)
    writer.name("peers_parallel_used")
    nullableIntAdapter.toJson(writer, value.peersParallelUsed)
    writer.name("min_peers_parallel_used")
    nullableIntAdapter.toJson(writer, value.minPeersParallelUsed)
    writer.name("max_peers_parallel_used")
    nullableIntAdapter.toJson(writer, value.maxPeersParallelUsed)
    writer.name("peer_discovery_time")
    // The peer timing values are the last two Long properties, matching option indices 50 and 51.
    nullableLongAdapter.toJson(writer, value.peerDiscoveryTime)
    writer.name("peer_connection_time")
    nullableLongAdapter.toJson(writer, value.peerConnectionTime)
    // Closes the object after all 52 name and value pairs have been written.
    writer.endObject()
  }
}
