/*
 * Builds the URL for a redirected request on this CDN provider, carrying the original URL along as
 * a query parameter.
 */
package com.npaw.balancer.providers.cdn

import com.npaw.balancer.BalancerOptions
import com.npaw.balancer.providers.CdnProvider
import okhttp3.HttpUrl

internal fun CdnProvider.buildStreamBoosterUrl(accountCode: String, options: BalancerOptions, redirectedUrl: HttpUrl, originalUrl: HttpUrl): HttpUrl {
    val builder = redirectedUrl.newBuilder()

    // With no configured path and accountCode "acc", the path /seg1.ts becomes
    // /acc/default/default/seg1.ts.
    val needsName = info.path.isNullOrBlank()
    if (needsName) {
        val profileName = options.profileName ?: "default"
        val bucketName = options.bucketName ?: "default"

        builder.encodedPath("/$accountCode/$profileName/$bucketName${redirectedUrl.encodedPath}")
    }

    builder.addQueryParameter("orresource", originalUrl.toString())

    return builder.build()
}
