package com.npaw.core.data

import com.npaw.core.sessions.VideoSession

/**
 * The stored events of one view, sent together.
 */
data class OfflineEvent(
    val accountCode: String,
    val session: VideoSession,
    val events: List<DataEvent>
)
