/*
 * Stores analytics data events in a local SQLite database so they can be read back per view and
 * removed later. insert first tries to add a row to "views" keyed by the session's view id, then
 * writes the event to "events" with its data map stored as Moshi JSON. getAllViewIds lists the
 * distinct view ids found in events, and getAllDataEventByViewId rebuilds the DataEvent objects
 * for one of them. The delete methods remove "views" rows by id or by age. Every database call,
 * including getting the handle from the shared DatabaseHelper, runs on Dispatchers.IO.
 */
package com.npaw.core.consumers.persistance.db

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import com.npaw.analytics.core.data.DataEventRepository
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.core.data.DataEvent
import com.npaw.core.sessions.VideoSession
import com.npaw.plugin.BuildConfig
import com.npaw.shared.core.sessions.Session
import com.npaw.shared.extensions.Log
import java.io.IOException
import android.database.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal class DataEventDatabaseRepository(
    private val dbHelper: DatabaseHelper
) : DataEventRepository {

    override suspend fun insert(dataEvent: DataEvent): Boolean = coroutineScope {
        val db = withContext(Dispatchers.IO) { dbHelper.writableDatabase }
        // When the session is not a VideoSession, the view row gets a null id and the event's
        // view_id is null.
        val viewId = if (dataEvent.session is VideoSession) {
            dataEvent.session.viewId
        } else {
            null
        }

        val viewContent = ContentValues().apply {
            put("id", viewId)
            put("created_at", dataEvent.unixTime)
        }

        // Many events share one view, so a constraint failure here is expected and only logged
        // verbosely. Any other SQL error is logged too, and the event is still inserted below.
        withContext(Dispatchers.IO) {
            try {
                db.insertOrThrow("views", null, viewContent)
            } catch (error: SQLiteConstraintException) {
                Log.core.verbose("Offline: Not creating view $viewId - Already exists")
            } catch (e: SQLException) {
                Log.core.error("Offline: Cannot create view $viewId - $e")
            }
        }

        val eventContent = ContentValues().apply {
            put("view_id", viewId)
            put("name", dataEvent.name)
            put("account_code", dataEvent.accountCode)

            put("plugin_version", BuildConfig.VERSION_NAME)

            // The data map is stored as a JSON string. getAllDataEventByViewId reads it back with
            // the same untyped Map adapter.
            val adapter = MOSHI.adapter(Map::class.java)
            put("data", adapter.toJson(dataEvent.data))
            put("created_at", dataEvent.unixTime)
        }
        val id: Long = withContext(Dispatchers.IO) {
            db.insert("events", null, eventContent)
        }
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the result is true
        // only when the event row was written. The outcome of the view insert is not part of this
        // result.
        id != -1L
    }

    override suspend fun getAllViewIds(): List<Long> = coroutineScope {
        val db = withContext(Dispatchers.IO) { dbHelper.readableDatabase }
        val viewIds: MutableList<Long> = mutableListOf()

        val columns = arrayOf(
            "view_id"
        )

        val cursor = withContext(Dispatchers.IO) {
            // The distinct flag returns each view id once, even when many events share it.
            db.query(
                true,  // distinct
                "events",  // The table to query
                columns,  // The array of columns to return (pass null to get all)
                null,  // The columns for the WHERE clause
                null,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null,  // The sort order
                null,  // Limit
            )
        }
        // Any error while reading ends the loop. The ids collected up to that point are returned,
        // and the cursor is always closed.
        try {
            while (cursor.moveToNext()) {
                val itemId = cursor.getLong(cursor.getColumnIndexOrThrow("view_id"))
                viewIds.add(itemId)
            }
        } catch (e: Throwable) {
            Log.core.warn("Event DB: Invalid query for all view ids")
        } finally {
            cursor.close()
        }

        viewIds
    }

    override suspend fun getAllDataEventByViewId(
        viewId: Long,
        session: Session
    ): MutableList<DataEvent> = coroutineScope {
        val db = withContext(Dispatchers.IO) { dbHelper.readableDatabase }
        val dataEvents: MutableList<DataEvent> = mutableListOf()

        val columns = arrayOf(
            "name",
            "account_code",
            "plugin_version",
            "data",
            "created_at"
        )

        // The view id is passed as a bound argument rather than being concatenated into the SQL.
        val selection = "view_id = ?"
        val selectionArgs = arrayOf(viewId.toString())

        val cursor = withContext(Dispatchers.IO) {
            db.query(
                "events",  // The table to query
                columns,  // The array of columns to return (pass null to get all)
                selection,  // The columns for the WHERE clause
                selectionArgs, // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null, // The sort order
                null,  // Limit
            )
        }
        try {
            while (cursor.moveToNext()) {
                val name =
                    cursor.getString(cursor.getColumnIndexOrThrow("name"))
                val accountCode =
                    cursor.getString(cursor.getColumnIndexOrThrow("account_code"))
                val dataString =
                    cursor.getString(cursor.getColumnIndexOrThrow("data"))
                val adapter = MOSHI.adapter(Map::class.java)
                // A null parse result is turned into an IOException so that the catch below
                // handles it. That stops the loop and returns only the events read before it.
                val data = when (val result = adapter.fromJson(dataString)) {
                    null -> throw IOException("Moshi could not parse $dataString")
                    else -> result
                }
                val createdAt =
                    cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))

                val dataEvent = DataEvent(
                    accountCode = accountCode,
                    name = name,
                    data = data,
                    session = VideoSession(
                        viewId,
                        session,
                    ),
                    unixTime = createdAt
                )
                dataEvents.add(dataEvent)
            }
        } catch (e: Throwable) {
            Log.core.warn("Event DB: Invalid query for all data by view id")
        } finally {
            cursor.close()
        }
        dataEvents
    }

    /**
     * Returns the number of "views" rows deleted, which is 0 when no row has that id.
     */
    override suspend fun deleteAllByViewId(viewId: Long): Int = coroutineScope {
        val db = withContext(Dispatchers.IO) { dbHelper.writableDatabase }

        withContext(Dispatchers.IO) {
            db.delete(
                "views",
                "id = ?",
                arrayOf(viewId.toString())
            )
        }
    }

    override suspend fun deleteExpiredViews(daysUntilExpiration: Long): Int = coroutineScope {
        val db = withContext(Dispatchers.IO) { dbHelper.writableDatabase }
        // This is Long arithmetic. For example, 7 days gives 7 × 86,400,000 = 604,800,000 ms.
        val timeWindowMillis = daysUntilExpiration * 24 * 60 * 60 * 1000
        // Views with created_at, which is the event's unixTime, earlier than this cutoff are
        // deleted.
        val minCreatedAt = System.currentTimeMillis() - (timeWindowMillis)

        withContext(Dispatchers.IO) {
            try {
                db.delete(
                    "views",
                    "created_at < ?",
                    arrayOf(minCreatedAt.toString())
                )
            } catch (e: Throwable) {
                Log.core.error("DatabaseError: Handled error deleting expired views...")
                // On failure the method reports 0 rows deleted instead of throwing.
                0
            }
        }
    }
}
