/*
 * Date extension helpers for a calendar and diary view, plus one check that reads a system
 * property. They format dates with a new SimpleDateFormat on each call, map a date to a Chinese
 * weekday label, cut times to local midnight, and build month grids and week lists. The month grid
 * builds on getMonthStart and getMonthEnd, and both of those build on truncateToDay.
 */
package com.pelnemex.mooddiary

import android.annotation.SuppressLint
import android.util.Log
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/*
 * Date 的工具方法
 *
 * 每次格式化都新建 SimpleDateFormat，因为 java 自带的 SimpleDateFormat 是非线程安全的
 */

/**
 * 通过此方法解决 java 自带的  SimpleDateFormatter 的不安全问题
 */
fun Date.formatDate(format: String = "yyyyMMdd"): String {
    val sdf = SimpleDateFormat(format, Locale.getDefault())
    return sdf.format(this)
}

fun Date.formatDay(): String {
    return formatDate("dd")
}

fun Date.formatMonth(): String {
    return formatDate("MM")
}

fun Date.formatYear(): String {
    return formatDate("yyyy")
}

/**
 * date 中 用来描述日期的 (Calendar.DAY_OF_WEEK) 是从周日开始(1~7)
 * 但是显示时使用的是 周日~周六(0~6)
 * 因此需要 -1
 */
fun Date.weekdayName(): String {
    val list = arrayOf(
        "周日",
        "周一",
        "周二",
        "周三",
        "周四",
        "周五",
        "周六"
    )
    val instance = Calendar.getInstance()
    instance.time = this
    // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Saturday gives index 6.
    val index = instance[Calendar.DAY_OF_WEEK] - 1
    return list[if (index < 0) 0 else index]
}

fun Date.truncateToDay() :Date{
    val cal : Calendar = Calendar.getInstance()
    cal.time = this
    // The hour is set to 0 instead of cleared, so the result lands on midnight even for afternoon
    // times.
    cal[Calendar.HOUR_OF_DAY] = 0
    cal.clear(Calendar.MINUTE)
    cal.clear(Calendar.SECOND)
    cal.clear(Calendar.MILLISECOND)
    return cal.time
}

fun Date.toUnixSeconds() : Long{
    // Two times on the same local day give the same number of seconds, because the date is cut to
    // midnight first.
    return this.truncateToDay().time / 1000
}

fun Date.getMonthStart(): Date {
    val instance = Calendar.getInstance()
    instance.time = this.truncateToDay()

    //设置为该月第一天
    instance[Calendar.DATE] = 1
    return Date(instance.timeInMillis)
}

fun Date.getMonthEnd(): Date {
    val instance = Calendar.getInstance()
    instance.time = this.truncateToDay()

    //设置为该月最后一天
    val day = instance.getActualMaximum(Calendar.DATE)
    instance[Calendar.DATE] = day
    return Date(instance.timeInMillis)
}

/**
 * 日历显示用的日期的选配表，将该月按周划分，并按照 周日~周六 的顺序 排列。如果第一周不满一周，将会用 null 填充
 */
fun Date.getMonthGrid(): List<Date?> {
    val list: MutableList<Date?> = mutableListOf()
    val instance = Calendar.getInstance()
    instance.time = this.getMonthStart()
    var low: Long = instance.timeInMillis
    val high: Long = this.getMonthEnd().time
    var offset = 0
    // 获取到该月第一天是一周的第几天，当作偏移量，将会从这个偏移量开始填入日期数据
    val dateOfWeek = instance[Calendar.DAY_OF_WEEK] - 1
    while (offset < dateOfWeek) {
        list.add(null)
        offset++
    }
    // low starts at midnight of day 1 and high is midnight of the last day, so a 31-day month adds
    // 31 dates.
    while (low <= high) {
        list.add(Date(low))
        low += 1000 * 60 * 60 * 24
        offset++
    }
    // This pads the list to a multiple of 7. For example, 3 leading nulls plus 31 days is 34
    // entries, so 1 trailing null makes 35.
    while (offset % 7 > 0) {
        list.add(null)
        offset++
    }
    return list
}

/**
 * 获取到这一周的 七天
 */
fun Date.getWeekDates(): List<Date>{
    val c = this.truncateToDay()
    val myCalendar =Calendar.getInstance()
    myCalendar.time =c
    val weekDay = myCalendar[Calendar.DAY_OF_WEEK]
    myCalendar[Calendar.DAY_OF_WEEK] = myCalendar.firstDayOfWeek
    var weekFirstDay = myCalendar.time.time
    // With a Sunday first day of week, a Sunday date is moved back 7 days. Adding 1 to 7 days
    // below then gives Monday through that same Sunday.
    if (weekDay-1==0){
        weekFirstDay= myCalendar.time.time-3600 * 1000*24*7
    }
    Log.d("time util",("${myCalendar.time.time}"))
    val dateList = mutableListOf<Date>()
    for (i in 1..7){
        dateList.add(Date(weekFirstDay +3600 * 1000*24*i))
    }
    return dateList
}

/**
 * 判断当前手机是否是 Miui V13 以上版本
 */
fun isMiuiV13OrLater():Boolean {
    return getMiuiVersionCode() >= 13
}

/**
 * 获取到当前的 Miui 版本
 */
@SuppressLint("PrivateApi")
private fun getMiuiVersionCode():Int{
    var code = 0
    try {
        val propertyClass = Class.forName("android.os.SystemProperties")
        val method: Method = propertyClass.getMethod("get", String::class.java)
        // If this fails, for example because the class is missing or the text is not a number, it
        // is logged and code stays 0.
        code = Integer.parseInt(method.invoke(propertyClass, "ro.miui.ui.version.code") as String)
    } catch (e: Exception) {
        Log.d("MIUI_CHECKER", "exception: $e")
    }
    return code
}
