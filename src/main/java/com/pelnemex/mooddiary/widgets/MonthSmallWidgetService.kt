/*
 * Serves the small month grid: returns a MonthSmallGridViewsFactory built from the application
 * context and the adapter intent.
 */
package com.pelnemex.mooddiary.widgets

import android.content.Intent
import android.widget.RemoteViewsService

class MonthSmallWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return MonthSmallGridViewsFactory(this.applicationContext, intent)
    }
}
