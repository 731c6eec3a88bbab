/*
 * Turns one stored mood record into a DayIcons value for the widget. The timestamp is in seconds
 * and becomes the Date. The icon URLs are read from JSON mood entries.
 */
package com.pelnemex.mooddiary.widgets

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.json.Json
import java.util.Date

class MoodWidgetData(
    private val timestampSeconds: Long,
    private val moodList: String,
    private val emojiInfo: String
) {
    fun getDate(): Date = Date(timestampSeconds * 1000)
    private val json = Json { ignoreUnknownKeys = true }

    fun toDayIcons(): DayIcons {
        return DayIcons(getDate(), getIconUrls())
    }

    fun getIconUrls(): ArrayList<String> {
        val gson = Gson()
        val urls = ArrayList<String>()
        val listType = object : TypeToken<ArrayList<MoodItem>>() {}.type
        val moodItems: ArrayList<MoodItem>
        // The literal text "null" means there is no list, so the lone emojiInfo string is wrapped
        // as a single MoodItem instead.
        if (moodList != "null") {
            moodItems = gson.fromJson(moodList, listType)
        } else {
            moodItems = arrayListOf(MoodItem(emojiInfo, "1"))
        }
        for (item in moodItems) {
            // Entries of type "3" add no icon. Every other entry's emoji_info is parsed as JSON,
            // and a parse failure reaches the caller.
            if (item.type != "3") {
                val emojiInfo = json.decodeFromString(EmojiInfo.serializer(), item.emoji_info)
                // Missing or empty URLs are dropped, so the list can be shorter than the entries,
                // or empty.
                if (emojiInfo.url != null && emojiInfo.url.isNotEmpty()) {
                    urls.add(emojiInfo.url)
                }
            }
        }
        return urls
    }
}
