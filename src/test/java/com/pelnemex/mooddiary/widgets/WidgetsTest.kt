/*
 * Drives the day, week, month and small-month widgets through Robolectric's shadow
 * AppWidgetManager against moods written into the diary database and emoji served on loopback.
 * place() creates a widget and waits on the main looper for its background loads. cells() reads
 * list cells the way a launcher does, by building the RemoteViewsService and asking its factory.
 * Click targets are checked either by clicking a view and reading the next started activity, or by
 * reading each cell's fill-in intent out of RemoteViews by reflection. Themes are JSON written
 * under flutter.WIDGET_THEME, and the date helpers getMonthGrid and getWeekDates are tested on
 * fixed days.
 */
package com.pelnemex.mooddiary.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.pelnemex.mooddiary.R
import com.pelnemex.mooddiary.TestHosts
import com.pelnemex.mooddiary.TestHosts.app
import com.pelnemex.mooddiary.TestHosts.image
import com.pelnemex.mooddiary.TestHosts.mood
import com.pelnemex.mooddiary.TestHosts.moodList
import com.pelnemex.mooddiary.TestHosts.settle
import com.pelnemex.mooddiary.TestHosts.view
import com.pelnemex.mooddiary.getMonthGrid
import com.pelnemex.mooddiary.getWeekDates
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val server = TestHosts.Server()
    /**
     * Seven emoji URLs on this test's server; setUp serves a PNG at each path.
     */
    private val emoji = (1..7).map { server.url("/e$it.png") }

    @Before
    fun setUp() {
        // Each test gets a new application, so the cached database instance is cleared to make the
        // widgets open this test's file.
        TestHosts.resetStatic(MoodDatabase::class.java, "instance")
        (1..7).forEach { server.serve("/e$it.png", TestHosts.png()) }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Returns the widget id, which is used to fetch the view again after a redraw, together with
     * the view as first drawn.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Pair<Int, View> {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(provider, layout)
        settle()
        return id to manager.getViewFor(id)
    }

    /** The collection's cells, drawn from its RemoteViewsService's factory as a launcher does. */
    private fun cells(service: Class<out RemoteViewsService>): List<RemoteViews> {
        val intent = Intent(app, service)
        // The factory is created with the same intent, the way the system would bind it.
        val factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent)
        // The count is only valid after onDataSetChanged has loaded the data.
        factory.onDataSetChanged()
        return (0 until factory.count).map { factory.getViewAt(it) }
    }

    /**
     * RemoteViews need a parent to inflate into, so an empty FrameLayout serves as one.
     */
    private fun RemoteViews.view(): View = apply(app, FrameLayout(app))

    private fun text(root: View, id: String) = (view(root, id) as TextView).text.toString()

    private fun link(root: View, id: String): String? {
        view(root, id).performClick()
        return shadowOf(app).nextStartedActivity?.dataString
    }

    /**
     * Cells carry no click handler of their own, only fill-in intents. This reads the private
     * mActions list, finds the first action with an mResponse field and returns the data of its
     * mFillIntent. It returns null when no action has one.
     */
    private fun fillIn(views: RemoteViews): String? {
        val actions = RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(views) as List<*>
        return actions.firstNotNullOfOrNull { action ->
            action!!.javaClass.declaredFields.firstOrNull { it.name == "mResponse" }?.let { f ->
                val response = f.apply { isAccessible = true }.get(action)
                (response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent?)?.dataString
            }
        }
    }

    /**
     * commit writes synchronously, so the next widget draw already sees the theme.
     */
    private fun theme(json: String) = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putString("flutter.WIDGET_THEME", json).commit()

    private val today = Calendar.getInstance()
    /**
     * The quoted parts stay literal and only the date fields are formatted, for example month 3
     * becomes "03", giving the query tail the widget links end with.
     */
    private val ymd = SimpleDateFormat("'year='yyyy'&month='MM'&day='dd", Locale.getDefault()).format(today.time)

    @Test
    fun dayWidgetShowsTodaysMoodsInTheBottle() {
        mood(0, 1, moodList(emoji[0], emoji[1]))
        val (_, root) = place(DayWidgetProvider::class.java, R.layout.desktop_day_widget)
        // DAY_OF_WEEK starts at 1 for Sunday, so subtracting 1 indexes this Sunday-first list.
        val weekday = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[today.get(Calendar.DAY_OF_WEEK) - 1]
        assertEquals(weekday, text(root, "weekDayText"))
        assertEquals("bitmap", image(root, "emoji0"))
        assertEquals("bitmap", image(root, "emoji1"))
        // Only two moods exist, so the third emoji slot stays empty.
        assertNull(image(root, "emoji2"))
        assertEquals("mooddiary://card/calendar?from=widget&cardType=small&themeType=normal&$ymd", link(root, "day_emoji_content"))
    }

    @Test
    fun dayWidgetWithoutTodaysMoodsOffersTheAddIcon() {
        // No database at all first, then one holding only a type-3 row for today.
        var (_, root) = place(DayWidgetProvider::class.java, R.layout.desktop_day_widget)
        assertEquals("widget_small_addicon", image(root, "dayIcon"))
        // A type-3 row has only emoji_info and no mood_list, and the widget still treats the day
        // as having no moods.
        mood(0, 3, null, """{"id":1,"name":"e","url":"${emoji[0]}"}""")
        root = place(DayWidgetProvider::class.java, R.layout.desktop_day_widget).second
        assertEquals("widget_small_addicon", image(root, "dayIcon"))
        // With that row present, the link goes to the emoji page instead of the calendar page that
        // dayWidgetShowsTodaysMoodsInTheBottle gets.
        assertEquals("mooddiary://card/emoji?from=widget&cardType=small&themeType=normal&$ymd", link(root, "day_emoji_content"))
    }

    @Test
    fun weekWidgetCellsRunMondayToSundayByTheirDay() {
        // Today's mood comes from mood_list, while yesterday's comes from emoji_info alone with a
        // null mood_list.
        mood(0, 1, moodList(emoji[0]))
        mood(-1, 1, null, """{"id":1,"name":"e","url":"${emoji[1]}"}""")
        place(WeekWidgetProvider::class.java, R.layout.desktop_week_widget)
        val cells = cells(WeekWidgetService::class.java)
        // The week runs Monday to Sunday, matching the cell order asserted below.
        val week = java.util.Date().getWeekDates()
        val todayIndex = week.indexOfFirst { SimpleDateFormat("yyyyMMdd").format(it) == SimpleDateFormat("yyyyMMdd").format(today.time) }
        assertEquals(listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日"), cells.map { text(it.view(), "weekDay") })
        cells.forEachIndexed { i, cell ->
            val day = SimpleDateFormat("dd").format(week[i])
            val shown = image(cell.view(), "week_day_img")
            // Today and yesterday show loaded bitmaps, earlier days offer the add icon linking to
            // the emoji page, and later days show a ring linking to the calendar. When today is
            // Monday, todayIndex - 1 is -1 and matches no cell.
            when {
                i == todayIndex -> assertEquals("bitmap", shown)
                i == todayIndex - 1 -> assertEquals("bitmap", shown)
                i < todayIndex -> {
                    assertEquals("widget_medium_addicon0", shown)
                    assertTrue(fillIn(cell)!!.startsWith("mooddiary://card/emoji?") && fillIn(cell)!!.endsWith("day=$day"))
                }
                else -> {
                    assertEquals("shape_widget_ring", shown)
                    assertTrue(fillIn(cell)!!.startsWith("mooddiary://card/calendar?") && fillIn(cell)!!.endsWith("day=$day"))
                }
            }
        }
    }

    @Test
    fun weekWidgetTodayWithoutMoodsOffersTheAddIcon() {
        place(WeekWidgetProvider::class.java, R.layout.desktop_week_widget)
        // This maps DAY_OF_WEEK onto a Monday-first index: Monday (2) gives (2 + 5) % 7 = 0 and
        // Sunday (1) gives 6.
        val todayIndex = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7
        assertEquals("widget_small_addicon", image(cells(WeekWidgetService::class.java)[todayIndex].view(), "week_day_img"))
    }

    @Test
    fun monthWidgetHasHeadersAPaddedGridAndTodaysAddIcon() {
        val (_, root) = place(MonthWidgetProvider::class.java, R.layout.desktop_month_widget)
        assertEquals(SimpleDateFormat("yyyy年MM月").format(today.time), text(root, "monthTitle"))
        val cells = cells(MonthWidgetService::class.java)
        val grid = java.util.Date().getMonthGrid()
        // The big month list puts seven weekday header cells before the grid.
        assertEquals(grid.size + 7, cells.size)
        assertEquals(listOf("日", "一", "二", "三", "四", "五", "六"), cells.take(7).map { text(it.view(), "iv_day_text") })
        // For example, with two leading blanks and day 16, the cell is at 7 + 2 + 15 = 24.
        val todayCell = cells[7 + grid.indexOfFirst { it != null } + today.get(Calendar.DAY_OF_MONTH) - 1].view()
        assertEquals("widget_small_addicon", image(todayCell, "iv_day_emoji"))
        val sunday = cells[7].view()
        // The headers start on Sunday, so the first grid cell, cells[7], is in the Sunday column,
        // which has its own text colour without a theme.
        assertEquals(0xFFDD4958.toInt(), (view(sunday, "iv_day_text") as TextView).currentTextColor)
    }

    @Test
    fun monthWidgetThemeColoursTitleAndWeekend() {
        theme("""{"color1":"#123456","color2":"#654321","theme_img_pure_l":"${emoji[0]}"}""")
        val (_, root) = place(MonthWidgetProvider::class.java, R.layout.desktop_month_widget)
        assertEquals(0xFF123456.toInt(), (view(root, "monthTitle") as TextView).currentTextColor)
        // theme_img_pure_l is the background key this widget loads as a bitmap.
        assertEquals("bitmap", image(root, "monthBg"))
        val cells = cells(MonthWidgetService::class.java)
        // cells[13] is grid index 6, the Saturday column, and takes color2, while cells[8] is grid
        // index 1, Monday, and takes color1.
        assertEquals(0xFF654321.toInt(), (view(cells[13].view(), "iv_day_text") as TextView).currentTextColor)
        assertEquals(0xFF123456.toInt(), (view(cells[8].view(), "iv_day_text") as TextView).currentTextColor)
    }

    @Test
    fun monthAndWeekCellsShowSeveralMoodsInTheBottle() {
        mood(0, 1, moodList(emoji[0], emoji[1]))
        place(MonthWidgetProvider::class.java, R.layout.desktop_month_widget)
        val grid = java.util.Date().getMonthGrid()
        val cell = cells(MonthWidgetService::class.java)[7 + grid.indexOfFirst { it != null } + today.get(Calendar.DAY_OF_MONTH) - 1].view()
        place(WeekWidgetProvider::class.java, R.layout.desktop_week_widget)
        val weekCell = cells(WeekWidgetService::class.java)[(today.get(Calendar.DAY_OF_WEEK) + 5) % 7].view()
        listOf(cell, weekCell).forEach {
            // Both cell kinds lay two moods out in the first two bottle slots and leave the third
            // empty.
            assertEquals(listOf("bitmap", "bitmap", null), (0..2).map { i -> image(it, "emoji$i") })
        }
    }

    @Test
    fun themesMissingKeysStillDrawEveryWidget() {
        // No background image keys, and a bottle without its bottle_bg.
        mood(0, 1, moodList(emoji[0], emoji[1]))
        // The theme has no background image keys, and bottle has no bottle_bg, yet every widget
        // must still draw.
        theme("""{"color1":"#123456","bottle":"${emoji[2]}"}""")
        val grid = java.util.Date().getMonthGrid()
        // This index has no header offset, because the small month list has no header row; the big
        // month adds 7 below.
        val todayInGrid = grid.indexOfFirst { it != null } + today.get(Calendar.DAY_OF_MONTH) - 1
        assertEquals("bitmap", image(place(DayWidgetProvider::class.java, R.layout.desktop_day_widget).second, "emoji0"))
        listOf(MonthWidgetProvider::class.java to "monthTitle", MonthSmallWidgetProvider::class.java to "monthSmallTitle").forEach { (provider, title) ->
            val layout = if (provider == MonthWidgetProvider::class.java) R.layout.desktop_month_widget else R.layout.desktop_month_small_widget
            assertEquals(0xFF123456.toInt(), (view(place(provider, layout).second, title) as TextView).currentTextColor)
        }
        place(WeekWidgetProvider::class.java, R.layout.desktop_week_widget)
        listOf(cells(MonthWidgetService::class.java)[7 + todayInGrid], cells(MonthSmallWidgetService::class.java)[todayInGrid],
            cells(WeekWidgetService::class.java)[(today.get(Calendar.DAY_OF_WEEK) + 5) % 7]).forEach {
            assertEquals("bitmap", image(it.view(), "emoji1"))
        }
    }

    @Test
    fun cellClickTemplatesStayInsideTheApp() {
        listOf(Triple(MonthWidgetProvider::class.java, R.layout.desktop_month_widget, "monthCalendar"),
            Triple(MonthSmallWidgetProvider::class.java, R.layout.desktop_month_small_widget, "monthSmallCalendar"),
            Triple(WeekWidgetProvider::class.java, R.layout.desktop_week_widget, "weekCalendar")).forEach { (provider, layout, list) ->
            val template = view(place(provider, layout).second, list).tag as PendingIntent
            // Each list's click template is stored as its tag, and its saved intent names the
            // app's own package as the target.
            assertEquals(app.packageName, shadowOf(template).savedIntent.`package`)
        }
    }

    @Test
    fun smallMonthWidgetHasNoHeaderRowAndNumbersDaysWithoutMoods() {
        mood(0, 1, moodList(emoji[0]))
        val (_, root) = place(MonthSmallWidgetProvider::class.java, R.layout.desktop_month_small_widget)
        assertEquals(SimpleDateFormat("yyyy年MM月").format(today.time), text(root, "monthSmallTitle"))
        val grid = java.util.Date().getMonthGrid()
        val cells = cells(MonthSmallWidgetService::class.java)
        // Unlike the big month list, there is one cell per grid entry and no header row.
        assertEquals(grid.size, cells.size)
        val first = grid.indexOfFirst { it != null }
        val todayIndex = first + today.get(Calendar.DAY_OF_MONTH) - 1
        assertEquals("bitmap", image(cells[todayIndex].view(), "iv_day_emoji"))
        // This picks a day other than today, so the number shown is for a day without moods.
        val other = if (todayIndex == first) first + 1 else first
        assertEquals(SimpleDateFormat("d").format(grid[other]!!), text(cells[other].view(), "iv_day_text"))
        // Blank padding cells show the placeholder drawable.
        grid.indices.filter { grid[it] == null }.forEach { assertEquals("placeholder", image(cells[it].view(), "iv_day_emoji")) }
    }

    @Test
    fun monthGridIsPaddedToWholeWeeks() {
        // December 2026 starts on a Tuesday and has 31 days: 2 leading and 2 trailing empty cells.
        val grid = SimpleDateFormat("yyyy-MM-dd").parse("2026-12-16")!!.getMonthGrid()
        // 2 leading blanks + 31 days + 2 trailing blanks = 35 cells, five whole weeks.
        assertEquals(35, grid.size)
        assertEquals(listOf(null, null), grid.take(2))
        assertEquals(listOf(null, null), grid.takeLast(2))
        assertEquals((1..31).toList(), grid.filterNotNull().map { SimpleDateFormat("d").format(it).toInt() })
    }

    @Test
    fun weekDatesOfASundayEndOnThatSunday() {
        val week = SimpleDateFormat("yyyy-MM-dd").parse("2026-12-20")!!.getWeekDates()
        // Sunday closes the week, so the result is the six days before it and the Sunday itself.
        assertEquals((14..20).map { "2026-12-$it" }, week.map { SimpleDateFormat("yyyy-MM-dd").format(it) })
    }

    @Test
    fun pinConfirmationRunsTheHandlerOnce() {
        var runs = 0
        val callback = WidgetPinnedReceiver.createPendingIntent(app) { runs++ }
        // The same PendingIntent is sent twice with a settle after each, and only the first
        // delivery may run the handler.
        callback.send()
        settle(50)
        callback.send()
        settle(50)
        assertEquals(1, runs)
    }

    @Test
    fun timeSetRedrawsEveryPlacedWidget() {
        val first = place(DayWidgetProvider::class.java, R.layout.desktop_day_widget).first
        // Two widgets of the same provider, so the redraw must cover every id and not just the
        // last one.
        val second = place(DayWidgetProvider::class.java, R.layout.desktop_day_widget).first
        theme("""{"color1":"#0000FF","theme_img_pure_s":"${emoji[0]}"}""")
        // No widget update is requested directly; the time-changed broadcast alone must make both
        // widgets redraw with the new theme colour.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        settle()
        listOf(first, second).forEach {
            val root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(it)
            assertEquals(0xFF0000FF.toInt(), (view(root, "weekDayText") as TextView).currentTextColor)
        }
    }
}
