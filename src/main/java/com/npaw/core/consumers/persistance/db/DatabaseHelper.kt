/*
 * Creates and manages the SQLite schema for offline events: a views table, and an events table
 * whose rows point at a view.
 */
package com.npaw.core.consumers.persistance.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The offline events store: one row per view, and its events, which go with it when it is deleted.
 */
internal class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * SQLite leaves foreign keys off on each new connection. Without this call, ON DELETE CASCADE
     * would not remove a view's events.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // View ids are supplied by the caller; event ids are assigned by AUTOINCREMENT.
        db.execSQL("CREATE TABLE views (id INTEGER PRIMARY KEY, created_at INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE events (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "view_id INTEGER REFERENCES views(id) ON DELETE CASCADE, " +
                "name TEXT NOT NULL, " +
                "account_code TEXT NOT NULL, " +
                "plugin_version TEXT, " +
                "data TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL)"
        )
    }

    /**
     * Any version change discards all stored data. The events table is dropped before views
     * because its rows reference views.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS events")
        db.execSQL("DROP TABLE IF EXISTS views")
        onCreate(db)
    }

    companion object {
        private const val DATABASE_NAME = "npaw_offline_events.db"
        private const val DATABASE_VERSION = 1
    }
}
