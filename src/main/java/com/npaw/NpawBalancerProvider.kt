/*
 * Exposes the provider's current plugin as an NPAWBalancer, returning null and logging an error
 * when none has been initialized.
 */
package com.npaw

import com.npaw.balancer.NPAWBalancer

object NpawBalancerProvider {
    @JvmStatic
    fun getInstance(): NPAWBalancer? {
        return CdnBalancerPluginProvider.getInstance()
    }
}
