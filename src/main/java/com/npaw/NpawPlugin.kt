/*
 * Holds the SDK version string as a compile-time constant.
 */
package com.npaw

class NpawPlugin {
    companion object {
        const val VERSION = "7.3.9-balancer-android-sdk"
    }
}
