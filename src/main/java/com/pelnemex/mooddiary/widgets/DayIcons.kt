package com.pelnemex.mooddiary.widgets

import com.pelnemex.mooddiary.formatDate
import java.util.Date

/**
 * Pairs a day with its icon URLs.
 */
data class DayIcons(val date: Date, val icons: ArrayList<String>) {
    override fun toString(): String {
        return "时间：" + date.formatDate() + "，图标：" + icons
    }
}
