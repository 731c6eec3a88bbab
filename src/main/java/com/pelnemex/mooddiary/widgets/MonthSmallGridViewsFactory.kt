/*
 * Supplies the cells of a month-grid app widget collection through
 * RemoteViewsService.RemoteViewsFactory. onDataSetChanged reads the current month's mood rows from
 * MoodDatabase and maps each row's millisecond date to its icon strings. It then fills dayCells
 * with one DayIcons per real day and null for each empty grid slot. getCount and getViewAt read
 * dayCells by position, so they only show data after onDataSetChanged has run. getViewAt styles
 * each cell from a theme JSON string kept in the Flutter shared preferences, loads icons and theme
 * images synchronously with Glide, and attaches a click fill-in intent.
 */
package com.pelnemex.mooddiary.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.util.TypedValue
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
import com.pelnemex.mooddiary.isMiuiV13OrLater
import com.pelnemex.mooddiary.truncateToDay
import com.pelnemex.mooddiary.R
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.ExecutionException

@SuppressLint("LongLogTag")
class MonthSmallGridViewsFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * One entry per grid slot, in grid order. Null marks a slot with no day, and getViewAt leaves
     * such slots blank.
     */
    private val dayCells = mutableListOf<DayIcons?>()

    // 获取本月emoji数据的方法
    private fun loadMonthEmojiMap(): Map<Long, ArrayList<String>>? {
        // The database is opened inside the try and closed in finally, so it is closed even when
        // open or query throws.
        val databaseService = MoodDatabase.getInstance(context)
        var moodDatas: Iterable<DayIcons>? = null
        try {
            databaseService.open()
            // 查询语句
            val sql =
                "select * from mood_table where date_time >= ? and date_time <= ? and type <> ?"

            // 本月开始的时间戳（秒）
            val startTimestamp = (Date().getMonthStart().time / 1000).toString()
            // 本月结束的时间戳（秒）
            val endTimestamp = (Date().getMonthEnd().time / 1000).toString()
            // Both bounds are whole seconds, from milliseconds divided by 1000 with the remainder
            // dropped, and are bound as strings. The map built below is keyed by DayIcons.date in
            // milliseconds instead.
            Log.d(
                MonthSmallWidgetProvider.TAG,
                "获取本月时间戳：start:$startTimestamp == end: $endTimestamp"
            )
            // 开始查询
            moodDatas = databaseService.query(
                sql,
                arrayOf(
                    startTimestamp,
                    endTimestamp,
                    "3"
                ),
            )
            Log.d(MonthSmallWidgetProvider.TAG, "【本月db有效数据】 $moodDatas")
        } catch (error: Exception) {
            Log.d(MonthSmallWidgetProvider.TAG, "数据库操作失败：$error")
            // Any failure leaves moodDatas null, so the method returns null rather than an empty
            // map, and the caller must handle both.
            moodDatas = null
        } finally {
            databaseService.close()
        }
        // associate keeps the last row when two rows share the same millisecond date, so icons
        // from earlier rows at that instant are dropped.
        Log.d(MonthSmallWidgetProvider.TAG, "【最终db数据】 $moodDatas")
        // 构建日期->emoji数据映射
        val dateEmojiMap = moodDatas?.associate { moodData ->
            moodData.date.time to moodData.icons
        }
        return dateEmojiMap
    }

    override fun getLoadingView(): RemoteViews {
        // Shown by the host while a getViewAt call is still pending. The layout is picked by
        // isMiuiV13OrLater().
        return if (isMiuiV13OrLater()) {
            RemoteViews(
                context.packageName,
                R.layout.widget_month_small_grid_empty_miui
            )
        } else {
            RemoteViews(
                context.packageName,
                R.layout.widget_month_small_grid_empty
            )
        }
    }

    override fun onCreate() {
        Log.d("MonthSmallWidgetProvider", "Service onCreate")
    }

    override fun onDataSetChanged() {
        // Clearing first keeps a rebuild from appending to the previous cells, which would leave
        // getCount too large.
        dayCells.clear()

        val dateEmojiMap = loadMonthEmojiMap()

        Log.d("MonthSmallWidgetProvider", "开始触发onDataSetChanged")
        // The grid holds nulls for padding slots. They are kept as null cells so that position % 7
        // in getViewAt still matches a grid column.
        val monthList = Date().getMonthGrid()
        Log.d("MonthSmallWidgetProvider", "monthList is $monthList")
        Log.d("MonthSmallWidgetProvider", "dateEmojiMap is $dateEmojiMap")

        for (day in monthList) {
            if (day != null) {
                // The lookup needs an exact millisecond match between the stored date and the
                // cell's date. A failed query (null map) and a day with no entry both give an
                // empty icon list.
                val emoji = dateEmojiMap?.getOrElse(day.time) { arrayListOf() } ?: arrayListOf()
                // A new Date with the same millisecond value. getViewAt later compares it with
                // Date().truncateToDay() through equals, which compares milliseconds.
                val dayEmojiData = DayIcons(
                    date = Date(day.time),
                    icons = emoji
                )
                dayCells.add(dayEmojiData)
            } else {
                dayCells.add(null)
            }
        }
    }

    /**
     * Emptying the list makes getCount return 0 after teardown.
     */
    override fun onDestroy() {
        dayCells.clear()
    }

    /**
     * This is 0 until onDataSetChanged has filled dayCells.
     */
    override fun getCount() = dayCells.size

    override fun getViewAt(position: Int): RemoteViews {
        val itemView = RemoteViews(
            context.packageName,
            R.layout.widget_month_small_day_item
        )

        // The theme is reread for every cell. An absent key gives "", which every later check
        // treats as "no theme".
        val sharedPreferencesFlutter =
            App.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val widgetTheme = sharedPreferencesFlutter.getString("flutter.WIDGET_THEME", "")

        // Every cell gets this same URI, built from the current date rather than from the cell's
        // own date.
        val url = "mooddiary://card/calendar?from=widget&cardType=monthsmall&themeType=normal&year=${
            Date().formatYear()
        }&month=${
            Date().formatMonth()
        }&day=${
            Date().formatDay()
        }"

        // 假设 position 是当前的日期位置
        itemView.setTextViewText(
            R.id.iv_day_text,
            ""
        )
        // These defaults, an empty label and the placeholder image, are all a padding cell shows,
        // because a null cell skips every branch below.
        itemView.setImageViewResource(
            R.id.iv_day_emoji,
            R.drawable.placeholder
        )

        // getOrNull also gives null for a position past the end, so such a position renders like a
        // padding cell.
        val dayEmojiData = dayCells.getOrNull(position)

        // 设置默认颜色
        if (position % 7 == 0 || (position + 1) % 7 == 0) {
            // 如果是周日或周六
            itemView.setInt(
                R.id.iv_day_text,
                "setTextColor",
                Color.parseColor("#DD4958")
            )
            // The first and last column count as weekend. For example, position 7 passes because 7
            // % 7 == 0, and position 13 passes because (13 + 1) % 7 == 0. color2 replaces the
            // fixed color only when the raw theme string contains "color2" anywhere, since this
            // test is a plain substring check.
            if (widgetTheme != "") {
                if (widgetTheme!!.contains("color2", ignoreCase = true)) {
                    itemView.setTextColor(
                        R.id.iv_day_text,
                        Color.parseColor(JSONObject(widgetTheme).getString("color2"))
                    )
                }
            }
        } else {
            // 普通日期
            if (widgetTheme != "") {
                // Weekday text has no fixed color and keeps the layout's color unless the theme
                // gives color1.
                if (widgetTheme!!.contains("color1", ignoreCase = true)) {
                    itemView.setTextColor(
                        R.id.iv_day_text,
                        Color.parseColor(JSONObject(widgetTheme).getString("color1"))
                    )
                }
            }
        }

        // A day cell takes one of four paths. Several icons go into a bottle layout and one icon
        // into a single layout. With no icons, today shows an add button and any other day shows
        // its number.
        if (dayEmojiData != null) {
            val date = dayEmojiData.date
            val iconsInDay = dayEmojiData.icons

            // Only days without icons set the day number. Days with icons keep the empty label set
            // above.
            if (iconsInDay.size > 0) {
                if (iconsInDay.size > 1) {
                    var emojiArray: List<String> = iconsInDay
                    // At most five icons are shown. For example, eight icons keep indices 0 to 4.
                    if (iconsInDay.size > 5) {
                        emojiArray = emojiArray.subList(0, 5)
                    }

                    // 1.先删除所有子视图
                    itemView.removeAllViews(R.id.iv_day_content)

                    // 2.创建多emoji布局
                    val emojiLayout = RemoteViews(
                        context.packageName,
                        R.layout.month_small_bottle_emoji
                    )
                    // The bottle layout is nested into iv_day_content after removeAllViews cleared
                    // it, so repeated binds do not stack layouts.
                    itemView.addView(
                        R.id.iv_day_content,
                        emojiLayout
                    )

                    // 3.给emoji图片子视图赋值图片（限制最多5个，超过5个也显示5个）
                    var index = 0
                    // Each icon's target view is found by name: the icon at index i goes to the
                    // view with id name "emoji" + i. getIdentifier returns 0 when the name is not
                    // found.
                    emojiArray.forEach { emoji ->
                        val emojiId = context.resources.getIdentifier(
                            "emoji$index",
                            "id",
                            context.packageName
                        )
                        val request = Glide.with(context)
                            .asBitmap()
                            .load(emoji)
                        // submit().get() blocks this thread until Glide has decoded the bitmap or
                        // failed.
                        val future = request.submit()
                        try {
                            val resource = future.get()
                            emojiLayout.setImageViewBitmap(
                                emojiId,
                                resource
                            )
                        } catch (error: InterruptedException) {
                            // An interrupted or failed load sets the error drawable through
                            // itemView under the same id instead of through emojiLayout.
                            itemView.setImageViewResource(
                                emojiId,
                                R.drawable.widget_emoji_error
                            )
                        } catch (err: ExecutionException) {
                            itemView.setImageViewResource(
                                emojiId,
                                R.drawable.widget_emoji_error
                            )
                        }
                        index++
                    }

                    // 给背景瓶子设置图片
                    if (widgetTheme != "") {
                        // Both "bottle" and "bottle_bg" are read before either image loads, so a
                        // missing "bottle_bg" throws before either bottle image is set.
                        if (widgetTheme!!.contains("bottle", ignoreCase = true)) {
                            try {
                                // 获取到图片路径
                                val bottle =
                                    JSONObject(widgetTheme).getString("bottle")
                                val bottleBackground =
                                    JSONObject(widgetTheme).getString("bottle_bg")

                                // 外部瓶子
                                val bottleGlide =
                                    Glide.with(context)
                                        .asBitmap()
                                        .load(bottle)
                                val bottleFuture = bottleGlide.submit()
                                val bottleResource = bottleFuture.get()
                                emojiLayout.setImageViewBitmap(
                                    R.id.bottle_out,
                                    bottleResource
                                )
                                // 获取底图
                                val bgGlide =
                                    Glide.with(context)
                                        .asBitmap()
                                        .load(bottleBackground)
                                val bgFuture = bgGlide.submit()
                                val bgResource = bgFuture.get()
                                emojiLayout.setImageViewBitmap(
                                    R.id.bottle_in,
                                    bgResource
                                )
                            } catch (error: Exception) {
                                // Any failure here, whether in parsing, a missing key or a load,
                                // is only logged. A failure after the outer bottle was set leaves
                                // the inner image unset.
                                Log.e(
                                    "MonthSmallWidgetProvider",
                                    "加载配置图片失败"
                                )
                            }
                        }
                    }
                } else {
                    // For a single icon, the old content is swapped for the single-emoji layout.
                    // The bitmap then goes to iv_day_emoji on the item view itself.
                    itemView.removeAllViews(R.id.iv_day_content)

                    val layout = RemoteViews(
                        context.packageName,
                        R.layout.month_small_single_emoji
                    )
                    itemView.addView(
                        R.id.iv_day_content,
                        layout
                    )

                    // 只有一个emoji
                    val request = Glide.with(context)
                        .asBitmap()
                        .load(iconsInDay[0])
                    val future = request.submit()
                    try {
                        val resource = future.get()
                        itemView.setImageViewBitmap(
                            R.id.iv_day_emoji,
                            resource
                        )
                    } catch (error: InterruptedException) {
                        Log.e(
                            "MonthSmallWidgetProvider",
                            "error rv setImageViewBitmap InterruptedException Error > $error"
                        )
                        // On failure the error drawable replaces the placeholder set earlier.
                        itemView.setImageViewResource(
                            R.id.iv_day_emoji,
                            R.drawable.widget_emoji_error
                        )
                    } catch (error: ExecutionException) {
                        Log.e(
                            "MonthSmallWidgetProvider",
                            "error rv setImageViewBitmap ExecutionException Error > $error"
                        )
                        itemView.setImageViewResource(
                            R.id.iv_day_emoji,
                            R.drawable.widget_emoji_error
                        )
                    }
                }
            } else {
                // 判断是否是今天
                val today = Date().truncateToDay()
                // Only a day with no icons reaches this test, so a today that already has entries
                // shows its icons instead of the add button.
                if (date == today) {
                    itemView.removeAllViews(R.id.iv_day_content)
                    val layout = RemoteViews(
                        context.packageName,
                        R.layout.month_small_single_emoji
                    )
                    itemView.addView(
                        R.id.iv_day_content,
                        layout
                    )

                    // 如果是今天
                    if (widgetTheme != "") {
                        // With a theme, the add button image comes from the theme's add_button
                        // entry. Otherwise the built-in add icon is used.
                        if (widgetTheme!!.contains("add_button", ignoreCase = true)) {
                            // 获取到图片路径
                            val addButton =
                                JSONObject(widgetTheme).getString("add_button")
                            // 添加按钮
                            val addBtnGlide =
                                Glide.with(context)
                                    .asBitmap()
                                    .load(addButton)
                            val addBtnFuture = addBtnGlide.submit()
                            try {
                                val bottleResource = addBtnFuture.get()
                                itemView.setImageViewBitmap(
                                    R.id.iv_day_emoji,
                                    bottleResource
                                )
                            } catch (error: InterruptedException) {
                                // Load failures here are only printed, so the placeholder set
                                // earlier stays in iv_day_emoji.
                                error.printStackTrace()
                            } catch (err: ExecutionException) {
                                err.printStackTrace()
                            }
                        } else {
                            itemView.setImageViewResource(
                                R.id.iv_day_emoji,
                                R.drawable.widget_small_addicon
                            )
                        }
                    } else {
                        // 没选择的话使用默认的
                        itemView.setImageViewResource(
                            R.id.iv_day_emoji,
                            R.drawable.widget_small_addicon
                        )
                    }
                } else {
                    // A past or future day with no icons shows its day of month from
                    // date.formatDate("d") and no icon.
                    itemView.removeAllViews(R.id.iv_day_content)

                    val layout = RemoteViews(
                        context.packageName,
                        R.layout.month_small_single_emoji
                    )
                    itemView.addView(
                        R.id.iv_day_content,
                        layout
                    )
                    // 如果不是今天
                    itemView.setTextViewText(
                        R.id.iv_day_text,
                        date.formatDate("d")
                    )

                    // On layouts where isMiuiV13OrLater() is true, the day number is set to 10
                    // dip.
                    if (isMiuiV13OrLater()) {
                        itemView.setTextViewTextSize(
                            R.id.iv_day_text,
                            TypedValue.COMPLEX_UNIT_DIP,
                            10f
                        )
                    }
                }
            }
        }

        // Only data is set here. The host merges this intent into the collection's click template,
        // so the template must target a handler for the URI.
        val intent = Intent()
        intent.data = Uri.parse(url)
        itemView.setOnClickFillInIntent(R.id.iv_day_item, intent)

        return itemView
    }

    /**
     * Every cell is inflated from widget_month_small_day_item, so one view type is enough.
     */
    override fun getViewTypeCount() = 1
    /**
     * IDs are just positions. With hasStableIds false, the host does not reuse views by ID.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun hasStableIds() = false
}
