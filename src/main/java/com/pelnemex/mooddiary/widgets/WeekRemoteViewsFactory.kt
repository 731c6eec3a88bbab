/*
 * Supplies the seven day cells of the week widget's collection through the RemoteViewsFactory
 * callbacks. onDataSetChanged reads this week's moods through MoodDatabase and fills days with one
 * DayIcons per week date. getViewAt then builds each cell from days, from the theme JSON kept in
 * shared preferences, and from images that Glide loads synchronously. Each cell gets a fill-in
 * intent whose deep-link URI leads either to the calendar or to emoji entry. The choice depends on
 * whether the day has moods and how its date compares with today.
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
import com.pelnemex.mooddiary.formatDay
import com.pelnemex.mooddiary.formatMonth
import com.pelnemex.mooddiary.formatYear
import com.pelnemex.mooddiary.getWeekDates
import com.pelnemex.mooddiary.toUnixSeconds
import com.pelnemex.mooddiary.R
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.ExecutionException

class WeekRemoteViewsFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    companion object {
        private const val TAG = "WeekWidgetProvider"
    }

    /**
     * Filled only by onDataSetChanged and indexed by cell position. A null entry stands for a null
     * week date, and an empty icon list stands for a day with no mood rows.
     */
    private val days: MutableList<DayIcons?> = ArrayList()
    /**
     * Indexed by position, so position 0 is labelled 周一 and position 6 is labelled 周日; getCount's
     * fixed 7 keeps positions inside this list.
     */
    private val weekdayNames = listOf("周一","周二","周三","周四","周五","周六","周日")

    /**
     * open() sits inside the try so that close() in finally runs even if opening throws, which
     * keeps MoodDatabase's open count balanced. Any failure here becomes null, the same as inside
     * query().
     */
    private fun queryWeekMoods(): Map<Long, ArrayList<String>>? {
        val widgetDb = MoodDatabase.getInstance(context)
        val data: List<DayIcons>? = try {
            widgetDb.open()
            val weekDays = Date().getWeekDates()
            // The bounds are week dates cut to whole seconds, because date_time is compared in
            // seconds; for example, 1700000000123 ms becomes "1700000000". Rows whose type is 3,
            // or NULL under SQL comparison, are left out.
            val start = (weekDays.first().time / 1000).toString()
            // The upper bound is the last date's own instant, so a row stamped later than that
            // instant falls outside the range.
            val end = (weekDays.last().time / 1000).toString()
            Log.d(WeekWidgetProvider.TAG, "获取本周时间戳：start:" + start +" == end: " + end)
            val rows = widgetDb.query(
                "select * from mood_table where date_time >= ? and date_time <= ?  and type <> ?",
                arrayOf(start, end, "3")
            )
            Log.d(WeekWidgetProvider.TAG, "获取到的本周db数据 " + rows)
            rows
        } catch (e: Exception) {
            Log.d(WeekWidgetProvider.TAG, "数据库操作失败：$e")
            null
        } finally {
            widgetDb.close()
        }
        Log.d(MonthWidgetProvider.TAG, "【最终db数据】 " + data)
        // Keys are the dates in milliseconds. onDataSetChanged looks them up by the exact week
        // date time, so a mood shows only when its date matches exactly. For duplicate dates,
        // toMap keeps the last row. This is null when the database is absent or the query fails.
        return data?.map { Pair(it.date.time, it.icons) }?.toMap()
    }

    /**
     * The host shows this layout in place of a cell until getViewAt returns for it.
     */
    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.getPackageName(), R.layout.widget_week_grid_empty)
    }

    /**
     * Called per position after onDataSetChanged. It blocks on every Glide future, so a slow image
     * delays its cell. The defaults set first (blank label, placeholder image, calendar link) are
     * all that a null entry gets.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val rv = RemoteViews(context.getPackageName(), R.layout.widget_week_day_item)
        // The theme is a JSON string, or "" when the key is absent. Each themed step first
        // searches the raw string for a key name, ignoring case, and parses it only on a match.
        val sharedPreferences = App.instance.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE)
        val theme = sharedPreferences.getString("flutter.WIDGET_THEME","")
        val weekDays = Date().getWeekDates()
        val year = weekDays.get(position).formatYear()
        val month = weekDays.get(position).formatMonth()
        val day = weekDays.get(position).formatDay()
        var intentString = "mooddiary://card/calendar?from=widget&cardType=middle&themeType=normal&year=$year&month=$month&day=$day"
        rv.setTextViewText(R.id.weekDay, "")
        rv.setImageViewResource(R.id.week_day_img, R.drawable.placeholder)

        val entry = days.getOrNull(position)
        // A JSONException from parsing, or an IllegalArgumentException from Color.parseColor,
        // propagates out of getViewAt from this block.
        if(theme != "") {
            if (theme!!.contains("color1", true)) {
                val themeObject: JSONObject = JSONObject(theme)
                rv.setTextColor(R.id.weekDay,Color.parseColor(themeObject.getString("color1")))
            }
        }
        entry?.let { dayIcons ->
            val dayEmoji = dayIcons.icons
            val dateTimeStamp = dayIcons.date.time
            // "Now" is today's day start in seconds, turned back into milliseconds, so it can be
            // compared with the cell's day start.
            val nowTimeStamp = Date().toUnixSeconds()*1000
            // The weekday label is set only for cells that have an entry.
            rv.setTextViewText(R.id.weekDay,weekdayNames[position])
            // Two or more icons use the bottle layout, exactly one uses the single-emoji layout,
            // and none leads to an empty-day state chosen by date.
            if (dayEmoji.size > 0) {
                if (dayEmoji.size > 1) {
                    // At most five icons are drawn, so seven icons show only the first five, on
                    // ids emoji0 to emoji4.
                    val emojisLimit = if (dayEmoji.size > 5) {
                        dayEmoji.subList(0, 5)
                    } else {
                        dayEmoji
                    }

                    // Clears whatever the container holds in the inflated item layout before the
                    // nested layout is added.
                    rv.removeAllViews(R.id.week_day_emoji)
                    val bottleLayout = RemoteViews(context.packageName,R.layout.week_bottle_emoji)

                    rv.addView(R.id.week_day_emoji, bottleLayout)

                    for (index in emojisLimit.indices) {
                        //获取 view 对应的id
                        val viewId = context.resources.getIdentifier("emoji"+index, "id", context.packageName)
                        val request = Glide.with(context).asBitmap().load(emojisLimit.get(index))
                        val future = request.submit()
                        try {
                            // get() waits on this thread until Glide has decoded the bitmap. Only
                            // interruption and load failure are handled, and each one sets an
                            // error image.
                            val bitmap = future.get()
                            bottleLayout.setImageViewBitmap(viewId,bitmap)
                        } catch (e: InterruptedException) {
                            rv.setImageViewResource(viewId, R.drawable.widget_emoji_error)
                        } catch(e: ExecutionException){
                            rv.setImageViewResource(viewId, R.drawable.widget_emoji_error)
                        }
                    }

                    // Needs both the bottle and bottle_bg keys. Any failure is logged and leaves
                    // the layout's own images. If only bottle_bg fails, bottle_out has already
                    // been replaced.
                    if(theme != "") {
                        if (theme!!.contains("bottle", true)) {
                            val themeObject: JSONObject = JSONObject(theme)
                            try {
                                val bottle = themeObject.getString("bottle")
                                val bottleBg = themeObject.getString("bottle_bg")
                                val requestOut = Glide.with(context).asBitmap().load(bottle)
                                val futureOut = requestOut.submit()
                                val bitmapOut = futureOut.get()
                                bottleLayout.setImageViewBitmap(R.id.bottle_out, bitmapOut)
                                val requestIn = Glide.with(context).asBitmap().load(bottleBg)
                                val futureIn = requestIn.submit()
                                val bitmapIn = futureIn.get()
                                bottleLayout.setImageViewBitmap(R.id.bottle_in, bitmapIn)
                            }catch (e: Exception){
                                Log.e(WeekWidgetProvider.TAG,"加载配置图片失败")
                            }
                        }
                    }
                } else {
                    rv.removeAllViews(R.id.week_day_emoji)
                    rv.addView(R.id.week_day_emoji,RemoteViews(context.getPackageName(),R.layout.week_single_emoji))
                    val request = Glide.with(context).asBitmap().load(dayEmoji.get(0))
                    val future = request.submit()
                    try {
                        val bitmap = future.get()
                        rv.setImageViewBitmap(R.id.week_day_img, bitmap)
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "error rv setImageViewBitmap InterruptedException Error > " + e)
                        rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_emoji_error)
                    } catch(e: ExecutionException){
                        Log.e(TAG, "error rv setImageViewBitmap ExecutionException Error > " + e)
                        rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_emoji_error)
                    }
                }
            } else {
                rv.removeAllViews(R.id.week_day_emoji)
                rv.addView(R.id.week_day_emoji,RemoteViews(context.getPackageName(),R.layout.week_single_emoji))
                // A past day with no moods links to emoji entry and shows the empty_button image
                // or the default add icon. For example, a cell 86,400,000 ms below nowTimeStamp
                // lands here. If the themed load fails, the placeholder stays.
                if(dateTimeStamp < nowTimeStamp){
                    intentString = "mooddiary://card/emoji?from=widget&cardType=middle&themeType=normal&year=$year&month=$month&day=$day"
                    if(theme != "") {
                        if (theme!!.contains("empty_button", true)) {
                            val themeObject: JSONObject = JSONObject(theme)
                            val path = themeObject.getString("empty_button")
                            val request = Glide.with(context).asBitmap().load(path)
                            val future = request.submit()
                            try {
                                val bitmap = future.get()
                                rv.setImageViewBitmap(R.id.week_day_img, bitmap)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            } catch (e: ExecutionException) {
                                e.printStackTrace()
                            }
                        } else {
                            rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_medium_addicon0)
                        }
                    }else{
                        rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_medium_addicon0)
                    }
                }else if(dateTimeStamp == nowTimeStamp){
                    intentString = "mooddiary://card/emoji?from=widget&cardType=middle&themeType=normal&year=$year&month=$month&day=$day"
                    if(theme != "") {
                        if (theme!!.contains("add_button", true)) {
                            val themeObject: JSONObject = JSONObject(theme)
                            val path = themeObject.getString("add_button")
                            val request = Glide.with(context).asBitmap().load(path)
                            val future = request.submit()
                            try {
                                val bitmap = future.get()
                                rv.setImageViewBitmap(R.id.week_day_img, bitmap)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            } catch (e: ExecutionException) {
                                e.printStackTrace()
                            }
                        } else {
                            rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_small_addicon)
                        }
                    }else{
                        rv.setImageViewResource(R.id.week_day_img, R.drawable.widget_small_addicon)
                    }

                 }else{
                    // Later days keep the calendar link and show future_button or a ring shape, so
                    // tapping them does not open emoji entry.
                    if(theme != "") {
                        if (theme!!.contains("future_button", true)) {
                            val themeObject: JSONObject = JSONObject(theme)
                            val path = themeObject.getString("future_button")
                            val request = Glide.with(context).asBitmap().load(path)
                            val future = request.submit()
                            try {
                                val bitmap = future.get()
                                rv.setImageViewBitmap(R.id.week_day_img, bitmap)
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            } catch (e: ExecutionException) {
                                e.printStackTrace()
                            }
                        } else {
                            rv.setImageViewResource(R.id.week_day_img, R.drawable.shape_widget_ring)
                        }
                    }else{
                        rv.setImageViewResource(R.id.week_day_img, R.drawable.shape_widget_ring)
                    }
                }
            }
        }
        // Android merges this fill-in intent into the collection's pending intent template, so the
        // URI chosen above becomes the data of the intent sent when the cell is tapped.
        val fillInIntent = Intent()
        fillInIntent.setData(Uri.parse(intentString))
        rv.setOnClickFillInIntent(R.id.week_day_item, fillInIntent)
        return rv
    }

    override fun onCreate() {
        Log.d(TAG, "Service onCreate")
    }

    override fun onDataSetChanged() {
        // Cleared first, so each refresh replaces the entries rather than appending a second week
        // after them.
        days.clear()
        val moods = queryWeekMoods()
        val weekDays = Date().getWeekDates()
        for (index in weekDays.indices) {
            weekDays.get(index)?.let {
                var items = ArrayList<String>(0)
                // The lookup needs the week date's milliseconds to equal a row's key exactly;
                // otherwise the day gets an empty list.
                if (moods != null && moods.get(it.time) != null) {
                    items = moods.get(it.time)!!
                }
                // A new Date copies the instant, so days does not share the Date object held by
                // the week list.
                days.add(DayIcons(Date(it.time), items))
            } ?: days.add(null)
        }
    }

    override fun onDestroy() {
        days.clear()
    }

    /**
     * The count is fixed at seven, whatever the number of dates getWeekDates returns.
     */
    override fun getCount(): Int {
        return 7
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * The position doubles as the id; because hasStableIds is false, the host does not rely on ids
     * to keep views across refreshes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

}
