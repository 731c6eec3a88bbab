/*
 * Hands the large month grid a MonthWidgetFactory built from the application context and the
 * adapter intent.
 */
package com.pelnemex.mooddiary.widgets

import android.content.Intent
import android.widget.RemoteViewsService

class MonthWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return MonthWidgetFactory(this.applicationContext, intent)
    }
}
