/*
 * Exposes core report parameters, each tagged with a key and priority for the shared core to
 * collect. The device identifier comes from the options unless the device is anonymous. Otherwise
 * it falls back to a random UUID that the repository stores on first use.
 */
package com.npaw.core.params

import com.npaw.NpawPlugin
import com.npaw.analytics.core.data.DeviceUUIDRepository
import com.npaw.core.options.CoreOptions
import com.npaw.core.util.NPAWUtil
import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.params.Param
import java.util.UUID

open class CoreParams(
    private val coreOptions: CoreOptions,
    private val deviceUUIDRepository: DeviceUUIDRepository
) : NpawCore.Params {

    /**
     * Copied once at construction, so later changes to the option do not show here.
     */
    val isEnabled: Boolean = coreOptions.isEnabled

    @get:Param(key = "libVersion", priority = 10)
    val version: String = NpawPlugin.VERSION

    @Param(key = "triggeredEvents", priority = 10)
    @JvmOverloads
    open fun getTriggeredEventTrace(stackTraceIndex: Int = -1): String? {
        return NPAWUtil.getTriggeredEventTrace(stackTraceIndex)
    }

    @Param(key = "deviceUUID", priority = 9)
    override fun getDeviceId(): String? {
        if (coreOptions.deviceIsAnonymous) return null

        if(coreOptions.deviceId != null) return coreOptions.deviceId
        // A new UUID is saved only when none is stored, and it is then read back so the stored
        // value is returned.
        if (deviceUUIDRepository.getDeviceUUID() == null) {
            deviceUUIDRepository.saveDeviceUUID(UUID.randomUUID().toString())
        }
        return deviceUUIDRepository.getDeviceUUID()
    }

}
