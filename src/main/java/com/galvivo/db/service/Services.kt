/*
 * Reads and writes play positions and followed dramas through BirdDbHelper.use, so each call opens
 * and closes the database.
 */
package com.galvivo.db.service

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.galvivo.db.BirdDbHelper
import com.galvivo.net.data.DramaBean

object VideoRecordService {
    /** Keeps the position and duration (ms) reached in one video of a drama. */
    @JvmStatic
    fun saveRecord(drama: DramaBean, path: String, position: Int, duration: Int) = BirdDbHelper.use {
        val values = ContentValues()
        values.put("drama_id", drama.id)
        values.put("path", path)
        values.put("name", drama.name)
        values.put("position", position)
        values.put("duration", duration)
        values.put("updated", System.currentTimeMillis())
        // Replacing on conflict keeps one row per drama and path; the result is the row id, or -1
        // on failure.
        it.insertWithOnConflict("play_record", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The saved position (ms) of the video, 0 without a record. */
    @JvmStatic
    fun getPlayPosition(dramaId: Int, path: String?): Int = BirdDbHelper.use {
        // A null path is queried as the empty string, which matches only a record saved with an
        // empty path.
        it.rawQuery("SELECT position FROM play_record WHERE drama_id = ? AND path = ?", arrayOf(dramaId.toString(), path ?: ""))
            .use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
    }
}

/**
 * The followed drama and the path it was last moved on to.
 */
class FollowEntity(val dramaId: Int, val name: String?, val path: String?)

object VideoFollowService {
    /** The followed drama, or null when it is not followed. */
    @JvmStatic
    fun findFollow(dramaId: Int): FollowEntity? = BirdDbHelper.use {
        it.rawQuery("SELECT drama_id, name, path FROM follow WHERE drama_id = ?", arrayOf(dramaId.toString()))
            .use { c -> if (c.moveToFirst()) FollowEntity(c.getInt(0), c.getString(1), c.getString(2)) else null }
    }

    /** Moves a followed drama on to the path being watched, with its progress. */
    @JvmStatic
    fun updateFollow(drama: DramaBean, path: String, progress: Float, total: Float) = BirdDbHelper.use {
        val values = ContentValues()
        values.put("path", path)
        values.put("progress", progress)
        values.put("total", total)
        values.put("updated", System.currentTimeMillis())
        // Only updates: a drama not yet in follow stays unfollowed, and the call returns 0 rows
        // changed.
        it.update("follow", values, "drama_id = ?", arrayOf(drama.id.toString()))
    }
}
