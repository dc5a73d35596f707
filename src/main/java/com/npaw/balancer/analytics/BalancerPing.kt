/*
 * Builds one analytics ping from two stats snapshots, the previous one possibly null, by passing
 * each section of the stats to the matching ping factory. The regular, inactive and Codavel-group
 * CDN pings all draw on cdnStats, and the Codavel group also uses codavelStats. The P2P part comes
 * from p2pStats and is kept only when it carries data.
 */
package com.npaw.balancer.analytics

import com.npaw.balancer.analytics.ping.CdnPing
import com.npaw.balancer.analytics.ping.InactiveCdnPing
import com.npaw.balancer.analytics.ping.P2PPing
import com.npaw.balancer.models.stats.BalancerStats
import com.npaw.balancer.utils.extensions.MOSHI

data class BalancerPing(
    val regularCdns: Map<String, CdnPing>,
    val inactiveCdns: Map<String, InactiveCdnPing>,
    val codavelCdns: Map<String, CdnPing>,
    val p2p: P2PPing?,
) {

    /**
     * Returns the JSON text produced by the shared MOSHI instance instead of the default
     * data-class text.
     */
    override fun toString(): String {
        return MOSHI.adapter(BalancerPing::class.java).toJson(this)
    }

    companion object Factory {

        /**
         * When lastBalancerStats is null, as for a first ping, every factory gets null for its
         * previous stats.
         */
        fun from(
            lastBalancerStats: BalancerStats?,
            balancerStats: BalancerStats,
        ): BalancerPing {
            val cdns = CdnPing.fromRegularCdn(
                lastCdnLoaderStats = lastBalancerStats?.cdnStats,
                cdnLoaderStats = balancerStats.cdnStats,
            )
            val inactive = InactiveCdnPing.fromList(
                lastCdnLoaderStats = lastBalancerStats?.cdnStats,
                cdnLoaderStats = balancerStats.cdnStats,
            )
            val codavelCdns = CdnPing.fromCodavelCdns(
                lastCdnLoaderStats = lastBalancerStats?.cdnStats,
                cdnLoaderStats = balancerStats.cdnStats,
                lastCodavelStats = lastBalancerStats?.codavelStats,
                codavelStats = balancerStats.codavelStats,
            )
            // A P2P ping equal to the default one carries no data and is left out
            val p2p = P2PPing.fromP2P(
                lastP2PStats = lastBalancerStats?.p2pStats,
                p2pStats = balancerStats.p2pStats,
            ).takeUnless { p2p ->
                p2p == P2PPing.defaultP2PPing()
            }
            return BalancerPing(
                regularCdns = cdns,
                inactiveCdns = inactive,
                codavelCdns = codavelCdns,
                p2p = p2p,
            )
        }
    }
}
