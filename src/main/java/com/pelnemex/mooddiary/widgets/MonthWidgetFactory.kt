/*
 * Builds the cells of a month-calendar home-screen widget: seven weekday header cells followed by
 * one cell per slot of the current month's grid. onDataSetChanged reads this month's mood rows
 * through loadMonthEmojis, keys them by day, and walks getMonthGrid to fill dayEntries, keeping
 * null for empty slots. getViewAt maps a position to RemoteViews by subtracting the seven headers,
 * loads icon and theme images with blocking Glide calls, and attaches a deep-link fill-in intent.
 * Theme colours and image URLs come from a JSON string in the Flutter shared preferences.
 * dayEntries starts empty, so cells only get content after onDataSetChanged has run.
 */
package com.pelnemex.mooddiary.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.pelnemex.mooddiary.App
import com.pelnemex.mooddiary.formatDate
import com.pelnemex.mooddiary.formatDay
import com.pelnemex.mooddiary.formatMonth
import com.pelnemex.mooddiary.formatYear
import com.pelnemex.mooddiary.getMonthEnd
import com.pelnemex.mooddiary.getMonthGrid
import com.pelnemex.mooddiary.getMonthStart
import com.pelnemex.mooddiary.truncateToDay
import com.pelnemex.mooddiary.R
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.ExecutionException

class MonthWidgetFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    companion object {
        private const val TAG = "MonthWidgetProvider"
    }

    /**
     * One slot per grid position after the headers; a null slot from getMonthGrid stays null and
     * renders as a blank cell.
     */
    private val dayEntries = mutableListOf<DayIcons?>()

    /**
     * Sunday-first labels indexed by header position 0–6, which lines up with getViewAt treating
     * columns 0 and 6 as the weekend.
     */
    private val weekdayLabels = listOf("日", "一", "二", "三", "四", "五", "六")

    /**
     * Returns a map from day to icon list for the current month, or null when any database step
     * throws; the finally block closes the database on both paths.
     */
    private fun loadMonthEmojis(): Map<Long, ArrayList<String>>? {
        val moodDb = MoodDatabase.getInstance(context)
        var select: List<DayIcons>?
        try {
            moodDb.open()

            // 获取日记条目
            val startDs = Date().getMonthStart().time / 1000
            val endDs = Date().getMonthEnd().time / 1000
            Log.d(MonthWidgetProvider.TAG, "获取本月时间戳：start:$startDs == end: $endDs")

            // Bounds and the excluded type are bound as strings; rows whose type equals "3" are
            // left out.
            select = moodDb.query(
                "select * from mood_table where date_time >= ? and date_time <= ? and type <> ?",
                arrayOf(startDs.toString(), endDs.toString(), "3")
            )

            Log.d(MonthWidgetProvider.TAG, "【本月db有效数据】 $select")
        } catch (e: Exception) {
            Log.d(MonthWidgetProvider.TAG, "数据库操作失败：$e")
            // A null result makes onDataSetChanged give every day an empty icon list.
            select = null
        } finally {
            moodDb.close()
        }
        Log.d(MonthWidgetProvider.TAG, "【最终db数据】 $select")
        // Keys are millisecond day dates and must equal getMonthGrid's values for the lookup in
        // onDataSetChanged to match; associate keeps the last row when two share a date.
        return select?.associate {
            it.date.time to it.icons
        }
    }

    override fun getCount(): Int {
        // Seven header cells plus every grid slot, so a 35-slot grid gives 42 items.
        return dayEntries.size + 7
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Re-read on each call, so theme changes show on the next redraw; the empty default means
        // no theme overrides are applied.
        val theme = App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString(
            "flutter.WIDGET_THEME",
            ""
        )
        val views = RemoteViews(context.packageName, R.layout.widget_month_day_item)
        // Default target is today's calendar page; today's cell and past cells without icons
        // replace it with an emoji-page link below.
        var url = "mooddiary://card/calendar?from=widget&cardType=large&themeType=normal&year=${Date().formatYear()}&month=${Date().formatMonth()}&day=${Date().formatDay()}"
        // Positions 0–6 are the weekday header row.
        if (position < 7) {
            // 星期标题
            weekdayLabels.getOrNull(position).let {
                views.setTextViewText(R.id.iv_day_text, it ?: "")
            }
            // The key is found by a case-insensitive substring check on the raw JSON before the
            // object is parsed.
            if (theme != "" && theme!!.contains("color1", ignoreCase = true)) {
                views.setTextColor(R.id.iv_day_text, Color.parseColor(JSONObject(theme).getString("color1")))
            }
        } else {
            // 日期格子
            views.setTextViewText(R.id.iv_day_text, "")
            views.setImageViewResource(R.id.iv_day_emoji, R.drawable.placeholder)
            // Grid index is offset by the header row; getOrNull yields null for positions past the
            // list, which are treated like blank slots.
            val entry = dayEntries.getOrNull(position - 7)
            // Headers fill exactly one row, so position % 7 is the column: position 13 gives 6, a
            // weekend column.
            val weekDay = position % 7
            if (weekDay == 0 || weekDay == 6) {
                // Weekend cells start red; a color2 theme entry then overrides it because the
                // later action is applied last.
                views.setInt(R.id.iv_day_text, "setTextColor", Color.parseColor("#DD4958"))
                if (theme != "" && theme!!.contains("color2", ignoreCase = true)) {
                    views.setTextColor(R.id.iv_day_text, Color.parseColor(JSONObject(theme).getString("color2")))
                }
            } else {
                if (theme != "" && theme!!.contains("color1", ignoreCase = true)) {
                    views.setTextColor(R.id.iv_day_text, Color.parseColor(JSONObject(theme).getString("color1")))
                }
            }
            if (entry != null) {
                val (date, iconsList) = entry
                if (!iconsList.isNullOrEmpty()) {
                    when {
                        // Several icons use the bottle layout with at most five: seven icons are
                        // cut to the first five and fill emoji0 to emoji4.
                        iconsList.size > 1 -> {
                            val shownIcons = if (iconsList.size > 5) {
                                iconsList.subList(0, 5)
                            } else {
                                iconsList
                            }
                            views.removeAllViews(R.id.iv_day_content)
                            val bottleEmojiContent = RemoteViews(context.packageName, R.layout.month_bottle_emoji)
                            views.addView(R.id.iv_day_content, bottleEmojiContent)
                            for ((index, iconUrl) in shownIcons.withIndex()) {
                                // Slot ids are resolved by name at run time, so the bottle layout
                                // must define emoji0 to emoji4.
                                val emojiId = context.resources.getIdentifier("emoji$index", "id", context.packageName)
                                val future = Glide.with(context)
                                    .asBitmap()
                                    .load(iconUrl)
                                    .submit()
                                try {
                                    // get blocks until Glide has decoded the bitmap, so each icon
                                    // is loaded in turn while the cell is built.
                                    val bitmap = future.get()
                                    bottleEmojiContent.setImageViewBitmap(emojiId, bitmap)
                                } catch (e: InterruptedException) {
                                    views.setImageViewResource(emojiId, R.drawable.widget_emoji_error) // 兜底手动设置默认图片
                                } catch (e: ExecutionException) {
                                    views.setImageViewResource(emojiId, R.drawable.widget_emoji_error) // 兜底手动设置默认图片
                                }
                            }
                            //瓶子变色的url>>>>>>>>
                            if (theme != "" && theme!!.contains("bottle", ignoreCase = true)) {
                                // Any failure here is logged and the layout's own bottle images
                                // stay; a failing first load also skips the second.
                                try {
                                    val bottleUrl = JSONObject(theme).getString("bottle")
                                    val bottleBgUrl = JSONObject(theme).getString("bottle_bg")
                                    val bottleFuture = Glide.with(context)
                                        .asBitmap()
                                        .load(bottleUrl)
                                        .submit()
                                    bottleEmojiContent.setImageViewBitmap(R.id.bottle_out, bottleFuture.get())
                                    // 瓶子颜色背景
                                    val bottleBgFuture = Glide.with(context)
                                        .asBitmap()
                                        .load(bottleBgUrl)
                                        .submit()
                                    bottleEmojiContent.setImageViewBitmap(R.id.bottle_in, bottleBgFuture.get())
                                } catch (e: Exception) {
                                    Log.e(TAG, "加载配置图片失败")
                                }
                            }
                            //瓶子变色的url<<<<<<<<
                        }
                        else -> {
                            // A single icon uses the single-emoji layout and its bitmap goes to
                            // iv_day_emoji; a failed load shows the error drawable.
                            views.removeAllViews(R.id.iv_day_content)
                            val singleEmojiContent = RemoteViews(context.packageName, R.layout.month_single_emoji)
                            views.addView(R.id.iv_day_content, singleEmojiContent)
                            val future = Glide.with(context)
                                .asBitmap()
                                .load(iconsList[0])
                                .submit()
                            try {
                                val bitmap = future.get()
                                views.setImageViewBitmap(R.id.iv_day_emoji, bitmap)
                            } catch (e: InterruptedException) {
                                Log.e(TAG, "error rv setImageViewBitmap InterruptedException Error > $e")
                                views.setImageViewResource(R.id.iv_day_emoji, R.drawable.widget_emoji_error) // 兜底手动设置默认图片
                            } catch (e: ExecutionException) {
                                Log.e(TAG, "error rv setImageViewBitmap ExecutionException Error > $e")
                                views.setImageViewResource(R.id.iv_day_emoji, R.drawable.widget_emoji_error) // 兜底手动设置默认图片
                            }
                        }
                    }
                } else {
                    // Equality works because both sides are day-truncated dates; today without an
                    // entry shows an add button linking to today's emoji page.
                    if (date == Date().truncateToDay()) {
                        views.removeAllViews(R.id.iv_day_content)
                        val singleEmojiContent = RemoteViews(context.packageName, R.layout.month_single_emoji)
                        views.addView(R.id.iv_day_content, singleEmojiContent)
                        url = "mooddiary://card/emoji?from=widget&cardType=large&themeType=normal&year=${Date().formatYear()}&month=${Date().formatMonth()}&day=${Date().formatDay()}"
                        if (theme != "") {
                            // A themed add_button image replaces the default icon; if loading
                            // fails, only the stack trace is printed.
                            if (theme!!.contains("add_button", ignoreCase = true)) {
                                val addButtonUrl = JSONObject(theme).getString("add_button")
                                // 添加按钮添加配色
                                val addFuture = Glide.with(context)
                                    .asBitmap()
                                    .load(addButtonUrl)
                                    .submit()
                                try {
                                    val addBitmap = addFuture.get()
                                    views.setImageViewBitmap(R.id.iv_day_emoji, addBitmap)
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } catch (e: ExecutionException) {
                                    e.printStackTrace()
                                }
                            } else {
                                views.setImageViewResource(R.id.iv_day_emoji, R.drawable.widget_small_addicon)
                            }
                        } else {
                            views.setImageViewResource(R.id.iv_day_emoji, R.drawable.widget_small_addicon)
                        }
                    } else {
                        views.removeAllViews(R.id.iv_day_content)
                        val singleEmojiContent = RemoteViews(context.packageName, R.layout.month_single_emoji)
                        views.addView(R.id.iv_day_content, singleEmojiContent)
                        // Past days link to that day's emoji page; future days keep the calendar
                        // link. Only cells without icons show the day number.
                        if (date < Date().truncateToDay()) {
                            url = "mooddiary://card/emoji?from=widget&cardType=large&themeType=normal&year=${date.formatYear()}&month=${date.formatMonth()}&day=${date.formatDay()}"
                        }
                        views.setTextViewText(R.id.iv_day_text, date.formatDate("d"))
                    }
                }
            }
        }
        // The fill-in intent carries only the data URI; a click template set on the collection
        // view supplies the rest.
        val intent = Intent().apply {
            data = Uri.parse(url)
        }
        views.setOnClickFillInIntent(R.id.iv_day_item, intent)
        return views
    }

    override fun onCreate() {
        Log.d(TAG, "Service onCreate")
    }

    override fun onDataSetChanged() {
        // Cleared first so a failed load leaves no stale cells from the last refresh.
        dayEntries.clear()
        val monthEmojis = loadMonthEmojis()

        Log.d(TAG, "开始触发onDataSetChanged")
        // 生成月份列表
        val monthList = Date().getMonthGrid()
        Log.d(TAG, "monthList is $monthList")
        Log.d(TAG, "dateEmojiMap is $monthEmojis")

        for (date in monthList) {
            if (date != null) {
                // Lookup uses millisecond day times, matching the keys built in loadMonthEmojis; a
                // day with no rows gets an empty list.
                val list = monthEmojis?.get(date.time) ?: ArrayList(0)
                dayEntries.add(DayIcons(Date(date.time), list))
            } else {
                dayEntries.add(null)
            }
        }
    }

    override fun onDestroy() {
        // Releases the entries when the host tears down the factory.
        dayEntries.clear()
    }

    override fun getLoadingView(): RemoteViews {
        // Shown by the host while getViewAt is still building a cell, which can take a while
        // because images load synchronously.
        return RemoteViews(context.packageName, R.layout.widget_month_grid_empty)
    }

    override fun getViewTypeCount(): Int = 1
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Ids are plain positions, so they are not stable across refreshes.
     */
    override fun hasStableIds(): Boolean = false
}
