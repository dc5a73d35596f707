/*
 * Converts BalancerPing to and from one flat JSON object keyed by CDN name, with an optional "P2P"
 * entry. toJson merges the three CDN maps into that single object. fromJson reverses it by trying
 * each entry as a CdnPing, splitting those by provider, and reading the other non-P2P entries as
 * inactive CDNs.
 */
package com.npaw.balancer.analytics

import com.npaw.balancer.analytics.ping.CdnPing
import com.npaw.balancer.analytics.ping.InactiveCdnPing
import com.npaw.balancer.analytics.ping.P2PPing
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import com.npaw.balancer.utils.extensions.MOSHI
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class BalancerPingJsonAdapter {

    @FromJson
    fun fromJson(json: Map<String, Any?>): BalancerPing {
        val jsonAdapter = MOSHI.adapter(CdnPing::class.java)
        // Entries with null values, a null parse result or a thrown exception are dropped, so bad
        // entries never fail the whole parse.
        val cdnPingsMap = json.mapNotNull { entry ->
            val value = entry.value ?: return@mapNotNull null
            try {
                val cdnPing = jsonAdapter.fromJsonValue(value)
                if (cdnPing != null) {
                    entry.key to cdnPing
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }.toMap()
        // A provider of "CODAVEL", "STREBOOS" or "STREBOPX" sends the entry to codavelCdns; any
        // other provider keeps it here.
        val regularCdns = cdnPingsMap.filterValues { cdnPing ->
            cdnPing.provider !in listOf("CODAVEL", "STREBOOS", "STREBOPX")
        }
        val codavelCdns = cdnPingsMap.filterValues { cdnPing ->
            cdnPing.provider in listOf("CODAVEL", "STREBOOS", "STREBOPX")
        }
        // Every other entry but "P2P" is tried as an inactive CDN, and dropped if it fails to parse.
        val inactiveAdapter = MOSHI.adapter(InactiveCdnPing::class.java)
        // Keys already parsed as CdnPing are excluded, so each key ends up in at most one map.
        val inactiveCdns = json.filterKeys { key ->
            key !in cdnPingsMap && key != "P2P"
        }.mapNotNull { entry ->
            runCatching { entry.value?.let { entry.key to inactiveAdapter.fromJsonValue(it)!! } }.getOrNull()
        }.toMap()
        // A "P2P" value that fails to parse becomes null, just like a missing one.
        val p2p = json["P2P"]?.let { runCatching { MOSHI.adapter(P2PPing::class.java).fromJsonValue(it) }.getOrNull() }
        return BalancerPing(
            regularCdns = regularCdns,
            inactiveCdns = inactiveCdns,
            codavelCdns = codavelCdns,
            p2p = p2p,
        )
    }

    @ToJson
    fun toJson(balancerPing: BalancerPing): Map<String, Any> {
        val json = mutableMapOf<String, Any>()
        // putAll overwrites, so if a key appears in more than one map, the Codavel entry wins over
        // the inactive one, which wins over the regular one.
        json.putAll(balancerPing.regularCdns)
        json.putAll(balancerPing.inactiveCdns)
        json.putAll(balancerPing.codavelCdns)

        if (balancerPing.p2p != null) {
            json["P2P"] = balancerPing.p2p
        }

        // Logs the merged map at verbose level before returning it.
        Log.balancer.verbose("BalancerPing: ${MOSHI.adapter(Map::class.java).toJson(json)}")

        return json
    }
}
