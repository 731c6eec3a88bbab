/*
 * Supplies the calendar list's rows through a WeekRemoteViewsFactory built with the application
 * context.
 */
package com.pelnemex.mooddiary.widgets

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService

class WeekWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WeekRemoteViewsFactory(this.applicationContext, intent)
    }
}
