/*
 * Converts Settings objects to and from JSON with Moshi. fromJson matches each key against the
 * options table, reads its value with one of the adapter fields built in the constructor, and
 * records in a bit mask which of the twelve parameters arrived. When all twelve are present it
 * calls the Settings constructor directly; otherwise it passes the values and the mask to the
 * Kotlin defaults constructor, looked up by reflection once and cached in constructorRef. toJson
 * writes the same twelve keys in the same order, so the key table, the when branches and the
 * writer calls must stay aligned.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Every nested adapter is requested from moshi here, so a type that moshi cannot adapt fails when
 * this adapter is created, not while parsing.
 */
public class SettingsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Settings>() {
    /**
     * The position of a key in this table is the index selectName returns and so the branch number
     * in fromJson; "providers" and "discarded" feed providersCdnList and discardedCdnList, and
     * "boosterOpt" (index 10) feeds nativeConfig.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("UUID", "activeSwitching",
            "providers", "discarded", "p2p", "minRequestSizeForBwEstimateKB",
            "decisionReloadIntervalPerManifestMilliseconds", "probeOnlyOnBanned", "noProbing",
            "customData", "boosterOpt", "debug")

    /**
     * Used only for UUID; a null result is rejected in fromJson, while nullableStringAdapter
     * adapts the same type but its results are kept even when null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "UUID")

    private val switchingMethodAdapter: JsonAdapter<SwitchingMethod> =
            moshi.adapter(SwitchingMethod::class.java, emptySet(), "activeSwitching")

    /**
     * Shared by both the providers and the discarded lists.
     */
    private val listOfCdnInfoAdapter: JsonAdapter<List<CdnInfo>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, CdnInfo::class.java),
            emptySet(), "providersCdnList")

    private val nullableP2pInfoAdapter: JsonAdapter<P2pInfo?> = moshi.adapter(P2pInfo::class.java,
            emptySet(), "p2p")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "minRequestSizeForBwEstimateKB")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "decisionReloadIntervalPerManifestMilliseconds")

    /**
     * Boxed Boolean so JSON null can pass through; shared by probeOnlyOnBanned, noProbing and
     * debug.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter(Boolean::class.javaObjectType, emptySet(), "probeOnlyOnBanned")

    private val customDataAdapter: JsonAdapter<CustomData> = moshi.adapter(CustomData::class.java,
            emptySet(), "customData")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "nativeConfig")

    @Volatile
    private var constructorRef: Constructor<Settings>? = null

    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("Settings").append(')')
    }

    override fun fromJson(reader: JsonReader): Settings {
        var uuid: String? = null
        var activeSwitching: SwitchingMethod? = null
        var providersCdnList: List<CdnInfo>? = null
        var discardedCdnList: List<CdnInfo>? = null
        var p2p: P2pInfo? = null
        // The 0 here and the 0L below are only placeholders: if the key is absent, its mask bit
        // stays set and the defaults constructor uses the declared default instead.
        var minRequestSizeForBwEstimateKB = 0
        var decisionReloadIntervalPerManifestMilliseconds = 0L
        var probeOnlyOnBanned: Boolean? = null
        var noProbing: Boolean? = null
        var customData: CustomData? = null
        var nativeConfig: String? = null
        var debug: Boolean? = null
        // One bit per parameter; a bit is cleared once that parameter has been read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the matched key's index in options, or -1 for a name not in the
            // table.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Unknown keys leave the mask unchanged and do not fail the parse.
                    reader.skipValue()
                }
                0 -> {
                    // JSON null for a required field throws at once, naming both the property and
                    // the JSON key; the bit is cleared only after a non-null value, which is what
                    // makes the later casts valid.
                    uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("UUID",
                            "UUID", reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    activeSwitching = switchingMethodAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("activeSwitching", "activeSwitching", reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    providersCdnList = listOfCdnInfoAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("providersCdnList", "providers", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    discardedCdnList = listOfCdnInfoAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("discardedCdnList", "discarded", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    // An explicit JSON null is stored and still clears bit 4, so it replaces the
                    // default, whereas a missing key keeps it.
                    p2p = nullableP2pInfoAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    minRequestSizeForBwEstimateKB = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("minRequestSizeForBwEstimateKB",
                            "minRequestSizeForBwEstimateKB", reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    decisionReloadIntervalPerManifestMilliseconds = longAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull(
                            "decisionReloadIntervalPerManifestMilliseconds",
                            "decisionReloadIntervalPerManifestMilliseconds",
                            reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    // As with p2p, an explicit null counts as present here and for noProbing and
                    // debug.
                    probeOnlyOnBanned = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    noProbing = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    customData = customDataAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("customData", "customData", reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    nativeConfig = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    debug = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0 to 11 of -1 leaves 0xFFFFF000, which is -4096; if only debug were
        // missing, bit 11 (2048) would stay set, giving -2048 and taking the reflective path.
        if (mask0 == -4096) {
            // All parameters were read, call the constructor directly.
            return Settings(
                    UUID = uuid as String,
                    activeSwitching = activeSwitching as SwitchingMethod,
                    providersCdnList = providersCdnList as List<CdnInfo>,
                    discardedCdnList = discardedCdnList as List<CdnInfo>,
                    p2p = p2p,
                    minRequestSizeForBwEstimateKB = minRequestSizeForBwEstimateKB,
                    decisionReloadIntervalPerManifestMilliseconds =
                    decisionReloadIntervalPerManifestMilliseconds,
                    probeOnlyOnBanned = probeOnlyOnBanned,
                    noProbing = noProbing,
                    customData = customData as CustomData,
                    nativeConfig = nativeConfig,
                    debug = debug
            )
        }
        // Some parameters are missing, let the synthetic defaults constructor fill them in.
        val localConstructor: Constructor<Settings> = this.constructorRef
                ?: Settings::class.java.getDeclaredConstructor(String::class.java,
                        SwitchingMethod::class.java, List::class.java, List::class.java,
                        P2pInfo::class.java, Int::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType, Boolean::class.javaObjectType,
                        Boolean::class.javaObjectType, CustomData::class.java, String::class.java,
                        Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Each set bit in mask0 makes the constructor use the declared default for that parameter
        // and ignore the passed placeholder; the trailing null fills the DefaultConstructorMarker
        // slot.
        return localConstructor.newInstance(
                uuid,
                activeSwitching,
                providersCdnList,
                discardedCdnList,
                p2p,
                minRequestSizeForBwEstimateKB,
                decisionReloadIntervalPerManifestMilliseconds,
                probeOnlyOnBanned,
                noProbing,
                customData,
                nativeConfig,
                debug,
                mask0,
                null
        )
    }

    /**
     * Writes all twelve keys on every call, in the order of the options table, handing nullable
     * values to their adapters unchanged.
     */
    override fun toJson(writer: JsonWriter, value: Settings?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("UUID")
        stringAdapter.toJson(writer, value.UUID)
        writer.name("activeSwitching")
        switchingMethodAdapter.toJson(writer, value.activeSwitching)
        writer.name("providers")
        listOfCdnInfoAdapter.toJson(writer, value.providersCdnList)
        writer.name("discarded")
        listOfCdnInfoAdapter.toJson(writer, value.discardedCdnList)
        writer.name("p2p")
        nullableP2pInfoAdapter.toJson(writer, value.p2p)
        writer.name("minRequestSizeForBwEstimateKB")
        intAdapter.toJson(writer, value.minRequestSizeForBwEstimateKB)
        writer.name("decisionReloadIntervalPerManifestMilliseconds")
        longAdapter.toJson(writer, value.decisionReloadIntervalPerManifestMilliseconds)
        writer.name("probeOnlyOnBanned")
        nullableBooleanAdapter.toJson(writer, value.probeOnlyOnBanned)
        writer.name("noProbing")
        nullableBooleanAdapter.toJson(writer, value.noProbing)
        writer.name("customData")
        customDataAdapter.toJson(writer, value.customData)
        writer.name("boosterOpt")
        // nativeConfig goes out under "boosterOpt", the same key fromJson reads it from, so the
        // value survives a round trip.
        nullableStringAdapter.toJson(writer, value.nativeConfig)
        writer.name("debug")
        nullableBooleanAdapter.toJson(writer, value.debug)
        writer.endObject()
    }
}
