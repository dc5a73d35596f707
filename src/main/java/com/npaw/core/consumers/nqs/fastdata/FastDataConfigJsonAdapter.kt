/*
 * Converts FastDataConfig to and from JSON using the short keys h, c, pt, bt and st. Reading walks
 * the object once, keeping each known key's value and clearing one mask bit for it. If all five
 * keys were seen, it calls the plain constructor; otherwise it calls Kotlin's synthetic defaults
 * constructor, which fills defaults for keys whose bits are still set. Writing always emits all
 * five keys in a fixed order.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FastDataConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FastDataConfig>() {
    /**
     * Each name's position here is the branch number selectName returns in fromJson, so this order
     * must match the when cases and the mask bits.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("h", "c", "pt", "bt",
            "st")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "host")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "token")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "pingTime")

    /**
     * The synthetic constructor is looked up lazily and cached after first use. The field is
     * volatile so other threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<FastDataConfig>? = null

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("FastDataConfig").append(')')
    }

    override fun fromJson(reader: JsonReader): FastDataConfig {
        var host: String? = null
        var token: String? = null
        var pingTime: Int? = 0
        var beatTime: Int? = 0
        var sessionTime: Int? = 0
        // Starts with every bit set, and each field read clears its own bit (host 1, token 2,
        // pingTime 4, beatTime 8, sessionTime 16), so a set bit means the key was absent.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for h throws rather than falling back to the default; the same
                    // holds for pt, bt and st.
                    host = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("host",
                            "h", reader)
                    mask = mask and (1.inv())
                }
                1 -> {
                    // c may be null, and an explicit null still clears its bit, so the token stays
                    // null rather than taking the default.
                    token = nullableStringAdapter.fromJson(reader)
                    mask = mask and (2.inv())
                }
                2 -> {
                    pingTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pingTime",
                            "pt", reader)
                    mask = mask and (4.inv())
                }
                3 -> {
                    beatTime = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("beatTime",
                            "bt", reader)
                    mask = mask and (8.inv())
                }
                4 -> {
                    sessionTime = intAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("sessionTime", "st", reader)
                    mask = mask and (16.inv())
                }
                else -> Unit
            }
        }
        reader.endObject()
        // -32 is -1 with the low five bits cleared, meaning all five keys were read.
        if (mask == -32) {
            // All parameters present, invoke the constructor.
            return FastDataConfig(
                    host = host!!,
                    token = token,
                    pingTime = pingTime!!,
                    beatTime = beatTime!!,
                    sessionTime = sessionTime!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                    FastDataConfig::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER!!).also { this.constructorRef = it }
            // Missing fields are passed as their placeholder null or 0 and are ignored, because a
            // set mask bit tells the constructor to use the default. For example, with only h and
            // pt present the mask is -6, so token, beatTime and sessionTime take their defaults.
            return localConstructor.newInstance(
                    host,
                    token,
                    pingTime,
                    beatTime,
                    sessionTime,
                    mask,
                    /*DefaultConstructorMarker*/null,
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FastDataConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("h")
        stringAdapter.toJson(writer, value_.host)
        writer.name("c")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("pt")
        intAdapter.toJson(writer, value_.pingTime)
        writer.name("bt")
        intAdapter.toJson(writer, value_.beatTime)
        writer.name("st")
        intAdapter.toJson(writer, value_.sessionTime)
        writer.endObject()
    }
}
