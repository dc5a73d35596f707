/*
 * Converts CdnTimeoutSettings to and from a JSON object with three numeric timeout keys. fromJson
 * reads the keys in any order and clears one bit of a mask for each key it finds. If all three
 * were found it calls the plain constructor; otherwise it passes the mask to the Kotlin defaults
 * constructor so the missing properties take their declared defaults. That reflective constructor
 * is looked up once and cached. toJson always writes all three keys in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CdnTimeoutSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<CdnTimeoutSettings>() {
    /**
     * The order here sets the indices that selectName returns: 0 for connect, 1 for read and 2 for
     * the API wait time.
     */
    private val options =
        JsonReader.Options.of("connectTimeoutMilliseconds", "readTimeoutMilliseconds",
                          "apiWaitTimeMilliseconds")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
                                                          "connectTimeoutMilliseconds")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
                                                          "decisionCallWaitTime")

    /**
     * Volatile so a constructor cached by one thread is visible to other threads; if two threads
     * race, the lookup just runs twice.
     */
    @Volatile
    private var constructorRef: Constructor<CdnTimeoutSettings>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("CdnTimeoutSettings").append(')')
    }

    override fun fromJson(reader: JsonReader): CdnTimeoutSettings {
        // Each cleared bit marks a property that was present in the JSON
        var mask0 = -1
        // These zeros are placeholders, since the defaults constructor ignores any argument whose
        // mask bit is still set.
        var connectTimeout: Int? = 0
        var readTimeout: Int? = 0
        var apiCallWaitTime: Long? = 0L
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys return -1 and are skipped together with their values; if a key appears
            // twice, the last value wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    connectTimeout = intAdapter.fromJson(reader)
                    if (connectTimeout == null) {
                        // An explicit JSON null throws a JsonDataException instead of falling back
                        // to the default.
                        throw Util.unexpectedNull("connectTimeoutMilliseconds",
                                                  "connectTimeoutMilliseconds", reader)
                    }
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    readTimeout = intAdapter.fromJson(reader)
                    if (readTimeout == null) {
                        throw Util.unexpectedNull("readTimeoutMilliseconds",
                                                  "readTimeoutMilliseconds", reader)
                    }
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    apiCallWaitTime = longAdapter.fromJson(reader)
                    if (apiCallWaitTime == null) {
                        throw Util.unexpectedNull("decisionCallWaitTime",
                                                  "apiWaitTimeMilliseconds", reader)
                    }
                    mask0 = mask0 and 4.inv()
                }
            }
        }
        reader.endObject()
        // With all three keys present, the mask is -1 with bits 1, 2 and 4 cleared, which is
        // 0xfffffff8 (-8).
        if (mask0 == 0xfffffff8.toInt()) {
            return CdnTimeoutSettings(
                connectTimeout as Int,
                readTimeout as Int,
                apiCallWaitTime as Long)
        } else {
            // The signature is the three properties, then the int mask, then the marker. For
            // example, if only connectTimeoutMilliseconds is present, the mask is -2, so read and
            // wait time use their defaults.
            val localConstructor: Constructor<CdnTimeoutSettings> =
                this.constructorRef ?:
                    CdnTimeoutSettings::class.java.getDeclaredConstructor(
                    Integer.TYPE,
                    Integer.TYPE,
                    Long::class.java,
                    Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            return localConstructor.newInstance(
                connectTimeout,
                readTimeout,
                apiCallWaitTime,
                mask0,
                null
            )
        }
    }

    /**
     * A null value is rejected; callers must wrap this adapter with nullSafe.
     */
    override fun toJson(writer: JsonWriter, value_: CdnTimeoutSettings?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("connectTimeoutMilliseconds")
        intAdapter.toJson(writer, value_.connectTimeoutMilliseconds)
        writer.name("readTimeoutMilliseconds")
        intAdapter.toJson(writer, value_.readTimeoutMilliseconds)
        writer.name("apiWaitTimeMilliseconds")
        // The decisionCallWaitTime property is written under apiWaitTimeMilliseconds, matching
        // index 2 on read.
        longAdapter.toJson(writer, value_.decisionCallWaitTime)
        writer.endObject()
    }
}
