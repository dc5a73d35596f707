/*
 * Holds mutable balancer settings with defaults: mostly nullable strings and lists, flags that
 * start false except audio and subtitle balancing, a "Bearer" auth type and a 30000 ms chunk
 * probing interval.
 */
package com.npaw.balancer

import com.npaw.balancer.models.api.DynamicRules

class BalancerOptions {
    var profileName: String? = null
    var bucketName: String? = null
    var isLive: Boolean = false
    var videoId: String? = null
    var isDev: Boolean = false
    var forceDecisionCall: Boolean = false
    var updateTime: Long = 0
    var probeOnlyOnBanned: Boolean = false
    var noProbing: Boolean = false
    var allowSpecialDelimitersInUrl: Boolean = false
    /**
     * These lists default to empty but are nullable, so readers must handle both null and empty.
     */
    var domainWhitelist: List<String>? = emptyList()
    var domainWhitelistRegex: List<String>? = emptyList()
    var dynamicRules: DynamicRules? = null
    var balanceAudio: Boolean = true
    var balanceSubtitles: Boolean = true
    var signManifestUsingApi: Boolean = false
    var balanceManifests: Boolean = false
    var jwtToken: String? = null
    var jwtAuthType: String = "Bearer"
    var chunkExpirationProbingMs: Int = 30000
    var authData: Map<String, Any>? = null
    var stripPathForDomainRegex: List<String>? = emptyList()
    var stripPathRegex: String? = null
    /**
     * These internal fields can only be set from within the same module, not by callers
     * configuring options.
     */
    internal var userAgent: String? = null
    internal var protocol: String? = null
    internal var token: String? = null
    internal var nva: Long? = null
    internal var nvb: Long? = null
}
