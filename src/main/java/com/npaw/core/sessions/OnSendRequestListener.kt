/*
 * Callbacks before and after a request is sent, with the service name and a mutable map of
 * parameters.
 */
package com.npaw.core.sessions

interface OnSendRequestListener {
    fun willSendRequest(serviceName: String, params: MutableMap<String, String>)
    fun didSendRequest(serviceName: String, params: MutableMap<String, String>, wasSendSuccessfully: Boolean)
}
