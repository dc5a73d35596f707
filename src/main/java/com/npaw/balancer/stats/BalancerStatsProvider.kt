/*
 * Exposes read-only access to the balancer's options, current settings, version string and
 * collected stats.
 */
package com.npaw.balancer.stats

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.models.api.Settings
import com.npaw.balancer.models.stats.BalancerStats

interface BalancerStatsProvider {
    val options: BalancerOptions
    val currentSettings: Settings
    val version: String
    val stats: BalancerStats
}
