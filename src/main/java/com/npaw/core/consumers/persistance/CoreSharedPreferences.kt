/*
 * Stores and reads the device UUID in a private SharedPreferences file. A read returns null until
 * a UUID has been saved.
 */
package com.npaw.core.consumers.persistance

import android.app.Application
import android.content.Context
import com.npaw.analytics.core.data.DeviceUUIDRepository

/**
 * Keeps the core's values, such as the device UUID, in the app's SharedPreferences.
 */
class CoreSharedPreferences(application: Application) : DeviceUUIDRepository {

    private val preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun saveDeviceUUID(deviceUUID: String) {
        // apply writes to disk asynchronously, but getDeviceUUID sees the new value at once.
        preferences.edit().putString(KEY_DEVICE_UUID, deviceUUID).apply()
    }

    override fun getDeviceUUID(): String? = preferences.getString(KEY_DEVICE_UUID, null)

    companion object {
        private const val PREFERENCES_NAME = "npaw_core"
        private const val KEY_DEVICE_UUID = "deviceUUID"
    }
}
