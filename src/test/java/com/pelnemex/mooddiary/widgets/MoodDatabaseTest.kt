/*
 * Checks that MoodDatabase.query turns mood_table rows into dates and icon URLs. The test writes
 * the table straight into the app's database.db before the singleton opens it. date_time is stored
 * in seconds and comes back as a Date in milliseconds. Icons come from the type-1 entries of
 * mood_list, or from emoji_info when mood_list is null.
 */
package com.pelnemex.mooddiary.widgets

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.pelnemex.mooddiary.TestHosts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoodDatabaseTest {
    @Test
    fun queryReadsIconsOfMoodListAndEmojiInfo() {
        // The singleton would otherwise keep a handle from an earlier test's application.
        TestHosts.resetStatic(MoodDatabase::class.java, "instance")
        val context = RuntimeEnvironment.getApplication()
        val path = context.getDatabasePath("database.db")
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("create table mood_table(date_time integer, mood_list text, emoji_info text, type integer)")
            // The second entry has type "3", and the expected icons show that it is skipped.
            val moods = """[{"emoji_info":"{\"id\":1,\"name\":\"a\",\"url\":\"http://x/a.png\"}","type":"1"},""" +
                """{"emoji_info":"{\"id\":2,\"name\":\"b\",\"url\":\"http://x/b.png\"}","type":"3"}]"""
            db.execSQL("insert into mood_table values(?, ?, ?, ?)", arrayOf<Any?>(100, moods, "{}", 1))
            db.execSQL("insert into mood_table values(?, ?, ?, ?)",
                arrayOf<Any?>(200, null, """{"id":3,"name":"c","url":"http://x/c.png"}""", 1))
        }
        val database = MoodDatabase.getInstance(context)
        // query is only called between open and close.
        database.open()
        val rows = database.query("select * from mood_table order by date_time", null)
        database.close()
        // A date_time of 100 seconds becomes 100 × 1000 = 100_000 ms.
        assertEquals(listOf(100_000L, 200_000L), rows!!.map { it.date.time })
        assertEquals(listOf(listOf("http://x/a.png"), listOf("http://x/c.png")), rows.map { it.icons })
    }
}
