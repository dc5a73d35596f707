/*
 * Joins map entries as key: value pairs, in iteration order, with the separator.
 */
package com.npaw.shared.diagnostics.utils

fun <K, V>Map<K, V>.prettyString(separator: CharSequence = ", "): String =
    entries.map { "${it.key}: ${it.value}" }.joinToString(separator)
