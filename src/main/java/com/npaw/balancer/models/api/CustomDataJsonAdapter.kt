/*
 * Converts CustomData to and from a JSON object by passing each of the five keys to an adapter
 * that the given Moshi instance supplies for that settings type. fromJson reads keys in any order
 * and records each one it sees in a bitmask. When all five were seen it calls the primary
 * constructor; otherwise it calls Kotlin's default-filling constructor, found by reflection once
 * and cached in constructorRef. toJson writes the five keys in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated Moshi adapter for [CustomData], mapping the keys `latencyProbe`, `cdnBWEstimation`,
 * `bolina`, `cdnTimeout` and `diagnosticTool` to the typed settings models.
 *
 * The first four keys must not be null when present; `diagnosticTool` may be null. When any key
 * is missing, the data-class defaults are applied through the synthetic constructor, whose handle
 * is cached lazily.
 */
internal class CustomDataJsonAdapter(moshi: Moshi) : JsonAdapter<CustomData>() {
    /**
     * The position of each name here is the index selectName returns, so this order must match the
     * numbered branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "latencyProbe",
        "cdnBWEstimation",
        "bolina",
        "cdnTimeout",
        "diagnosticTool",
    )

    private val latencyProbeSettingsAdapter: JsonAdapter<LatencyProbeSettings> =
        moshi.adapter(LatencyProbeSettings::class.java, emptySet(), "latencyProbeSettings")

    private val cdnBandwidthEstimationSettingsAdapter: JsonAdapter<CdnBandwidthEstimationSettings> =
        moshi.adapter(CdnBandwidthEstimationSettings::class.java, emptySet(), "cdnBandwidthEstimationSettings")

    private val bolinaSettingsAdapter: JsonAdapter<BolinaSettings> =
        moshi.adapter(BolinaSettings::class.java, emptySet(), "bolinaSettings")

    private val cdnTimeoutSettingsAdapter: JsonAdapter<CdnTimeoutSettings> =
        moshi.adapter(CdnTimeoutSettings::class.java, emptySet(), "cdnTimeoutSettings")

    private val nullableDiagnosticConfigSettingsAdapter: JsonAdapter<DiagnosticConfigSettings?> =
        moshi.adapter(DiagnosticConfigSettings::class.java, emptySet(), "diagnosticConfigSettings")

    /**
     * Volatile so a constructor cached by one thread is visible to others; two threads may both
     * look it up, and either stored result is the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CustomData>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CustomData)"

    override fun fromJson(reader: JsonReader): CustomData {
        var latencyProbeSettings: LatencyProbeSettings? = null
        var cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings? = null
        var bolinaSettings: BolinaSettings? = null
        var cdnTimeoutSettings: CdnTimeoutSettings? = null
        var diagnosticConfigSettings: DiagnosticConfigSettings? = null

        // Each bit cleared marks a parameter that was present in the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    latencyProbeSettings = latencyProbeSettingsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("latencyProbeSettings", "latencyProbe", reader)
                    // The mask starts as all ones and each branch clears one bit, e.g. -1 and
                    // 0xFFFFFFFE leaves 0xFFFFFFFE; a repeated key clears the same bit again and
                    // its later value replaces the earlier one.
                    mask0 = mask0 and 0xFFFFFFFE.toInt()
                }
                1 -> {
                    cdnBandwidthEstimationSettings = cdnBandwidthEstimationSettingsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cdnBandwidthEstimationSettings", "cdnBWEstimation", reader)
                    mask0 = mask0 and 0xFFFFFFFD.toInt()
                }
                2 -> {
                    bolinaSettings = bolinaSettingsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("bolinaSettings", "bolina", reader)
                    mask0 = mask0 and 0xFFFFFFFB.toInt()
                }
                3 -> {
                    cdnTimeoutSettings = cdnTimeoutSettingsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("cdnTimeoutSettings", "cdnTimeout", reader)
                    mask0 = mask0 and 0xFFFFFFF7.toInt()
                }
                4 -> {
                    diagnosticConfigSettings = nullableDiagnosticConfigSettingsAdapter.fromJson(reader)
                    // An explicit JSON null still clears bit 4, so null is passed as the chosen
                    // value instead of the parameter default.
                    mask0 = mask0 and 0xFFFFFFEF.toInt()
                }
                -1 -> {
                    // selectName returned -1 for an unknown key, so the name and its value are
                    // discarded and extra fields never fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // 0xFFFFFFE0 means the low five bits are all cleared, so every key was present. The !!
        // cannot fail, because the first four branches throw on null. A missing cdnTimeout, for
        // example, leaves bit 3 set (0xFFFFFFE8) and takes the else path.
        if (mask0 == 0xFFFFFFE0.toInt()) {
            return CustomData(
                latencyProbeSettings = latencyProbeSettings!!,
                cdnBandwidthEstimationSettings = cdnBandwidthEstimationSettings!!,
                bolinaSettings = bolinaSettings!!,
                cdnTimeoutSettings = cdnTimeoutSettings!!,
                diagnosticConfigSettings = diagnosticConfigSettings,
            )
        } else {
            val ctor = constructorRef ?: run {
                val toFind = CustomData::class.java
                // The synthetic constructor takes the five parameters, then an int mask, then a
                // marker. For each set bit it uses that parameter's default and ignores the null
                // passed in that position.
                val newConstructor = toFind.getDeclaredConstructor(
                    LatencyProbeSettings::class.java,
                    CdnBandwidthEstimationSettings::class.java,
                    BolinaSettings::class.java,
                    CdnTimeoutSettings::class.java,
                    DiagnosticConfigSettings::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                )
                constructorRef = newConstructor
                newConstructor
            }
            // The trailing null fills the marker slot, which exists only to keep this signature
            // distinct from the primary constructor.
            return ctor.newInstance(
                latencyProbeSettings,
                cdnBandwidthEstimationSettings,
                bolinaSettings,
                cdnTimeoutSettings,
                diagnosticConfigSettings,
                mask0,
                null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: CustomData?) {
        if (value_ == null) {
            // This adapter rejects a null CustomData; nullSafe() returns a wrapper that writes a
            // JSON null instead.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on every call; the writer's own null handling decides whether a
        // null diagnosticTool appears in the output.
        writer.beginObject()
        writer.name("latencyProbe")
        latencyProbeSettingsAdapter.toJson(writer, value_.latencyProbeSettings)
        writer.name("cdnBWEstimation")
        cdnBandwidthEstimationSettingsAdapter.toJson(writer, value_.cdnBandwidthEstimationSettings)
        writer.name("bolina")
        bolinaSettingsAdapter.toJson(writer, value_.bolinaSettings)
        writer.name("cdnTimeout")
        cdnTimeoutSettingsAdapter.toJson(writer, value_.cdnTimeoutSettings)
        writer.name("diagnosticTool")
        nullableDiagnosticConfigSettingsAdapter.toJson(writer, value_.diagnosticConfigSettings)
        writer.endObject()
    }
}
