/*
 * Drives a home-screen widget that shows one card fetched from a web endpoint: a sender line, a
 * time, an emoji name and an emoji image. onUpdate (also reached from onReceive on time changes
 * and a vendor update broadcast) logs an event, then loadCueData reads a stored Base64 query
 * string, fetches JSON on a background thread and hands the decoded data, or null on failure, to
 * updateWidget for every widget id. updateWidget either shows an empty state or fills the texts
 * and has Glide load the emoji and optional theme background asynchronously into the same
 * RemoteViews.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.AppWidgetTarget
import com.bumptech.glide.request.target.Target
import com.qihoo.sdk.report.QHStatAgent
import com.tencent.mmkv.MMKV
import com.pelnemex.mooddiary.App
import com.pelnemex.mooddiary.formatDate
import com.pelnemex.mooddiary.isMiuiV13OrLater
import com.pelnemex.mooddiary.R
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.net.URL
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

class CueWidgetProvider : AppWidgetProvider() {
    companion object {
        val TAG = this::class.simpleName
    }

    /**
     * Single thread, so fetches run one at a time in the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Unknown keys are skipped, so extra fields in the response do not make decoding throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The stats call is wrapped so a failure there never stops the refresh; one fetch then serves
     * all ids.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            val event = mapOf("action" to "moodcard_show")
            QHStatAgent.onEvent(context.applicationContext, "startup", event)
        } catch (e: Exception) {
        }
        // This callback runs on the executor thread, or directly on the calling thread when no
        // stored value is found.
        loadCueData(onData = { data ->
            Log.d(TAG, "获取的数据为： $data")
            for (appWidgetId in appWidgetIds) {
                Log.d(TAG, "onUpdate : $appWidgetId")
                updateWidget(context, appWidgetManager, appWidgetId, data)
            }
        })
    }

    /**
     * Every path ends by calling onData, with parsed data only when the response decodes and
     * reports success.
     */
    fun loadCueData(onData: (CueCardData?) -> Unit) {
        // The base URL ends with "&" so the decoded query can be appended as is.
        val cueCardUrl = "https://api.example/MoodCalendarSocial/cueInfoWidgets?type=1&"
        Log.d(TAG, "请求的url地址为：$cueCardUrl")
        // Multi-process mode lets this read a value written from another process; a missing store
        // or empty value returns null right away with no network call.
        val cardAuthEncoded = MMKV.mmkvWithID("InterProcessKV", MMKV.MULTI_PROCESS_MODE)?.getString("cardAuth", "")
        if (cardAuthEncoded.isNullOrEmpty()) {
            onData(null)
            return
        }
        val cardAuthQuery = String(Base64.decode(cardAuthEncoded, Base64.DEFAULT))
        runInBackground {
            val text = try {
                // Blocking read, so it must stay inside runInBackground; any I/O error ends with
                // null.
                URL("$cueCardUrl$cardAuthQuery").readText()
            } catch (e: Exception) {
                onData(null)
                return@runInBackground
            }
            Log.d(TAG, "获取的数据文本为：$text")
            try {
                val obj = json.decodeFromString(CardResp.serializer(), text)
                Log.d(TAG, "解析获得的obj为: ${obj}")
                // For example, code 0 with no data field still yields null, which leads to the
                // empty state.
                if (obj.code == 0 && obj.data != null) {
                    onData(obj.data)
                } else {
                    onData(null)
                }
            } catch (e: Exception) {
                Log.d(TAG, "数据解析错误：$e")
                onData(null)
            }
        }
    }

    fun runInBackground(f: () -> Unit) {
        executor.execute(f)
    }

    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, data: CueCardData?) {
        Log.d(TAG, "开始更新小组件")
        // Pushes a fresh layout first so the widget is reset before content is set.
        val remoteViews = RemoteViews(context.packageName, R.layout.desktop_cue_widget)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        val isMiui13 = isMiuiV13OrLater()
        Log.d(TAG, "isMiui13: $isMiui13")
        // Only one of the two background views is shown; bgId is used for both the click target
        // and the background image.
        val bgId = if (isMiui13) R.id.cueBgMiui else R.id.cueBg
        remoteViews.setViewVisibility(R.id.cueBg, if (isMiui13) View.INVISIBLE else View.VISIBLE)
        remoteViews.setViewVisibility(R.id.cueBgMiui, if (isMiui13) View.VISIBLE else View.INVISIBLE)
        // The empty overlay stays hidden unless the empty branch below turns it on.
        remoteViews.setViewVisibility(R.id.cueEmptyBgMiui, View.INVISIBLE)



        remoteViews.setOnClickPendingIntent(bgId, createDeeplinkIntent(
            context,
            if (data?.emoji_url != null) {
                "mooddiary://card/cue_friend?dest_uid=${data.send_uid}&from=widget&cardType=cue"
            } else {
                "mooddiary://card/index_cue?page=friend&from=widget&cardType=cue"
            }
        ))

        // Covers both null data and data without an emoji; returns before any text or image is
        // set.
        if (data?.emoji_url == null) {
            remoteViews.setViewVisibility(R.id.cueWrap, View.INVISIBLE)
            remoteViews.setViewVisibility(R.id.cueEmptyBgMiui, if (isMiui13) View.VISIBLE else View.INVISIBLE)
            remoteViews.setImageViewResource(
                bgId,
                if (isMiui13) R.drawable.shape_widget_cue_bg else R.drawable.widget_cue_preview
            )
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            return
        }

        // The theme is read as a JSON string from the Flutter preferences file, whose keys carry
        // the "flutter." prefix.
        val prefs = App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val theme = prefs.getString("flutter.WIDGET_THEME", "")

        // Default text colour, kept when color1 is missing or cannot be parsed.
        var textColor = Color.parseColor("#B16B28")

        if (theme != "" && theme!!.contains("color1", true)) {
            try {
                textColor = Color.parseColor(JSONObject(theme).getString("color1"))
            } catch (ex: Exception) {
                // ignore
            }

        }
        val title1 = "From ${data.user_name}"
        // The ParsePosition overload returns null instead of throwing, so an empty or mismatched
        // create_time gives an empty second line.
        val title2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .parse(data.create_time ?: "", ParsePosition(0))
            ?.run {
                this.formatDate("MM/dd HH:mm")
            } ?: ""
        val title3 = data.emoji_name ?: ""
        val imageUrl = data.emoji_url

        // When the bitmap arrives, this target sets it on cueEmoji and pushes the views for this
        // widget id.
        val target = AppWidgetTarget(context, R.id.cueEmoji, remoteViews, appWidgetId)

        remoteViews.setTextColor(R.id.cueTitle1, textColor)
        remoteViews.setTextViewText(R.id.cueTitle1, title1)
        remoteViews.setTextColor(R.id.cueTitle2, textColor)
        remoteViews.setTextViewText(R.id.cueTitle2, title2)
        remoteViews.setTextColor(R.id.cueTitle3, textColor)
        remoteViews.setTextViewText(R.id.cueTitle3, title3)
        // The load is asynchronous; the listener is consulted before the target.
        Glide
            .with(context)
            .asBitmap()
            .load(imageUrl)
            .listener(EmojiLoadListener(remoteViews, appWidgetManager, appWidgetId))
            .into(target)

        // Only JSON errors are caught here; the background image itself loads later into bgId.
        if (theme != "" && theme!!.contains("theme_img_pure_s", true)) {
            try {
                val baseThemeData = JSONObject(theme)
                val baseImageUrl = baseThemeData.getString("theme_img_pure_s")
                val baseTarget = AppWidgetTarget(context, bgId, remoteViews, appWidgetId)
                Glide
                    .with(context)
                    .asBitmap()
                    .load(baseImageUrl)
                    .into(baseTarget)
            } catch (e: Exception) {
                remoteViews.setImageViewResource(
                    bgId,
                    R.drawable.shape_widget_cue_bg
                )
            }
        } else {
            remoteViews.setImageViewResource(
                bgId,
                R.drawable.shape_widget_cue_bg
            )
        }
        // Pushes the texts and colours now; the pending image loads update the widget again when
        // they finish.
        remoteViews.setViewVisibility(R.id.cueWrap, View.VISIBLE)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    /**
     * super runs first so the standard update broadcast still reaches onUpdate; the extra actions
     * refresh every id of this provider, and nothing happens when there are none.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val componentName = ComponentName(context, CueWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            "miui.appwidget.action.APPWIDGET_UPDATE" -> {
                Log.d(TAG, "receive ${intent.action} and update widget!")
                if (appWidgetIds.isNotEmpty()) {
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            else -> {
                Log.d(TAG, "receive ${intent.action} and do nothing!")
            }
        }
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, intents with the same URI share one
     * PendingIntent, while different deep links get separate ones; NEW_TASK is needed because the
     * launch comes from outside an activity.
     */
    fun createDeeplinkIntent(context: Context, deeplink: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivities(
            context,
            0,
            arrayOf(intent),
            FLAG_IMMUTABLE or FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Only changes what happens on failure; success is left to the target.
     */
    private class EmojiLoadListener (
        val views: RemoteViews,
        val manager: AppWidgetManager,
        val appWidgetId: Int
    ) : RequestListener<Bitmap> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap?>?,
            isFirstResource: Boolean
        ): Boolean {
            Log.e(TAG, "onLoadFailed")
            views.setImageViewResource(
                R.id.cueEmoji,
                R.drawable.widget_emoji_error
            )
            manager.updateAppWidget(appWidgetId, views)
            // Returning false lets Glide still pass the failure to the target.
            return false
        }

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap?>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets AppWidgetTarget set the bitmap and update the widget.
            return false
        }
    }
}
