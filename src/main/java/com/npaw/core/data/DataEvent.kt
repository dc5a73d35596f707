package com.npaw.core.data

import com.npaw.shared.core.sessions.Session

/**
 * One event pushed to the core: the service [name], its params and the session it belongs to.
 * [unixTime] is in epoch milliseconds.
 */
data class DataEvent(
    val accountCode: String,
    val name: String,
    val data: Map<*, *>,
    val session: Session,
    val unixTime: Long
)
