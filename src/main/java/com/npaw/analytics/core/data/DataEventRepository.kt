/*
 * Declares suspending storage for data events grouped by view id: insert, list view ids, fetch a
 * view's events for a session, and delete by view or by age.
 */
package com.npaw.analytics.core.data

import com.npaw.core.data.DataEvent
import com.npaw.shared.core.sessions.Session

interface DataEventRepository {
    suspend fun insert(dataEvent: DataEvent): Boolean
    suspend fun getAllViewIds(): List<Long>
    suspend fun getAllDataEventByViewId(viewId: Long, session: Session): List<DataEvent>
    suspend fun deleteAllByViewId(viewId: Long): Int
    suspend fun deleteExpiredViews(daysUntilExpiration: Long): Int
}
