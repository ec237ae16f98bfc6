/*
 * Creates the app's SQLite database with its two tables, and gives callers a short-lived writable
 * handle through use.
 */
package com.galvivo.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galvivo.utils.GlobalApp

/** The app's database: play records (one per drama and path) and followed dramas. */
class BirdDbHelper(context: Context) : SQLiteOpenHelper(context, "bird.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The composite key lets saveRecord replace the row of the same drama and path.
        db.execSQL("CREATE TABLE play_record (drama_id INTEGER, path TEXT, name TEXT, position INTEGER, duration INTEGER, updated INTEGER, PRIMARY KEY (drama_id, path))")
        db.execSQL("CREATE TABLE follow (drama_id INTEGER PRIMARY KEY, name TEXT, path TEXT, progress REAL, total REAL, updated INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /**
         * Opens a fresh helper on each call and closes it when work returns, so work must finish
         * with its cursors inside.
         */
        fun <T> use(work: (SQLiteDatabase) -> T): T = BirdDbHelper(GlobalApp.getContext()).use { work(it.writableDatabase) }
    }
}
