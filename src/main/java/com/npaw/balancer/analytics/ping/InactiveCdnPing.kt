/*
 * Builds JSON ping entries for the CDNs that the balancer stats list as inactive, keyed by CDN
 * name. The transient name field stays out of the JSON and serves only as the map key.
 */
package com.npaw.balancer.analytics.ping

import com.npaw.balancer.models.stats.BalancerStats
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InactiveCdnPing(
    @Transient
    val name: String = "",
    @Json(name = "provider") val provider: String,
    @Json(name = "internal_provider") val internalProvider: String,
    @Json(name = "is_banned") val isBanned: Boolean,
    @Json(name = "is_active") val isActive: Boolean
) {
    companion object Factory {
        fun fromList(lastCdnLoaderStats: BalancerStats.CdnLoader?, cdnLoaderStats: BalancerStats.CdnLoader): Map<String, InactiveCdnPing> {
            // Every entry is marked neither banned nor active. associateBy keeps the last entry
            // when two inactive CDNs share a name.
            return cdnLoaderStats.inactiveCdnList.map { inactiveCdn ->
                InactiveCdnPing(
                    inactiveCdn.name,
                    inactiveCdn.provider,
                    internalProvider = if (inactiveCdn.provider in listOf("CODAVEL", "STREBOOS", "STREBOPX")) {
                        inactiveCdn.name
                    } else {
                        inactiveCdn.provider
                    },
                    isBanned = false,
                    isActive = false
                )
            }.associateBy { cdn -> cdn.name }
        }
    }
}
