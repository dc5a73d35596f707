/*
 * Supplies the core, its core params and the balancer adapter as parameter sources, building a
 * fresh list in that order on every read.
 */
package com.npaw.balancer.analytics

import com.npaw.shared.core.NpawCore
import com.npaw.shared.core.params.repository.ParamsProviders

class BalancerParamsProvider(
    private val core: NpawCore,
    private val balancerAdapter: BalancerAdapter
): ParamsProviders {

    override val providers: List<Any>
        get() = mutableListOf<Any>().apply {
            add(core)
            add(core.coreParams)
            add(balancerAdapter)
        }
}
