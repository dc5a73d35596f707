/*
 * Converts CdnPing objects to and from JSON objects with 60 snake_case keys. Reading walks the
 * object key by key: selectName matches each key against the options table, the matching branch
 * decodes it with one of seven shared per-type adapters, and every key after is_p2p also clears
 * one bit in one of two Int masks. After the object ends, the masks choose the route. If every
 * optional key was seen, the ordinary constructor is called. Otherwise a constructor that takes
 * the masks is called by reflection, so absent keys get their default values. Writing emits all 60
 * keys in the same order through the same adapters, and the cached constructor is the only state
 * kept between calls.
 */
package com.npaw.balancer.analytics.ping

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Built from a Moshi instance, which supplies the per-type adapters below. After construction the
 * only field this class changes is the constructor cache, so one instance can serve many reads and
 * writes.
 */
class CdnPingJsonAdapter(moshi: Moshi) : JsonAdapter<CdnPing>() {
    /**
     * JSON key names in the order fromJson's when-branches expect. selectName returns a matched
     * key's position here, so 0 is provider and 59 is internal_unbanned_time. Several keys differ
     * from the properties they feed, for example "banned" fills bannedCount and "throughput" fills
     * sumThroughput. Inserting or reordering a key means renumbering every branch and its mask
     * bit.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("provider",
            "internal_provider", "resource", "is_banned", "is_active", "is_p2p", "banned",
            "unbanned", "switches", "switches_due_quality", "switches_due_connectivity",
            "switches_due_errors", "downloaded_chunks", "downloaded_bytes", "video_downloaded_chunks",
            "video_downloaded_bytes", "time", "video_time", "min_bandwidth", "max_bandwidth",
            "response_bytes", "min_response_bytes", "max_response_bytes", "response_bytes_samples",
            "response_time", "min_response_time", "max_response_time", "response_time_samples",
            "throughput", "min_throughput", "max_throughput", "throughput_samples", "avg_ping_time",
            "min_ping_time", "max_ping_time", "network_latency", "max_network_latency",
            "min_network_latency", "network_latency_samples", "errors", "cache_hit_chunks",
            "cache_miss_chunks", "http_1XX", "http_2XX", "http_3XX", "http_4XX", "http_5XX",
            "banned_time", "unbanned_time", "compressed_video_bytes", "uncompressed_video_bytes",
            "internal_is_banned", "internal_banned", "internal_unbanned", "internal_switches",
            "internal_switches_due_quality", "internal_switches_due_connectivity",
            "internal_switches_due_errors", "internal_banned_time", "internal_unbanned_time")

    /**
     * Non-null String adapter shared by provider and internal_provider; fromJson rejects a JSON
     * null for either rather than storing it. The third argument names only the first property
     * that uses the adapter, and each adapter below likewise serves every property of its type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "provider")

    /**
     * Nullable String adapter used only for resource, so a JSON null there is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "resource")

    /**
     * Boxed Boolean adapter for is_banned and internal_is_banned, which both accept null.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isBanned")

    /**
     * Non-null Boolean adapter for is_active and is_p2p. fromJson still checks its result and
     * throws when the JSON holds null.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.java, emptySet(), "isActive")

    /**
     * The Int, Long and Double adapters use boxed Java types so that null values pass through.
     * Between them they cover every counter, byte total, time and bandwidth key.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "bannedCount")

    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "downloadedBytes")

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "minBandwidth")

    @Volatile
    private var constructorRef: Constructor<CdnPing>? = null

    /**
     * Capacity 29 is exactly the result's length: 21 characters for "GeneratedJsonAdapter(", 7 for
     * the class name and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("CdnPing").append(')')
    }


    /**
     * Reads one JSON object into a CdnPing, storing each matched key's decoded value in a local.
     * Unknown keys are skipped and a repeated key keeps its last value. provider,
     * internal_provider, is_active and is_p2p must be present and non-null, or the error built by
     * Util is thrown.
     */
    override fun fromJson(reader: JsonReader): CdnPing {
        // Each mask starts with every bit set, and a set bit tells the mask-taking constructor to
        // use that parameter's default. Bit n of mask1 stands for constructor parameter n.
        // Parameter 0 is a leading String that no key feeds, so key index k maps to parameter k +
        // 1.
        var mask1 = -1
        // mask2 covers parameters 32 to 63. With 61 parameters in all, only its low 29 bits
        // correspond to anything.
        var mask2 = -1

        // Every local begins as null, so after the loop a null means either the key was absent or
        // its JSON value was null. For the optional properties, the masks rather than these values
        // tell the two cases apart.
        var provider: String? = null
        var internalProvider: String? = null
        var resource: String? = null
        var isBanned: Boolean? = null
        var isActive: Boolean? = null
        var isP2p: Boolean? = null
        var bannedCount: Int? = null
        var unbannedCount: Int? = null
        var switches: Int? = null
        var switchesDueQuality: Int? = null
        var switchesDueConnectivity: Int? = null
        var switchesDueErrors: Int? = null
        var downloadedChunks: Int? = null
        var downloadedBytes: Long? = null
        var videoDownloadedChunks: Int? = null
        var videoDownloadedBytes: Long? = null
        var time: Long? = null
        var videoTime: Long? = null
        var minBandwidth: Double? = null
        var maxBandwidth: Double? = null
        var sumResponseBytes: Long? = null
        var minResponseBytes: Long? = null
        var maxResponseBytes: Long? = null
        var responseBytesSamples: Int? = null
        var sumResponseTime: Long? = null
        var minResponseTime: Long? = null
        var maxResponseTime: Long? = null
        var responseTimeSamples: Int? = null
        var sumThroughput: Long? = null
        var minThroughput: Long? = null
        var maxThroughput: Long? = null
        var throughputSamples: Int? = null
        var avgPingTime: Double? = null
        var minPingTime: Long? = null
        var maxPingTime: Long? = null
        var sumNetworkLatency: Long? = null
        var maxNetworkLatency: Long? = null
        var minNetworkLatency: Long? = null
        var networkLatencySamples: Int? = null
        var errors: Int? = null
        var cacheHitChunks: Int? = null
        var cacheMissChunks: Int? = null
        var http1xx: Int? = null
        var http2xx: Int? = null
        var http3xx: Int? = null
        var http4xx: Int? = null
        var http5xx: Int? = null
        var bannedTime: Long? = null
        var unbannedTime: Long? = null
        var compressedVideoBytes: Long? = null
        var uncompressedVideoBytes: Long? = null
        var internalIsBanned: Boolean? = null
        var internalBannedCount: Int? = null
        var internalUnbannedCount: Int? = null
        var internalSwitches: Int? = null
        var internalSwitchesDueQuality: Int? = null
        var internalSwitchesDueConnectivity: Int? = null
        var internalSwitchesDueErrors: Int? = null
        var internalBannedTime: Long? = null
        var internalUnbannedTime: Long? = null

        // beginObject throws if the next token is not the start of an object, so an array or
        // primitive here is rejected before any key is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 when no options entry matches, and in that case the name has not been
            // consumed. That is why the -1 branch skips both the name and the value.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the whole value, even a nested object or array, leaves the reader
                    // on the next key.
                    reader.skipValue()
                }
                0 -> {
                    // Throws at once when provider is an explicit JSON null. An absent provider is
                    // caught later by missingProperty instead.
                    provider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "provider", "provider", reader)
                }
                1 -> {
                    internalProvider = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "internalProvider", "internal_provider", reader)
                }
                2 -> {
                    // resource and is_banned clear no mask bit. Their values are passed on exactly
                    // as read, and their mask1 bits (3 and 4) stay set among the low seven bits
                    // that the final check expects.
                    resource = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    isBanned = nullableBooleanAdapter.fromJson(reader)
                }
                4 -> {
                    // is_active must be a JSON boolean, and null here throws. The value stays
                    // boxed until construction, where an absent key is reported by
                    // missingProperty.
                    isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "isActive", "is_active", reader)
                }
                5 -> {
                    isP2p = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isP2P",
                            "is_p2p", reader)
                }
                6 -> {
                    // Key 6 ("banned") feeds parameter 7, so it clears bit 7 (0x80) of mask1. A
                    // JSON null still clears the bit, so an explicit null arrives as null and not
                    // as the default.
                    bannedCount = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000080.inv()
                }
                7 -> {
                    unbannedCount = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000100.inv()
                }
                8 -> {
                    switches = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000200.inv()
                }
                9 -> {
                    switchesDueQuality = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000400.inv()
                }
                10 -> {
                    switchesDueConnectivity = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00000800.inv()
                }
                11 -> {
                    switchesDueErrors = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00001000.inv()
                }
                12 -> {
                    downloadedChunks = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00002000.inv()
                }
                13 -> {
                    // Byte totals are read as Long, while their matching chunk counts use Int.
                    downloadedBytes = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00004000.inv()
                }
                14 -> {
                    videoDownloadedChunks = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00008000.inv()
                }
                15 -> {
                    videoDownloadedBytes = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00010000.inv()
                }
                16 -> {
                    time = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00020000.inv()
                }
                17 -> {
                    videoTime = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00040000.inv()
                }
                18 -> {
                    minBandwidth = nullableDoubleAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00080000.inv()
                }
                19 -> {
                    maxBandwidth = nullableDoubleAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00100000.inv()
                }
                20 -> {
                    sumResponseBytes = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00200000.inv()
                }
                21 -> {
                    minResponseBytes = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00400000.inv()
                }
                22 -> {
                    maxResponseBytes = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x00800000.inv()
                }
                23 -> {
                    responseBytesSamples = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x01000000.inv()
                }
                24 -> {
                    sumResponseTime = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x02000000.inv()
                }
                25 -> {
                    minResponseTime = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x04000000.inv()
                }
                26 -> {
                    maxResponseTime = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x08000000.inv()
                }
                27 -> {
                    responseTimeSamples = nullableIntAdapter.fromJson(reader)
                    mask1 = mask1 and 0x10000000.inv()
                }
                28 -> {
                    sumThroughput = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x20000000.inv()
                }
                29 -> {
                    minThroughput = nullableLongAdapter.fromJson(reader)
                    mask1 = mask1 and 0x40000000.inv()
                }
                30 -> {
                    maxThroughput = nullableLongAdapter.fromJson(reader)
                    // Key 30 feeds parameter 31, the top bit of mask1. 0x80000000 does not fit a
                    // signed Int literal, hence the toInt() before inverting, which gives
                    // 0x7fffffff.
                    mask1 = mask1 and 0x80000000.toInt().inv()
                }
                31 -> {
                    throughputSamples = nullableIntAdapter.fromJson(reader)
                    // From key 31 onward the bits live in mask2 at position k − 31. The inverted
                    // masks are written out directly, so 0xfffffffe clears bit 0 for
                    // throughput_samples.
                    mask2 = mask2 and 0xfffffffe.toInt()
                }
                32 -> {
                    avgPingTime = nullableDoubleAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffffd.toInt()
                }
                33 -> {
                    minPingTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffffb.toInt()
                }
                34 -> {
                    maxPingTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffff7.toInt()
                }
                35 -> {
                    sumNetworkLatency = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffffef.toInt()
                }
                36 -> {
                    maxNetworkLatency = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffffdf.toInt()
                }
                37 -> {
                    minNetworkLatency = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffffbf.toInt()
                }
                38 -> {
                    networkLatencySamples = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffff7f.toInt()
                }
                39 -> {
                    // Worked case: errors is key 39, so it feeds parameter 40, which is bit 40 −
                    // 32 = 8 of mask2, and 0xfffffeff is ~0x100.
                    errors = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffeff.toInt()
                }
                40 -> {
                    cacheHitChunks = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffdff.toInt()
                }
                41 -> {
                    cacheMissChunks = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffffbff.toInt()
                }
                42 -> {
                    http1xx = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffff7ff.toInt()
                }
                43 -> {
                    http2xx = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffefff.toInt()
                }
                44 -> {
                    http3xx = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffdfff.toInt()
                }
                45 -> {
                    http4xx = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffffbfff.toInt()
                }
                46 -> {
                    http5xx = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffff7fff.toInt()
                }
                47 -> {
                    bannedTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffeffff.toInt()
                }
                48 -> {
                    unbannedTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffdffff.toInt()
                }
                49 -> {
                    compressedVideoBytes = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfffbffff.toInt()
                }
                50 -> {
                    uncompressedVideoBytes = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfff7ffff.toInt()
                }
                51 -> {
                    // Unlike is_banned, internal_is_banned clears a bit: key 51 is parameter 52,
                    // which is bit 20 of mask2 (0x00100000).
                    internalIsBanned = nullableBooleanAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffefffff.toInt()
                }
                52 -> {
                    internalBannedCount = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffdfffff.toInt()
                }
                53 -> {
                    internalUnbannedCount = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xffbfffff.toInt()
                }
                54 -> {
                    internalSwitches = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xff7fffff.toInt()
                }
                55 -> {
                    internalSwitchesDueQuality = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfeffffff.toInt()
                }
                56 -> {
                    internalSwitchesDueConnectivity = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfdffffff.toInt()
                }
                57 -> {
                    internalSwitchesDueErrors = nullableIntAdapter.fromJson(reader)
                    mask2 = mask2 and 0xfbffffff.toInt()
                }
                58 -> {
                    internalBannedTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xf7ffffff.toInt()
                }
                59 -> {
                    // The last key, index 59, clears bit 28 of mask2 (0x10000000). Bits 29 to 31
                    // correspond to no parameter and always stay set.
                    internalUnbannedTime = nullableLongAdapter.fromJson(reader)
                    mask2 = mask2 and 0xefffffff.toInt()
                }
            }
        }
        // Consumes the closing brace so the caller's reader sits just past this object.
        reader.endObject()

        // Fast path. mask1 == 0x7f means bits 7 to 31 were all cleared, and mask2 == 0xe0000000
        // means bits 0 to 28 were all cleared. Together that means all 54 defaultable keys
        // appeared, nulls included, so every argument can be passed without reflection. A single
        // missing key such as errors leaves mask2 at 0xe0000100 and falls through.
        if (mask1 == 0x0000007f && mask2 == 0xe0000000.toInt()) {
            // The leading String parameter is not named, so it takes its declared default. The
            // four required properties are still checked, so an object with every optional key but
            // no provider still throws.
            return CdnPing(provider = provider ?: throw Util.missingProperty("provider", "provider", reader),
                    internalProvider = internalProvider ?: throw Util.missingProperty("internalProvider",
                            "internal_provider", reader), resource = resource, isBanned = isBanned,
                    isActive = isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
                    isP2P = isP2p ?: throw Util.missingProperty("isP2P", "is_p2p", reader),
                    bannedCount = bannedCount, unbannedCount = unbannedCount, switches = switches,
                    switchesDueQuality = switchesDueQuality,
                    switchesDueConnectivity = switchesDueConnectivity,
                    switchesDueErrors = switchesDueErrors, downloadedChunks = downloadedChunks,
                    downloadedBytes = downloadedBytes, videoDownloadedChunks = videoDownloadedChunks,
                    videoDownloadedBytes = videoDownloadedBytes, time = time, videoTime = videoTime,
                    minBandwidth = minBandwidth, maxBandwidth = maxBandwidth,
                    sumResponseBytes = sumResponseBytes, minResponseBytes = minResponseBytes,
                    maxResponseBytes = maxResponseBytes, responseBytesSamples = responseBytesSamples,
                    sumResponseTime = sumResponseTime, minResponseTime = minResponseTime,
                    maxResponseTime = maxResponseTime, responseTimeSamples = responseTimeSamples,
                    sumThroughput = sumThroughput, minThroughput = minThroughput,
                    maxThroughput = maxThroughput, throughputSamples = throughputSamples,
                    avgPingTime = avgPingTime, minPingTime = minPingTime, maxPingTime = maxPingTime,
                    sumNetworkLatency = sumNetworkLatency, maxNetworkLatency = maxNetworkLatency,
                    minNetworkLatency = minNetworkLatency, networkLatencySamples = networkLatencySamples,
                    errors = errors, cacheHitChunks = cacheHitChunks, cacheMissChunks = cacheMissChunks,
                    http1xx = http1xx, http2xx = http2xx, http3xx = http3xx, http4xx = http4xx,
                    http5xx = http5xx, bannedTime = bannedTime, unbannedTime = unbannedTime,
                    compressedVideoBytes = compressedVideoBytes,
                    uncompressedVideoBytes = uncompressedVideoBytes, internalIsBanned = internalIsBanned,
                    internalBannedCount = internalBannedCount,
                    internalUnbannedCount = internalUnbannedCount, internalSwitches = internalSwitches,
                    internalSwitchesDueQuality = internalSwitchesDueQuality,
                    internalSwitchesDueConnectivity = internalSwitchesDueConnectivity,
                    internalSwitchesDueErrors = internalSwitchesDueErrors,
                    internalBannedTime = internalBannedTime, internalUnbannedTime = internalUnbannedTime)
        }

        // Slow path. The signature lists every parameter type in declaration order. Primitive
        // classes stand for isActive, isP2P and the two masks, and boxed classes for the nullable
        // values, followed by the marker type. Any change to CdnPing's constructor must be
        // mirrored here, or the lookup fails.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<CdnPing> =
                this.constructorRef ?: CdnPing::class.java.getDeclaredConstructor(String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        Boolean::class.javaObjectType,
                        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
                        Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Long::class.javaObjectType,
                        Int::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Double::class.javaObjectType, Double::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Int::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Int::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Int::class.javaObjectType,
                        Double::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
                        Long::class.javaObjectType, Boolean::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                        Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Caching the constructor lets later reads with missing keys skip
                    // getDeclaredConstructor.
                    this.constructorRef = it
                }
        // Arguments follow the signature's order: null for the leading String (bit 0 of mask1 is
        // still set), the decoded values, mask1, mask2, then null for the marker. Where a
        // parameter's bit is still set, the null passed is replaced by the default. For example, a
        // missing errors key yields CdnPing's default for errors rather than null.
        return localConstructor.newInstance(null,
                provider ?: throw Util.missingProperty("provider", "provider", reader),
                internalProvider ?: throw Util.missingProperty("internalProvider",
                        "internal_provider", reader), resource, isBanned,
                isActive ?: throw Util.missingProperty("isActive", "is_active", reader),
                isP2p ?: throw Util.missingProperty("isP2P", "is_p2p", reader),
                bannedCount, unbannedCount, switches, switchesDueQuality,
                switchesDueConnectivity, switchesDueErrors, downloadedChunks, downloadedBytes,
                videoDownloadedChunks, videoDownloadedBytes, time, videoTime, minBandwidth,
                maxBandwidth, sumResponseBytes, minResponseBytes, maxResponseBytes,
                responseBytesSamples, sumResponseTime, minResponseTime, maxResponseTime,
                responseTimeSamples, sumThroughput, minThroughput, maxThroughput, throughputSamples,
                avgPingTime, minPingTime, maxPingTime, sumNetworkLatency, maxNetworkLatency,
                minNetworkLatency, networkLatencySamples, errors, cacheHitChunks, cacheMissChunks,
                http1xx, http2xx, http3xx, http4xx, http5xx, bannedTime, unbannedTime,
                compressedVideoBytes, uncompressedVideoBytes, internalIsBanned, internalBannedCount,
                internalUnbannedCount, internalSwitches, internalSwitchesDueQuality,
                internalSwitchesDueConnectivity, internalSwitchesDueErrors, internalBannedTime,
                internalUnbannedTime, mask1, mask2, /* DefaultConstructorMarker */ null)
    }

    /**
     * Writes a CdnPing as one JSON object with all 60 keys in the options order. It uses the same
     * key names and adapters that fromJson reads, so each written key reads back into the same
     * property.
     */
    override fun toJson(writer: JsonWriter, value: CdnPing?) {
        // Rejects a null CdnPing instead of writing JSON null. As the message says, callers who
        // need null wrap this adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Each name() is followed by exactly one value. The nullable adapters write JSON null, and
        // the writer's serializeNulls setting decides whether such a name/null pair appears in the
        // output.
        writer.beginObject()
        writer.name("provider")
        stringAdapter.toJson(writer, value.provider)
        writer.name("internal_provider")
        stringAdapter.toJson(writer, value.internalProvider)
        writer.name("resource")
        nullableStringAdapter.toJson(writer, value.resource)
        writer.name("is_banned")
        nullableBooleanAdapter.toJson(writer, value.isBanned)
        writer.name("is_active")
        booleanAdapter.toJson(writer, value.isActive)
        writer.name("is_p2p")
        booleanAdapter.toJson(writer, value.isP2P)
        writer.name("banned")
        // Written under "banned", the JSON name for bannedCount. Every name/property pair here
        // must match the options table, or a written object will not read back into the same
        // fields.
        nullableIntAdapter.toJson(writer, value.bannedCount)
        writer.name("unbanned")
        nullableIntAdapter.toJson(writer, value.unbannedCount)
        writer.name("switches")
        nullableIntAdapter.toJson(writer, value.switches)
        writer.name("switches_due_quality")
        nullableIntAdapter.toJson(writer, value.switchesDueQuality)
        writer.name("switches_due_connectivity")
        nullableIntAdapter.toJson(writer, value.switchesDueConnectivity)
        writer.name("switches_due_errors")
        nullableIntAdapter.toJson(writer, value.switchesDueErrors)
        writer.name("downloaded_chunks")
        nullableIntAdapter.toJson(writer, value.downloadedChunks)
        writer.name("downloaded_bytes")
        nullableLongAdapter.toJson(writer, value.downloadedBytes)
        writer.name("video_downloaded_chunks")
        nullableIntAdapter.toJson(writer, value.videoDownloadedChunks)
        writer.name("video_downloaded_bytes")
        nullableLongAdapter.toJson(writer, value.videoDownloadedBytes)
        writer.name("time")
        nullableLongAdapter.toJson(writer, value.time)
        writer.name("video_time")
        nullableLongAdapter.toJson(writer, value.videoTime)
        writer.name("min_bandwidth")
        nullableDoubleAdapter.toJson(writer, value.minBandwidth)
        writer.name("max_bandwidth")
        nullableDoubleAdapter.toJson(writer, value.maxBandwidth)
        writer.name("response_bytes")
        // Sum properties are written under the bare metric name: sumResponseBytes becomes
        // "response_bytes", and sumResponseTime, sumThroughput and sumNetworkLatency follow the
        // same pattern below.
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
        writer.name("throughput")
        nullableLongAdapter.toJson(writer, value.sumThroughput)
        writer.name("min_throughput")
        nullableLongAdapter.toJson(writer, value.minThroughput)
        writer.name("max_throughput")
        nullableLongAdapter.toJson(writer, value.maxThroughput)
        writer.name("throughput_samples")
        nullableIntAdapter.toJson(writer, value.throughputSamples)
        writer.name("avg_ping_time")
        // avgPingTime is the only ping value stored as a Double; the ping minimum and maximum are
        // Long.
        nullableDoubleAdapter.toJson(writer, value.avgPingTime)
        writer.name("min_ping_time")
        nullableLongAdapter.toJson(writer, value.minPingTime)
        writer.name("max_ping_time")
        nullableLongAdapter.toJson(writer, value.maxPingTime)
        writer.name("network_latency")
        nullableLongAdapter.toJson(writer, value.sumNetworkLatency)
        writer.name("max_network_latency")
        nullableLongAdapter.toJson(writer, value.maxNetworkLatency)
        writer.name("min_network_latency")
        nullableLongAdapter.toJson(writer, value.minNetworkLatency)
        writer.name("network_latency_samples")
        nullableIntAdapter.toJson(writer, value.networkLatencySamples)
        writer.name("errors")
        nullableIntAdapter.toJson(writer, value.errors)
        writer.name("cache_hit_chunks")
        nullableIntAdapter.toJson(writer, value.cacheHitChunks)
        writer.name("cache_miss_chunks")
        nullableIntAdapter.toJson(writer, value.cacheMissChunks)
        writer.name("http_1XX")
        // The HTTP status counters use upper-case "XX" in their keys, as in "http_1XX", while the
        // properties use lower case, as in http1xx.
        nullableIntAdapter.toJson(writer, value.http1xx)
        writer.name("http_2XX")
        nullableIntAdapter.toJson(writer, value.http2xx)
        writer.name("http_3XX")
        nullableIntAdapter.toJson(writer, value.http3xx)
        writer.name("http_4XX")
        nullableIntAdapter.toJson(writer, value.http4xx)
        writer.name("http_5XX")
        nullableIntAdapter.toJson(writer, value.http5xx)
        writer.name("banned_time")
        nullableLongAdapter.toJson(writer, value.bannedTime)
        writer.name("unbanned_time")
        nullableLongAdapter.toJson(writer, value.unbannedTime)
        writer.name("compressed_video_bytes")
        nullableLongAdapter.toJson(writer, value.compressedVideoBytes)
        writer.name("uncompressed_video_bytes")
        nullableLongAdapter.toJson(writer, value.uncompressedVideoBytes)
        writer.name("internal_is_banned")
        // The internal_ block repeats the ban and switch counters above under prefixed keys, each
        // mapped to its own property.
        nullableBooleanAdapter.toJson(writer, value.internalIsBanned)
        writer.name("internal_banned")
        nullableIntAdapter.toJson(writer, value.internalBannedCount)
        writer.name("internal_unbanned")
        nullableIntAdapter.toJson(writer, value.internalUnbannedCount)
        writer.name("internal_switches")
        nullableIntAdapter.toJson(writer, value.internalSwitches)
        writer.name("internal_switches_due_quality")
        nullableIntAdapter.toJson(writer, value.internalSwitchesDueQuality)
        writer.name("internal_switches_due_connectivity")
        nullableIntAdapter.toJson(writer, value.internalSwitchesDueConnectivity)
        writer.name("internal_switches_due_errors")
        nullableIntAdapter.toJson(writer, value.internalSwitchesDueErrors)
        writer.name("internal_banned_time")
        nullableLongAdapter.toJson(writer, value.internalBannedTime)
        writer.name("internal_unbanned_time")
        nullableLongAdapter.toJson(writer, value.internalUnbannedTime)
        // Pairs with the beginObject above; without it the writer would still expect more names at
        // this level.
        writer.endObject()
    }
}
