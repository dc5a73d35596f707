/*
 * Declares the mutable core settings for host, device identity, enablement and authentication.
 */
package com.npaw.core.options

interface CoreOptions {
    var host: String
    var deviceIsAnonymous: Boolean
    var deviceId: String?
    var isEnabled: Boolean
    var authType: String
    var authToken: String?
}
