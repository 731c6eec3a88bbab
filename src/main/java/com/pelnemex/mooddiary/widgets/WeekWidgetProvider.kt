/*
 * Drives the medium home-screen widget. onUpdate runs for each widget id, either from the
 * framework or from onReceive on a time change or a MIUI update broadcast. updateWidget builds the
 * RemoteViews and loads theme images from the JSON stored in FlutterSharedPreferences. It sets a
 * tap target that opens the calendar at today's date. It also binds the calendar list to
 * WeekWidgetService, gives the rows an intent template, and pushes the result to AppWidgetManager.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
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

/**
 * 中卡片小部件
 */

class WeekWidgetProvider : AppWidgetProvider() {

    companion object {
        val TAG: String? = this::class.simpleName

    }

    // 构建PendingIntent
    fun buildPendingIntent(context: Context, deeplink: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent. The deeplink is
        // part of the intent's data, so each different link gets its own.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivities(
                context, 0, arrayOf(intent), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivities(
                context, 0, arrayOf(intent), 0
            )
        }
        return pendingIntent
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // MIUI 13 and later use a separate layout. Every view id below must exist in both layouts.
        var views = RemoteViews(context.packageName, R.layout.desktop_week_widget)
        if (isMiuiV13OrLater()) {
            views = RemoteViews(context.packageName, R.layout.desktop_week_widget_miui)
        }
        val sharedPreferences = App.context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        // 从 SharedPreferences 获取当前内容
        val themeInfo = sharedPreferences.getString("flutter.WIDGET_THEME", "")
        Log.d(TAG, "中卡片主题为：${themeInfo}")
        val weekImageTarget = AppWidgetTarget(context, R.id.weekBg, views, appWidgetId)
        // 如果主题不为空则进行配置
        if (themeInfo != "") {
            // 加载图片
            try {
                // The theme must have theme_img_pure_m. If it is missing, the exception skips the
                // title and logo loads as well. Glide fills each AppWidgetTarget asynchronously
                // and updates the widget when the bitmap arrives.
                val url = JSONObject(themeInfo).getString("theme_img_pure_m")
                Glide.with(context).asBitmap().load(url).into(weekImageTarget)
                // This is a case-insensitive substring test on the raw JSON text, not a key
                // lookup. If the text matches but the key is absent, getString throws and the
                // catch below handles it.
                if (themeInfo!!.contains("title_img_m", true)) {
                    val titleUrl = JSONObject(themeInfo).getString("title_img_m")
                    val titleTarget = AppWidgetTarget(context, R.id.weekTitle, views, appWidgetId)
                    Glide.with(context).asBitmap().load(titleUrl).into(titleTarget)
                }

                if (themeInfo.contains("logo", true)) {
                    val logoUrl = JSONObject(themeInfo).getString("logo")

                    val logoTarget = AppWidgetTarget(context, R.id.weekLogo, views, appWidgetId)
                    // If the logo value is empty, the app icon is shown instead.
                    if (logoUrl != "") {
                        Glide.with(context).asBitmap().load(logoUrl).into(logoTarget)
                    } else {
                        Glide.with(context).asBitmap().load(R.drawable.appicon).into(logoTarget)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载配置图片失败")
            }
        } else {
            // With no stored theme, only the default background is loaded. The title and logo
            // views keep their layout contents.
            Glide.with(context).asBitmap().load(R.drawable.widget_medium_bg).into(weekImageTarget)

        }

        // 设置 PendingIntent 以啟動 Activity
        val pendingIntent = buildPendingIntent(
            context, "mooddiary://card/calendar?from=widget&cardType=middle&themeType=normal&year=${
                Date().formatYear()
            }&month=${Date().formatMonth()}&day=${Date().formatDay()}"
        )


        views.setOnClickPendingIntent(R.id.weekBg, pendingIntent)
        val intent = Intent(context, WeekWidgetService::class.java)
        // Add the app widget ID to the intent extras.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The calendar rows come from WeekWidgetService. The unique data URI above keeps each
        // widget id's adapter separate.
        views.setRemoteAdapter(R.id.weekCalendar, intent)
        Log.d(TAG, "notifyAppWidgetViewDataChanged ")

        // This makes the framework ask the list's factory to reload its data, so the rows stay
        // current as well as the frame.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.weekCalendar)
        // Must be mutable so each row's fill-in intent can merge into it, and name the app's package.
        val pendingFillIntent = Intent()
        pendingFillIntent.action = Intent.ACTION_VIEW
        pendingFillIntent.setPackage(context.packageName)
        pendingFillIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        pendingFillIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each row's fill-in intent is merged into this template when tapped. That is why it needs
        // FLAG_MUTABLE, unlike the immutable background intent.
        views.setPendingIntentTemplate(
            R.id.weekCalendar, PendingIntent.getActivities(
                context, 0, arrayOf(pendingFillIntent), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        // 更新小部件
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super handles the standard widget broadcasts. The when below adds refreshes for a clock
        // change and the MIUI update action.
        super.onReceive(context, intent)
        val thisWidget = ComponentName(context, WeekWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED, "miui.appwidget.action.APPWIDGET_UPDATE" -> {
                Log.d(TAG, "receive ${intent.action} and update widget!")
                // With no widgets placed, no update or analytics event is fired.
                if (appWidgetIds.isNotEmpty()) {
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }

            else -> Log.d(TAG, "receive ${intent.action} and do nothing!")
        }

    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // A failing analytics call is ignored so that rendering still happens.
            val params = mapOf("action" to "cardMiddle_show")
            QHStatAgent.onEvent(context.applicationContext, "startup", params)
        } catch (e: Exception) {
        }

        for (appWidgetId in appWidgetIds) {
            Log.d(TAG, "onUpdate : $appWidgetId")
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

}
