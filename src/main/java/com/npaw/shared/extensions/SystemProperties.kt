package com.npaw.shared.extensions

/**
 * The Android system property [key] (android.os.SystemProperties, read by reflection), or null
 * when it is unset, blank or cannot be read.
 */
internal fun systemProperty(key: String): String? = try {
    Class.forName("android.os.SystemProperties")
        .getMethod("get", String::class.java, String::class.java)
        .invoke(null, key, "") as String
} catch (e: Exception) {
    null
}?.takeIf { it.isNotBlank() }
