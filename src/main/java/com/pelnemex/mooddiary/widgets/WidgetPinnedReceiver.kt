/*
 * Runs a one-time callback when the widget-pinned broadcast arrives. createPendingIntent stores
 * the handler in a static field and returns the broadcast PendingIntent. onReceive later runs that
 * handler once and clears it.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("MainActivity.Companion", "收到通知" + intent);

        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        Log.d(TAG, "onReceive appwidgetId: " + appWidgetId)
        // The handler is cleared after running, so a repeated broadcast does nothing.
        pendingHandler?.invoke()
        pendingHandler = null
    }

    companion object {
        private var pendingHandler: (() -> Unit)? = null

        private val TAG: String = WidgetPinnedReceiver::class.java.simpleName

        fun createPendingIntent(context: Context?, onHandler: () -> Unit): PendingIntent {
            val intent = Intent(context, WidgetPinnedReceiver::class.java)
            // Only one handler is kept. A second call before the broadcast replaces the first,
            // which never runs.
            pendingHandler = onHandler
            // A fixed request code and an identical intent mean every call returns the same
            // PendingIntent.
            return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
