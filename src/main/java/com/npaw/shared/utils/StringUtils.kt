/*
 * Declares a contract for converting any non-null value into a String.
 */
package com.npaw.shared.utils

interface StringUtils {
    /**
     * Takes an argument, so it overloads rather than overrides Any.toString().
     */
    fun toString(value: Any): String
}
