/*
 * Saves a device UUID string and reads it back; reading may yield null.
 */
package com.npaw.analytics.core.data

interface DeviceUUIDRepository {
    fun saveDeviceUUID(deviceUUID: String)
    fun getDeviceUUID(): String?
}
