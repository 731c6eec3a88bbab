/*
 * Opens an existing database file read-only and turns the rows from a caller's SQL query into
 * DayIcons for the widgets. getInstance gives one shared instance. Callers call open() before
 * query() and close() afterwards, and openCount lets nested open/close pairs share one connection.
 * query returns null when no connection is open or any step throws, so callers read null as "no
 * data".
 */
package com.pelnemex.mooddiary.widgets

import android.content.Context
import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class MoodDatabase private constructor(private val context: Context) {

        /**
         * Stays null until the first open() finds the file, and is null again after the last
         * close(); a missing file keeps it null.
         */
        private var database: SQLiteDatabase? = null
        private val openCount = AtomicInteger()

        /**
         * Passed to openDatabase so that a corruption report reaches this empty callback instead
         * of the platform's default handler.
         */
        class CorruptionHandler : DatabaseErrorHandler {
            override fun onCorruption(dbObj: SQLiteDatabase) {}
        }

        companion object {
            @Volatile
            private var instance: MoodDatabase? = null
            private val TAG = MoodDatabase::class.simpleName

            fun getInstance(ctx: Context): MoodDatabase {
                if (instance == null) {
                    synchronized(this) {
                        if (instance == null) {
                            instance = MoodDatabase(ctx)
                        }
                    }
                }
                return instance!!
            }
        }

        @Synchronized
        fun open() {
            // Only the change from 0 to 1 opens the file. For example, with two callers the first
            // raises the count to 1 and opens it, and the second only raises it to 2.
            if (openCount.incrementAndGet() == 1) {
                val path = context.getDatabasePath("database.db").path
                database = if (File(path).exists()) {
                    // 避免系统在数据库损坏时，调用 DatabaseErrorHandler 删除源数据库文件
                    SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, CorruptionHandler())
                } else {
                    null
                }
            }
        }

        @Synchronized
        fun close() {
            // The connection closes only when the count returns to 0, so an inner close() leaves
            // an outer caller's connection open.
            if (openCount.decrementAndGet() == 0) {
                database?.close()
                database = null
            }
        }

        /**
         * Each row needs date_time, mood_list and emoji_info columns. If date_time is missing or
         * NULL, toString gives "null" and toLong throws, so the whole call returns null rather
         * than partial rows.
         */
        fun query(sqlQuery: String, selectionArgs: Array<String>?): List<DayIcons>? {
            if (database == null) {
                return null
            }
            var cursor: Cursor? = null
            try {
                cursor = database!!.rawQuery(sqlQuery, selectionArgs)
                val data: MutableList<DayIcons> = ArrayList<DayIcons>()
                while (cursor.moveToNext()) {
                    val item: Map<String, Any?> = cursorToMap(cursor)
                    val dataObj = MoodWidgetData(item.get("date_time").toString().toLong(), item.get("mood_list").toString(),item.get("emoji_info").toString())
                    data.add(dataObj.toDayIcons())
                }
                return data
            } catch (e: Exception) {
                Log.d(TAG,"sql error: " + e)
                return null
            } finally {
                cursor?.close()
            }
        }

        /**
         * Copies one row into a map keyed by column name, choosing the getter by the cell's SQLite
         * storage type.
         */
        private fun cursorToMap(cursor: Cursor): Map<String, Any?> {
            val map = HashMap<String, Any?>()
            val columnNames = cursor.columnNames
            for (i in columnNames.indices) {
                when (cursor.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> map[columnNames[i]] = null
                    Cursor.FIELD_TYPE_INTEGER -> map[columnNames[i]] = cursor.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> map[columnNames[i]] = cursor.getDouble(i)
                    Cursor.FIELD_TYPE_STRING -> map[columnNames[i]] = cursor.getString(i)
                    Cursor.FIELD_TYPE_BLOB -> map[columnNames[i]] = cursor.getBlob(i)
                }
            }
            return map
        }
    }
