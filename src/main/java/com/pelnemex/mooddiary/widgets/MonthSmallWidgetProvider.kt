/*
 * Keeps the small month-calendar home-screen widget current. Both onReceive and onUpdate lead to
 * updateWidget, which runs once per widget id. updateWidget builds a RemoteViews, starts the
 * themed background load, sets the title and its colour, binds the calendar grid to
 * MonthSmallWidgetService, and pushes the views with updateAppWidget. Theme data is the JSON
 * string stored under flutter.WIDGET_THEME in FlutterSharedPreferences, read again on every
 * update. Taps on the background open a deeplink with the current year, month and day, and taps on
 * grid cells fill in a mutable template.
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

class MonthSmallWidgetProvider : AppWidgetProvider() {


    companion object {
        val TAG = this::class.simpleName
    }

    /**
     * Wraps the deeplink in a VIEW intent inside an immutable PendingIntent with request code 0.
     * Equal deeplinks resolve to one shared PendingIntent, which FLAG_UPDATE_CURRENT refreshes
     * rather than duplicates.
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
        var views =
            RemoteViews(context.packageName, R.layout.desktop_month_small_widget)
        if (isMiuiV13OrLater()) {
            views =
                RemoteViews(context.packageName, R.layout.desktop_month_small_widget_miui)
        }
        // Created after the layout choice so the target holds the views that are finally pushed.
        // When Glide finishes, the target sets the bitmap on monthSmallBg and pushes these views
        // itself, so the background can arrive after the updateAppWidget call at the end.
        val backgroundTarget = AppWidgetTarget(context, R.id.monthSmallBg, views, appWidgetId)

        val prefs =
            App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A missing key yields the empty string, which selects the bundled widget_small_bg. Any
        // other value goes through the JSON branch.
        val widgetConfig = prefs.getString("flutter.WIDGET_THEME", "")
        Log.d(TAG, "月小卡片主题为：$widgetConfig")
        if (widgetConfig != "") {
            // If the string is not valid JSON or lacks theme_img_pure_s, the error is only logged
            // and no background load starts for this update.
            try {
                val jsonObject = JSONObject(widgetConfig)
                val imgUrl = jsonObject.getString("theme_img_pure_s")
                Glide.with(context).asBitmap().load(imgUrl).into(backgroundTarget)
            } catch (e: Exception) {
                Log.e(TAG, "加载配置图片失败")
            }
        } else {
            Glide.with(context).asBitmap().load(R.drawable.widget_small_bg).into(backgroundTarget)
        }

        //launch app
        views.setOnClickPendingIntent(
            R.id.monthSmallBg,
            buildPendingIntent(
                context,
                "mooddiary://card/calendar?from=widget&cardType=monthsmall&themeType=normal&year=${Date().formatYear()}&month=${Date().formatMonth()}&day=${Date().formatDay()}"
            )
        )
        // Set calendar TextView
        val title = "${Date().formatYear()}年${Date().formatMonth()}月"
        Log.d(
            TAG,
            "开始更新小月视图widget::: widgetId: $appWidgetId -> 当月日期：$title"
        )
        views.setTextViewText(R.id.monthSmallTitle, title)
        // color1 must be a string Color.parseColor accepts, such as #RRGGBB. On any lookup or
        // parse failure, setTextColor is skipped and the title keeps the layout's colour.
        if (widgetConfig != "") {
            try {
                views.setTextColor(
                    R.id.monthSmallTitle,
                    Color.parseColor(JSONObject(widgetConfig).getString("color1"))
                )
            } catch (_: Exception) {
            }
        }


        //set adapter for the calendar
        val intent =
            Intent(context, MonthSmallWidgetService::class.java).also {
                // The widget-id extra is added before the URI is taken, so the URI encodes it too.
                it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // Extras are ignored when intents are compared, so this per-widget data URI is
                // what stops two widgets from sharing one cached factory.
                it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME))
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        views.setRemoteAdapter(
            R.id.monthSmallCalendar,
            intent
        )
        Log.d(TAG, "notifyAppWidgetViewDataChanged ")
        // Makes the host call the factory's onDataSetChanged again, so the grid reloads on every
        // update, including the clock changes onReceive reacts to.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.monthSmallCalendar)


        val clickIntent = Intent().also {
            it.action = Intent.ACTION_VIEW
            it.setPackage(context.packageName)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Item clicks fill in this template, so it must be mutable. An immutable template would
        // ignore the fill-in data. The package keeps it inside the app.
        views.setPendingIntentTemplate(
            R.id.monthSmallCalendar, PendingIntent.getActivities(
                context,
                0,
                arrayOf(clickIntent),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        )

        // Replaces the widget's whole RemoteViews, so every setter above has to run before this
        // call.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class still routes standard broadcasts such as APPWIDGET_UPDATE to onUpdate.
        // The branch below only adds refreshes for a clock change and the MIUI action string.
        super.onReceive(context, intent)
        val thisWidget = ComponentName(context, MonthSmallWidgetProvider::class.java)
        val widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)
        if (intent.action == Intent.ACTION_TIME_CHANGED || intent.action == "miui.appwidget.action.APPWIDGET_UPDATE") {
            Log.d(TAG, "receive ${intent.action} and update widget!")
            // With no placed instances of this provider, nothing is refreshed.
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
            // Sends one event per onUpdate call, not one per widget. An exception from reporting
            // is swallowed so that it does not stop the loop below.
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
