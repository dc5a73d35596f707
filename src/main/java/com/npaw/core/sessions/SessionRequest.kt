/*
 * Bundles a request's service, parameters and session, with success and failure callbacks that do
 * nothing by default.
 */
package com.npaw.core.sessions

import com.npaw.shared.core.sessions.Session

data class SessionRequest(
    val service: String,
    val params: Map<String, String>,
    val session: Session,
    val onSuccessCallback: () -> Unit = {},
    val onFailCallback: () -> Unit = {}
)
