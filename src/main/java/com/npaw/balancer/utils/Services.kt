/*
 * Holds the identifier string for the CDN ping service.
 */
package com.npaw.balancer.utils

object Services {
    const val CDN_PING = "cdn"
}
