/*
 * Keeps the large month-calendar widget current, by the same route as the small one. onReceive and
 * onUpdate call updateWidget for each widget id. updateWidget picks the layout, starts the
 * background load into monthBg, sets the year-month title and its colour, attaches
 * MonthWidgetService as the grid adapter, and pushes everything with updateAppWidget. The theme
 * JSON in FlutterSharedPreferences supplies theme_img_pure_l and color1. An empty value falls back
 * to widget_big_bg.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.AppWidgetTarget
import com.qihoo.sdk.report.QHStatAgent
import com.pelnemex.mooddiary.App
import com.pelnemex.mooddiary.formatDay
import com.pelnemex.mooddiary.formatMonth
import com.pelnemex.mooddiary.formatYear
import com.pelnemex.mooddiary.isMiuiV13OrLater
import com.pelnemex.mooddiary.R
import java.util.Date
import org.json.JSONObject

class MonthWidgetProvider : AppWidgetProvider() {

    companion object {
        val TAG = this::class.simpleName
    }

    /**
     * Builds an immutable activity PendingIntent for the deeplink. Request code 0 plus
     * FLAG_UPDATE_CURRENT means identical deeplinks reuse one PendingIntent.
     */
    fun buildPendingIntent(context: Context, deeplink: String): PendingIntent {
        val intent = Intent().also {
            it.action = Intent.ACTION_VIEW
            it.data = Uri.parse(deeplink)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return PendingIntent.getActivities(
            context,
            0,
            arrayOf(intent),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        // When isMiuiV13OrLater() is true, the MIUI layout replaces this one. Every later call
        // must use that final object.
        var views = RemoteViews(context.packageName, R.layout.desktop_month_widget)
        if (isMiuiV13OrLater()) {
            views = RemoteViews(context.packageName, R.layout.desktop_month_widget_miui)
        }
        // Glide loads asynchronously. On success, this target sets the bitmap and calls
        // updateAppWidget itself, so the background may appear after the push at the end of this
        // method.
        val backgroundTarget = AppWidgetTarget(context, R.id.monthBg, views, appWidgetId)


        val prefs =
            App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The empty default marks "no theme" and leads to the bundled drawable. Any stored value
        // is treated as JSON.
        val widgetConfig = prefs.getString("flutter.WIDGET_THEME", "")
        Log.d(TAG, "大卡片主题为：$widgetConfig")
        if (widgetConfig != "") {
            // A malformed string or a missing theme_img_pure_l only logs an error. No fallback
            // image is loaded in that case.
            try {
                val jsonObject = JSONObject(widgetConfig)
                val imgUrl = jsonObject.getString("theme_img_pure_l")
                Glide.with(context).asBitmap().load(imgUrl).into(backgroundTarget)
            } catch (e: Exception) {
                Log.e(TAG, "加载配置图片失败")
            }
        } else {
            Glide.with(context).asBitmap().load(R.drawable.widget_big_bg).into(backgroundTarget)
        }

        //launch app
        views.setOnClickPendingIntent(
            R.id.monthBg,
            buildPendingIntent(
                context,
                "mooddiary://card/calendar?from=widget&cardType=large&themeType=normal&year=${Date().formatYear()}&month=${Date().formatMonth()}&day=${Date().formatDay()}"
            )
        )
        // Set calendar TextView
        val title = "${Date().formatYear()}年${Date().formatMonth()}月"
        Log.d(TAG, "开始更新月视图widget::: widgetId: $appWidgetId -> 当月日期：$title")
        views.setTextViewText(R.id.monthTitle, title)
        // The JSON is parsed a second time here. A bad or missing color1 leaves the title in the
        // layout's own colour.
        if (widgetConfig != "") {
            try {
                views.setTextColor(
                    R.id.monthTitle,
                    Color.parseColor(JSONObject(widgetConfig).getString("color1"))
                )
            } catch (_: Exception) {
            }
        }


        //set adapter for the calendar
        val intent =
            Intent(context, MonthWidgetService::class.java).also {
                // The widget-id extra is put before the URI is built, so each widget gets its own
                // adapter intent.
                it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // toUri includes the extras, so each widget id yields a different data URI and a
                // different intent for comparison.
                it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME))
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        views.setRemoteAdapter(
            R.id.monthCalendar,
            intent
        )
        Log.d(TAG, "notifyAppWidgetViewDataChanged ")
        // Triggers onDataSetChanged in the widget's factory so the grid is rebuilt with current
        // data on each update.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.monthCalendar)


        val clickIntent = Intent().also {
            it.action = Intent.ACTION_VIEW
            it.setPackage(context.packageName)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Mutable so each cell's fill-in intent can be merged into this template; the package keeps
        // it inside the app.
        views.setPendingIntentTemplate(
            R.id.monthCalendar, PendingIntent.getActivities(
                context,
                0,
                arrayOf(clickIntent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        )

        // Sends the complete views. Nothing set after this call would reach the widget.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }


    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive already forwards standard widget broadcasts to onUpdate. This method
        // only adds ACTION_TIME_CHANGED and the MIUI update action.
        super.onReceive(context, intent)
        val thisWidget = ComponentName(context, MonthWidgetProvider::class.java)
        val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)
        if (intent.action == Intent.ACTION_TIME_CHANGED || intent.action == "miui.appwidget.action.APPWIDGET_UPDATE") {
            Log.d(TAG, "receive ${intent.action} and update widget!")
            // An empty id array means no large widget is placed, so the refresh is skipped.
            if (widgetIds.isNotEmpty()) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                this.onUpdate(context, appWidgetManager, widgetIds)
            }
        } else {
            Log.d(TAG, "receive ${intent.action} and do nothing!")
            return
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        try {
            // Reported once per onUpdate call, whatever the widget count. A failure is caught and
            // ignored so that the widgets still update.
            val params = mapOf("action" to "cardLarge_show")
            QHStatAgent.onEvent(context.applicationContext, "startup", params)
        } catch (_: Exception) {
        }
        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "onUpdate : $appWidgetId")
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
