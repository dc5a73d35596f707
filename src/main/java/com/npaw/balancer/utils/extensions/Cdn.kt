/*
 * Classifies a CDN by its provider code and name, where each CdnProvider check reads or repeats
 * the matching check on its info.
 */
package com.npaw.balancer.utils.extensions

import com.npaw.balancer.models.api.CdnInfo
import com.npaw.balancer.providers.CdnProvider

/**
 * Both conditions must hold, and the name test is a case-sensitive substring match, so "myBolina"
 * does not count.
 */
internal fun CdnInfo.isBolina(): Boolean =
    provider == "CODAVEL" && name.contains("BOLINA")

@get:JvmSynthetic
internal val CdnInfo.isStreamBoosterRedirect: Boolean
    get() = provider == "STREBOOS"

@get:JvmSynthetic
internal val CdnInfo.isStreamBoosterProxy: Boolean
    get() = provider == "STREBOPX"

/**
 * True for either of the two codes tested separately above, so both the redirect and proxy kinds
 * count.
 */
@get:JvmSynthetic
internal val CdnInfo.isStreamBooster: Boolean
    get() = provider == "STREBOOS" || provider == "STREBOPX"

internal fun CdnProvider.isBolina(): Boolean = info.isBolina()

@get:JvmSynthetic
internal val CdnProvider.isStreamBoosterRedirect: Boolean
    get() = info.provider == "STREBOOS"

@get:JvmSynthetic
internal val CdnProvider.isStreamBoosterProxy: Boolean
    get() = info.provider == "STREBOPX"

@get:JvmSynthetic
internal val CdnProvider.isStreamBooster: Boolean
    get() = info.provider == "STREBOOS" || info.provider == "STREBOPX"
