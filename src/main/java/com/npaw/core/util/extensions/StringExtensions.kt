/*
 * Pulls each "key":"value" pair out of a string into a map.
 */
package com.npaw.core.util.extensions

/**
 * A key that appears more than once keeps its last value.
 */
fun String.toParamsMap(): Map<String, String> =
    mutableMapOf<String, String>().also { map ->
        "\\\"([^\"]*)\\\"\\:\"(.*?)\"".toRegex().findAll(this).forEach { matcher ->
            map[matcher.groupValues[1]] = matcher.groupValues[2]
        }
    }
