/*
 * Merges entries without overwriting. A key present with a null value still counts as present.
 */
package com.npaw.core.util.extensions

/**
 * Copies the entries of [other] whose keys this map does not hold yet.
 */
fun <K, V> MutableMap<K, V>.putAllIfAbsent(other: Map<out K, V>) {
    other.forEach { (key, value) -> if (!containsKey(key)) put(key, value) }
}
