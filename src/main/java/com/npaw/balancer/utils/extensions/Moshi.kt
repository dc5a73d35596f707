/*
 * Holds one shared Moshi instance with the ping adapter and matcher factory registered. Reified
 * helpers look up an adapter by the type argument's class and convert values to or from JSON.
 */
package com.npaw.balancer.utils.extensions

import com.npaw.balancer.analytics.BalancerPingJsonAdapter
import com.npaw.balancer.models.api.cdn.parserStringMatcherJsonAdapterFactory
import com.squareup.moshi.Moshi
import java.io.IOException

internal val MOSHI: Moshi = Moshi.Builder()
    .add(BalancerPingJsonAdapter())
    .add(parserStringMatcherJsonAdapterFactory)
    .build()

@JvmSynthetic
internal inline fun <reified T> Moshi.toJson(data: T): String =
    adapter(T::class.java).toJson(data)

/**
 * A JSON null literal parses to null, which this turns into an IOException.
 */
@JvmSynthetic
internal inline fun <reified T> Moshi.fromJsonOrThrow(json: String): T =
    adapter(T::class.java).fromJson(json) ?: throw IOException("Moshi could not parse $json")

/**
 * The catch takes every Throwable, including the IOException thrown for null, so any failure
 * returns null.
 */
internal inline fun <reified T> Moshi.fromJsonOrNull(json: String): T? = try {
    adapter(T::class.java).fromJson(json) ?: throw IOException("Moshi could not parse $json")
} catch (e: Throwable) {
    null
}
