/*
 * Draws the small home-screen day card. On each update it reads the first matching mood row for
 * the current day from MoodDatabase, then builds one RemoteViews per widget id with the weekday
 * text, themed images and two deep-link click targets. The theme is a JSON string kept in shared
 * preferences: an empty value selects bundled drawables, and otherwise its keys supply image URLs
 * and a text color. Images load asynchronously through Glide AppWidgetTargets, which push the same
 * RemoteViews again as each bitmap arrives, after updateWidget has already pushed it once with
 * placeholders. onReceive adds a clock change and a vendor update action as extra refresh
 * triggers.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.target.Target
import com.qihoo.sdk.report.QHStatAgent
import com.pelnemex.mooddiary.App
import com.pelnemex.mooddiary.formatDay
import com.pelnemex.mooddiary.formatMonth
import com.pelnemex.mooddiary.formatYear
import com.pelnemex.mooddiary.isMiuiV13OrLater
import com.pelnemex.mooddiary.toUnixSeconds
import com.pelnemex.mooddiary.weekdayName
import com.pelnemex.mooddiary.R
import org.json.JSONObject
import java.util.Date

class DayWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * TAG is read by the nested EmojiIconListener too, so all log lines share one tag.
         */
        private val TAG = this::class.java.simpleName
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {


        // 埋点
        try {
            // The analytics call sits in a try with an empty catch, so an exception from reporting
            // does not stop the widget refresh.
            QHStatAgent.onEvent(context.applicationContext, "startup", mapOf(
                "action" to "cardSmall_show"
            ))
        } catch (e: Exception) {

        }
        // 从数据库中获取数据
        val helper = MoodDatabase.getInstance(context)
        // This stays null if the query throws, and then every widget is drawn in the no-icon,
        // add-button state.
        var dayData: List<DayIcons>? = null
        try {
            helper.open()
            // The lookup key comes from the current time via toUnixSeconds and is bound as a
            // string argument.
            val dayStart = Date(System.currentTimeMillis()).toUnixSeconds().toString()
            Log.d(TAG, "获取的当天0点时间戳为：$dayStart")
            // Rows whose type equals 3 are excluded. Only the first returned row is used below, so
            // any further matches are ignored.
            dayData =
                helper.query(
                    "select * from mood_table where date_time = ? and type <> ?",
                    arrayOf(
                        dayStart,
                        "3"
                    )
                )
            Log.d(TAG, "获取到的今天db数据 ${dayData}")
        } catch (e: Exception) {
            Log.d(TAG, "数据库操作失败：${e}")
            dayData = null
        } finally {
            // Closing in finally releases the database whether or not the query succeeded.
            helper.close()
        }

        // All widget ids share the same dayData, so one query serves every placed instance.
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "onUpdate : $appWidgetId")
            updateWidget(context, appWidgetManager, appWidgetId, dayData?.getOrNull(0))
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive still dispatches the standard widget broadcasts, such as
        // APPWIDGET_UPDATE to onUpdate. The when block below only adds extra triggers.
        super.onReceive(context, intent)

        val widget = ComponentName(context, DayWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // These are the ids of every placed instance of this provider. The array is empty when
        // none is on the home screen, and then no update runs.
        val widgetIds = appWidgetManager.getAppWidgetIds(widget)
        when (intent.action) {
            // A system clock change or this vendor broadcast re-runs onUpdate for all instances,
            // so the shown date and the day's row are read again.
            Intent.ACTION_TIME_CHANGED, "miui.appwidget.action.APPWIDGET_UPDATE" -> {
                Log.d(TAG, "receive ${intent.action} and update widget!")
                if (widgetIds.isNotEmpty()) {
                    onUpdate(context, appWidgetManager, widgetIds)
                }
            }
            else -> {
                Log.d(TAG, "receive ${intent.action} and do nothing!")
            }
        }
    }

    /**
     * This Glide listener is attached only in the single-icon case. Both callbacks return false,
     * so Glide still hands the result or failure on to the target.
     */
    class EmojiIconListener(private val remoteViews: RemoteViews)
        : RequestListener<Bitmap>{
        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            Log.d(TAG, "OnResourceReady")
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
            Log.e(TAG, "onLoadFailed")
            // On failure it sets dayIcon to the error drawable on the same RemoteViews instance
            // that the targets push.
            remoteViews.setImageViewResource(R.id.dayIcon,
                R.drawable.widget_emoji_error
            )
            return false
        }

    }

    /**
     * Builds and pushes one widget's views. A null dayData, or one without icons, gives the
     * add-button state; one icon gives a single emoji; two or more give a bottle of up to five.
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        dayData: DayIcons?
    ) {
        // The layout is chosen by isMiuiV13OrLater; both branches must contain every view id used
        // below.
        val view = if(isMiuiV13OrLater()) {
            RemoteViews(context.packageName,
                R.layout.desktop_day_widget_miui
            )
        } else {
            RemoteViews(context.packageName,
                R.layout.desktop_day_widget
            )
        }
        // set date and weekday
        val year = Date().formatYear()
        val month = Date().formatMonth()
        val day = Date().formatDay()
        // 加载配置图片
        val spConfig = App.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.WIDGET_THEME",  "")
        Log.d(TAG, "小卡片主题为：" + spConfig)
        view.setTextViewText(R.id.weekDayText, Date().weekdayName())
        if(spConfig != "") {
            // A case-insensitive substring test on the raw JSON text decides whether color1 is
            // read. Its value goes to Color.parseColor, so "#FF8800" gives an orange weekday
            // label.
            if(spConfig!!.contains("color1", true)) {
                val weekDayTextColor =  JSONObject(spConfig).getString("color1")
                view.setTextColor(R.id.weekDayText, Color.parseColor(weekDayTextColor))
            }
        }
        Log.d(TAG, "开始更新天视图widget::: widgetId: ${appWidgetId} -> 当天日期($year-$month-$day) 当天数据： $dayData")

        // 下载、加载图片
        val dayBgTarget = AppWidgetTarget(
            context,
            R.id.dayBg, view, appWidgetId
        )
        if(spConfig == "") {
            Glide.with(context)
                .asBitmap()
                .load(R.drawable.widget_small_bg)
                .into(dayBgTarget)
        } else {
            // One try covers the background, title and logo. An exception at any step, such as a
            // missing theme_img_pure_s key, skips every image after it.
            try {

                val dayBgImg = JSONObject(spConfig).getString("theme_img_pure_s")
                Glide.with(context)
                    .asBitmap()
                    .load(dayBgImg)
                    .into(dayBgTarget)

                if(spConfig!!.contains("title_img_s", true)) {
                    val dayTitleImg = JSONObject(spConfig).getString("title_img_s")
                    val dayTitleTarget = AppWidgetTarget(
                        context,
                        R.id.dayTitle, view, appWidgetId
                    )
                    Glide.with(context)
                        .asBitmap()
                        .load(dayTitleImg)
                        .into(dayTitleTarget)
                }
                if(spConfig.contains("logo", true)) {
                    val dayLogoImg = JSONObject(spConfig).getString("logo")
                    val dayLogoTarget = AppWidgetTarget(
                        context,
                        R.id.dayLogo, view, appWidgetId
                    )
                    // An empty logo value falls back to the app icon instead of loading an empty
                    // URL.
                    if(dayLogoImg != "") {
                        Glide.with(context)
                            .asBitmap()
                            .load(dayLogoImg)
                            .into(dayLogoTarget)
                    } else {
                        Glide.with(context)
                            .asBitmap()
                            .load(R.drawable.appicon)
                            .into(dayLogoTarget)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载配置图片失败")
            }
        }

        // 设置Bg点击事件
        val dayBgPendingIntent = createPendingIntent(context,"mooddiary://card/calendar?from=widget&cardType=small&themeType=normal&year=$year&month=$month&day=$day")
        view.setOnClickPendingIntent(R.id.dayBg, dayBgPendingIntent)


        // 加载Icon
        var icons: List<String>? = dayData?.icons
        // 1.初始化图片View
        var renderViewId = R.layout.day_single_emoji
        // The icon tap opens the emoji deep link by default and switches to the calendar link once
        // at least one icon exists.
        var emojiBtnDeeplink = "mooddiary://card/emoji?from=widget&cardType=small&themeType=normal&year=$year&month=$month&day=$day"
        val dayIconTarget = AppWidgetTarget(
            context,
            R.id.dayIcon, view, appWidgetId
        )

        // 加载图片
        if(icons != null && icons.size > 0) {
            emojiBtnDeeplink = "mooddiary://card/calendar?from=widget&cardType=small&themeType=normal&year=$year&month=$month&day=$day"
            // More than one icon uses the bottle layout. The list is cut to its first five, so
            // seven icons show in emoji0 to emoji4.
            if(icons.size > 1) {
                if(icons.size > 5) {
                    icons = icons.subList(0, 5)
                }
                renderViewId = R.layout.day_bottle_emoji
                // The container is emptied before the chosen layout is added, so it holds only
                // that one child.
                view.removeAllViews(R.id.day_emoji_content)
                val renderView = RemoteViews(context.packageName, renderViewId)
                view.addView(R.id.day_emoji_content, renderView)

                // 加载配置图片
                if(spConfig != "" && spConfig!!.contains("bottle", true)) {
                    try {
                        val bottleImg = JSONObject(spConfig).getString("bottle")
                        val bottleBgImg = JSONObject(spConfig).getString("bottle_bg")
                        val bottleBgTarget = AppWidgetTarget(
                            context,
                            R.id.bottle_in, view, appWidgetId
                        )
                        // bottle_bg loads into bottle_in, and bottle loads into bottle_out.
                        Glide.with(context)
                            .asBitmap()
                            .load(bottleBgImg)
                            .into(bottleBgTarget)

                        val bottleTarget = AppWidgetTarget(
                            context,
                            R.id.bottle_out, view, appWidgetId
                        )
                        Glide.with(context)
                            .asBitmap()
                            .load(bottleImg)
                            .into(bottleTarget)
                    } catch (e: Exception) {
                        Log.e(TAG, "加载配置图片失败")
                    }
                }

                for (index in icons.indices) {
                    // 布局为方位布局
                    val iconId = context.resources.getIdentifier("emoji${index}", "id", context.packageName)
                    val iconUrl = icons[index]
                    val dayIconTarget = AppWidgetTarget(
                        context,
                        iconId, view, appWidgetId
                    )

                    // error默认图标
                    view.setImageViewResource(iconId, R.drawable.widget_emoji_error)
                    Glide.with(context)
                        .asBitmap()
                        .load(iconUrl)
                        .into(dayIconTarget)

                }
            } else {
                // With exactly one icon, the single-emoji layout is used and icons[0] is loaded
                // into dayIcon.
                renderViewId = R.layout.day_single_emoji
                view.removeAllViews(R.id.day_emoji_content)
                val renderView = RemoteViews(context.packageName, renderViewId)
                view.addView(R.id.day_emoji_content, renderView)

                // error默认图标
                view.setImageViewResource(R.id.dayIcon, R.drawable.widget_emoji_error)
                val iconUrl = icons[0]
                Glide.with(context)
                    .asBitmap()
                    .load(iconUrl)
                    .listener(DayWidgetProvider.EmojiIconListener(view))
                    .into(dayIconTarget)
            }
        } else {
            // With no icons, or no row at all, the single-emoji layout shows an add button and the
            // tap opens the emoji link.
            renderViewId = R.layout.day_single_emoji
            emojiBtnDeeplink = "mooddiary://card/emoji?from=widget&cardType=small&themeType=normal&year=$year&month=$month&day=$day"
            view.removeAllViews(R.id.day_emoji_content)
            val renderView = RemoteViews(context.packageName, renderViewId)
            view.addView(R.id.day_emoji_content, renderView)

            // 加载配置图片
            if(spConfig != "" && spConfig!!.contains("add_button", true)) {
                try {
                    val addIcon = JSONObject(spConfig).getString("add_button")
                    Glide.with(context)
                        .asBitmap()
                        .load(addIcon)
                        .into(dayIconTarget)
                } catch (e: Exception) {
                    Log.e(TAG, "加载配置图片失败")
                }
            } else {
                Glide.with(context)
                    .asBitmap()
                    .load(R.drawable.widget_small_addicon)
                    .into(dayIconTarget)
            }
        }
        // 点击Icon，并且跳转
        Log.d(TAG, "跳转deeplink地址为：$emojiBtnDeeplink")
        val dayIconPendingIntent = createPendingIntent(context, emojiBtnDeeplink)
        // The tap area is the whole emoji container, not just one icon view.
        view.setOnClickPendingIntent(R.id.day_emoji_content, dayIconPendingIntent)


        // 更新view
        appWidgetManager.updateAppWidget(appWidgetId, view)
    }

    fun createPendingIntent(context: Context, deeplink: String): PendingIntent {
        // create pendingIntent
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        // CLEAR_TOP finishes activities above an existing instance of the target. NEW_TASK lets
        // the intent start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is always 0, and FLAG_UPDATE_CURRENT reuses a matching PendingIntent.
        // Because the data URI is part of intent matching, the calendar and emoji links stay
        // distinct. FLAG_IMMUTABLE stops the launcher from changing the intent.
        return PendingIntent.getActivities(
            context, 0, arrayOf(intent),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
