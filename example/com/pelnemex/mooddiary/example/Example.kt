/*
 * Runs the app under Robolectric from a script of one-line commands and prints what each command
 * causes. main installs an https handler that sends routed hosts to a loopback HttpServer, then
 * has JUnit run the run test. run starts that server, attaches the plugins to one shared
 * BinaryMessenger, and for each non-blank, non-# line calls command, lets the main looper settle
 * for 50 ms and prints what report gathers. Commands write the mood table, preferences and MMKV,
 * set served routes, place and pin widgets, change SIM, network and notification state, and call
 * channels. The routes map, the placed widgets and the pending replies carry state from one line
 * to the next, so a route or widget must be set up on an earlier line than the one that uses it.
 */
package com.pelnemex.mooddiary.example

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViewsService
import android.widget.TextView
import carrier.login.FlutterOneShotLoginPlugin
import carrier.login.IdRes
import com.cmic.gen.sdk.auth.GenAuthnHelper
import com.galrenor.fluwx.network.NetworkFile
import com.pelnemex.mooddiary.R
import com.pelnemex.mooddiary.widgets.*
import com.qihoo.flutter.qpush.QPushPlugin
import com.qihoo.manufacturer.PushMessageModel
import com.qihoo.sdk.report.common.DataSender
import com.qihoo.sdk.report.qdas_sdk.QdasSdkPlugin
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import screen.secure.ScreenSecurityPlugin
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The start: plays the hosts that can't be had here (the Flutter engine and its Dart side, the
 * launcher, the device, the push server and the cue API's server) around the app, which
 * Robolectric runs as Android. Reads one command a line from the script named on the command line
 * (see example/demo.txt) and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The script path travels as a system property because JUnitCore builds the test class
            // itself and passes it no arguments; args[0] must name the script, or the array access
            // throws before anything runs.
            System.setProperty("example.script", File(args[0]).absolutePath)
            // Routes https requests for the hosts named by `route` to the loopback server. Set
            // here, outside Robolectric's class loader, so it reads the routes from properties.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        // route appends ",host" to a property that starts empty, so the list
                        // begins with an empty entry that matches no named host.
                        val routed = System.getProperty("example.routed", "").split(",")
                        if (u.host !in routed) throw java.io.IOException("no route to ${u.host} from this machine")
                        // run sets example.port before the first script line executes, so the
                        // property is present whenever a command opens a routed URL.
                        return URL("http", "127.0.0.1", System.getProperty("example.port").toInt(), u.file).openConnection()
                    }
                }
            }
            // Failures print as stack traces, and an unsuccessful run ends the process with exit
            // status 1.
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }

    /**
     * A getter, so it asks Robolectric for the current Application on every use instead of
     * capturing one when the object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Request path to (status, body) for the loopback server; serve fills it and the server thread
     * reads it, and a second serve on the same path replaces the first.
     */
    private val routes = mutableMapOf<String, Pair<Int, ByteArray>>()
    /**
     * The single messenger the plugins register their channels on and that call sends through;
     * report also reads from it what the plugins sent towards Dart.
     */
    private val messenger = BinaryMessenger()
    /**
     * Attached and detached as a group; activity looks up the ScreenSecurityPlugin in this list by
     * type.
     */
    private val plugins = listOf(FlutterOneShotLoginPlugin(), QdasSdkPlugin(), ScreenSecurityPlugin())
    /**
     * Kept out of plugins because its attach and detach take a binding built by a different call.
     */
    private val qpush = QPushPlugin()
    /**
     * Calls whose reply had not come when call returned, labelled "channel method"; report prints
     * each once its kind is no longer "none" and drops it.
     */
    private val pending = mutableListOf<Pair<String, BinaryMessenger.Reply>>()
    /**
     * Placed widgets as (kind, appWidgetId) in placement order; show and timeset reprint the whole
     * list.
     */
    private val widgets = mutableListOf<Pair<String, Int>>()
    /**
     * Null until "activity attach"; the screen security plugin works on this activity's window.
     */
    private var activity: org.robolectric.android.controller.ActivityController<Activity>? = null
    /**
     * Script word to provider class; getValue throws for a word not listed, so place or pin with
     * an unknown kind ends the test with a failure.
     */
    private val kinds = mapOf(
        "day" to DayWidgetProvider::class.java, "week" to WeekWidgetProvider::class.java,
        "month" to MonthWidgetProvider::class.java, "small" to MonthSmallWidgetProvider::class.java,
        "cue" to CueWidgetProvider::class.java
    )
    /**
     * The layout the shadow manager starts each kind of widget with; its keys must match those of
     * kinds.
     */
    private val layouts = mapOf(
        "day" to R.layout.desktop_day_widget, "week" to R.layout.desktop_week_widget,
        "month" to R.layout.desktop_month_widget, "small" to R.layout.desktop_month_small_widget,
        "cue" to R.layout.desktop_cue_widget
    )

    @Test
    fun run() {
        // Port 0 lets the system pick a free port; the chosen one is published in example.port and
        // substituted for $SERVER in script lines.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            println("  [server] ${exchange.requestMethod} ${exchange.requestURI}")
            // Lookup is by path only, so the query is ignored: /img.png?v=2 is served the /img.png
            // route, and paths never served answer 404.
            val (status, body) = routes[exchange.requestURI.path] ?: (404 to "not found".toByteArray())
            exchange.sendResponseHeaders(status, body.size.toLong())
            // Closing the response stream with use completes the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("example.port", server.address.port.toString())
        // Prints the app's updateUI broadcasts with newlines in msg joined by " | "; registered as
        // not exported.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) =
                println("  [app broadcast] ${intent.action}: ${intent.getStringExtra("msg")?.replace("\n", " | ")}")
        }, IntentFilter(app.packageName + ".action.updateUI"), Context.RECEIVER_NOT_EXPORTED)
        // The generated plugin registrant's part: every plugin attached to the one engine.
        plugins.forEach { it.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger)) }
        qpush.onAttachedToEngine(io.flutter.embedding.engine.i.a.b(app, messenger))
        try {
            // Each line is trimmed and $SERVER replaced by the loopback base URL before the blank
            // and # checks.
            File(System.getProperty("example.script")).readLines().forEach { raw ->
                val line = raw.trim().replace("\$SERVER", "http://127.0.0.1:${server.address.port}")
                if (line.isEmpty() || line.startsWith("#")) return@forEach
                println("> $line")
                command(line)
                // The 50 ms settle lets work posted by the command run before report prints new
                // logs, Dart calls, late replies and started activities.
                settle(50)
                report()
            }
        } finally {
            // Stopping in finally frees the port even when a command throws and fails the test.
            server.stop(0)
        }
    }

    private fun command(line: String) {
        // The command word is split off with limit 2 so rest keeps its original spacing for
        // free-text arguments; words splits rest again, and an empty rest still gives one word "",
        // not an empty list.
        val parts = line.split(Regex("\\s+"), limit = 2)
        val rest = parts.getOrElse(1) { "" }
        val words = rest.split(Regex("\\s+"))
        // Free-text fields come from rest, not words: "mood today-1 2 null {\"a\": 1}" gives day
        // today-1, type 2, no mood list and emoji info {"a": 1}; pref with a key alone removes it;
        // mmkv and call take their third field onwards whole; a missing argument throws
        // IndexOutOfBounds.
        when (parts[0]) {
            "mood" -> mood(words[0], words[1].toInt(), words[2], rest.split(Regex("\\s+"), 4)[3])
            "nodb" -> println("  database.db deleted: ${app.deleteDatabase("database.db")}")
            "pref" -> app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .apply { if (words.size > 1) putString(words[0], rest.substringAfter(' ')) else remove(words[0]) }.commit()
            "mmkv" -> MMKV.mmkvWithID(words[0], MMKV.MULTI_PROCESS_MODE)
                .putString(words[1], rest.split(Regex("\\s+"), 3).getOrElse(2) { "" })
            "serve" -> serve(words[0], rest.substringAfter(' '))
            "route" -> System.setProperty("example.routed", System.getProperty("example.routed", "") + "," + words[0])
            "place" -> place(words[0])
            "show" -> widgets.forEach { (kind, id) -> settle(300); printWidget(kind, id) }
            "timeset" -> {
                // The 300 ms settle gives receivers of the time-change broadcast time to push new
                // views before the widgets are reprinted.
                app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
                settle(300)
                widgets.forEach { (kind, id) -> printWidget(kind, id) }
            }
            "pin" -> pin(words[0])
            "sim" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
                // "none" sets an empty operator string; a missing second word sets the line number
                // to null.
                setSimOperator(if (words[0] == "none") "" else words[0])
                setLine1Number(words.getOrNull(1))
            }
            "network" -> network(words[0])
            "notifications" -> shadowOf(app.getSystemService(NotificationManager::class.java))
                .setNotificationsEnabled(words[0] == "on")
            "activity" -> activity(words[0])
            "call" -> call(words[0], words[1], rest.split(Regex("\\s+"), 3).getOrNull(2))
            "authpage" -> authPage(words[0])
            "push" -> push(words[0], JSONObject(rest.substringAfter(' ')))
            "file" -> readFile(words[0], words[1])
            "detach" -> {
                plugins.forEach { it.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(app, messenger)) }
                qpush.onDetachedFromEngine(io.flutter.embedding.engine.i.a.b(app, messenger))
                println("  plugins detached from the engine")
            }
            "analytics" -> {
                // One line of the file DataSender.serverFile names counts as one record; a missing
                // file counts as zero.
                val file = DataSender.serverFile(app)
                val lines = if (file.exists()) file.readLines() else emptyList()
                println("  analytics server holds ${lines.size} records")
                lines.forEach { println("    $it") }
            }
            "wait" -> settle(words[0].toLong())
            else -> println("  unknown command")
        }
    }

    /** A row as the Flutter side keeps it: date_time is the day start in seconds. */
    private fun mood(day: String, type: Int, moodList: String, emojiInfo: String) {
        // Starts from now, shifts by whole days for "todayN" (today-1 is yesterday), or parses
        // yyyy-MM-dd; any other form throws.
        val cal = Calendar.getInstance()
        when {
            day == "today" -> {}
            day.startsWith("today") -> cal.add(Calendar.DATE, day.removePrefix("today").toInt())
            else -> cal.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!
        }
        // Clearing the time fields in the default time zone stores the local midnight, so two rows
        // added at different hours of one day get the same date_time.
        listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { cal.set(it, 0) }
        // The databases directory is made first so openOrCreateDatabase can create the file when
        // the app has never opened it.
        val path = app.getDatabasePath("database.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("create table if not exists mood_table(id integer primary key, date_time integer, mood_list text, emoji_info text, type integer)")
            // date_time is in seconds (millis / 1000); the word null becomes SQL NULL for
            // mood_list, while emoji_info is stored as given.
            db.execSQL("insert into mood_table(date_time, mood_list, emoji_info, type) values(?, ?, ?, ?)",
                arrayOf<Any?>(cal.timeInMillis / 1000, moodList.takeIf { it != "null" }, emojiInfo, type))
        }
        println("  row at ${cal.timeInMillis / 1000} (${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)}), type $type")
    }

    /**
     * "png RRGGBB" renders that hex colour as an 8x8 PNG (png ff0000 gives red), "status N"
     * answers N with no body, "file P" serves a local file's bytes, and any other text is served
     * itself with 200.
     */
    private fun serve(path: String, what: String) {
        routes[path] = when {
            what.startsWith("png ") -> 200 to pngBytes(what.removePrefix("png ").toInt(16))
            what.startsWith("status ") -> what.removePrefix("status ").toInt() to ByteArray(0)
            what.startsWith("file ") -> 200 to File(what.removePrefix("file ")).readBytes()
            else -> 200 to what.toByteArray()
        }
        println("  serving $path")
    }

    private fun place(kind: String) {
        // createWidget returns the new appWidgetId; the settle lets the provider's update work
        // finish before the widget is printed.
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(kinds.getValue(kind), layouts.getValue(kind))
        widgets.add(kind to id)
        settle(300)
        printWidget(kind, id)
    }

    private fun pin(kind: String) {
        val manager = AppWidgetManager.getInstance(app)
        // Pinning support is switched on in the shadow so requestPinAppWidget can accept the
        // request.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        val callback = WidgetPinnedReceiver.createPendingIntent(app) { println("  [pin] handler ran for the $kind widget") }
        // The launcher accepts the request, confirms through the callback, and places the widget.
        println("  pin request accepted: ${manager.requestPinAppWidget(ComponentName(app, kinds.getValue(kind)), null, callback)}")
        // After the request, the widget is placed like any other, and the callback is then sent by
        // hand a second time.
        settle(50)
        place(kind)
        println("  the launcher sends the confirmation again")
        callback.send()
    }

    /**
     * "mobile", "wifi" or "both" connect those types and any other word disconnects both and
     * clears the active network; Wi-Fi is chosen as active when both are up, so "both" reports
     * TYPE_WIFI.
     */
    private fun network(which: String) {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val mobile = which == "mobile" || which == "both"
        val wifi = which == "wifi" || which == "both"
        fun info(type: Int, on: Boolean) = ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
            if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile))
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi))
        cm.setActiveNetworkInfo(when {
            wifi -> info(ConnectivityManager.TYPE_WIFI, true)
            mobile -> info(ConnectivityManager.TYPE_MOBILE, true)
            else -> null
        })
    }

    /**
     * Any word other than "attach" detaches; the printed verb is the word plus "ed", e.g. "detach"
     * prints "detached".
     */
    private fun activity(what: String) {
        val screen = plugins.filterIsInstance<ScreenSecurityPlugin>().first()
        if (what == "attach") {
            // setup() drives the activity through create, start and resume to visible, so the
            // plugin gets a window to change.
            activity = Robolectric.buildActivity(Activity::class.java).setup()
            screen.onAttachedToActivity(ActivityPluginBinding(activity!!.get()))
        } else {
            screen.onDetachedFromActivity()
            // With no activity attached only the plugin's detach runs.
            activity?.pause()?.stop()?.destroy()
            activity = null
        }
        println("  activity ${what}ed")
    }

    private fun call(channel: String, method: String, json: String?) {
        // The optional JSON becomes the maps, lists and boxed numbers toJava yields; with no JSON
        // the call goes with null arguments.
        val args = json?.let { toJava(org.json.JSONTokener(it).nextValue()) }
        val reply = messenger.call(channel, method, args)
        // After 100 ms of looper time, a reply still of kind "none" is queued in pending so report
        // can show it once it arrives.
        settle(100)
        if (reply.kind == "none") pending.add("$channel $method" to reply)
        println("  reply: $reply")
        // For screen.secure channels the window's FLAG_SECURE bit is printed, showing whether the
        // call changed the window.
        if (channel.startsWith("screen.secure")) activity?.let {
            println("  activity window FLAG_SECURE: ${it.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
        }
    }

    private fun authPage(action: String) {
        // A null page means no login has the auth page showing, and the action is not run.
        val page = GenAuthnHelper.getInstance(app).authPage
        if (page == null) {
            println("  no auth page is open")
            return
        }
        // back and switch click the views with the IdRes ids on the page's content view; an
        // unknown action does nothing but still prints.
        when (action) {
            "back" -> page.contentView!!.findViewById<View>(IdRes.navBack)!!.performClick()
            "switch" -> page.contentView!!.findViewById<View>(IdRes.authSwitch)!!.performClick()
            "check" -> page.toggleChecked()
            "login" -> page.pressLogin()
        }
        // authPage is read again so the output shows whether the press closed the page.
        println("  auth page $action pressed; page ${if (GenAuthnHelper.getInstance(app).authPage == null) "closed" else "open"}")
    }

    private fun push(kind: String, fields: JSONObject) {
        val message = PushMessageModel()
        // Each JSON key must name a public field of PushMessageModel, or getField throws; the
        // value is set as JSONObject returns it, so its type must match the field.
        fields.keys().forEach { key -> PushMessageModel::class.java.getField(key).set(message, fields.get(key)) }
        // The kind word becomes the type number handed to send; any other word throws from
        // getValue.
        val type = mapOf("arrived" to 3, "clicked" to 4, "message" to 5).getValue(kind)
        com.qihoo.pushsdk.cx.c.send(app, type, message)
    }

    private fun readFile(source: String, suffix: String) {
        // A bare number stands for a source that is not a String.
        val file = try {
            // An IllegalArgumentException from the constructor is printed as a refusal and nothing
            // is read.
            NetworkFile(source.toIntOrNull() ?: source, suffix)
        } catch (e: IllegalArgumentException) {
            println("  refused: ${e.message}")
            return
        }
        // runBlocking waits for the suspending read on this thread.
        val bytes = runBlocking { file.readByteArray() }
        println("  read ${bytes.size} bytes, suffix ${file.getSuffix()}")
    }

    /** Runs the main looper for a while, as the device would, so posted work and loads complete. */
    private fun settle(millis: Long) {
        // The looper is idled every 10 ms until the time is up and once more after, so work posted
        // during the last sleep runs too; with millis 0 the loop still runs once.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Number of ShadowLog entries already printed; report skips that many, so each log line prints
     * once.
     */
    private var logsShown = 0

    /** android.util.Log's new lines, what reached Dart, replies that came late, activities started. */
    private fun report() {
        ShadowLog.getLogs().drop(logsShown).forEach {
            // Indexed by android.util.Log priority, 2 giving V up to 7 giving A, e.g. Log.w (5)
            // prints as W; any other value prints ?.
            val level = "??VDIWEA".getOrElse(it.type) { '?' }
            println("  log $level/${it.tag}: ${it.msg.replace("\n", " | ")}${it.throwable?.let { t -> " ($t)" } ?: ""}")
            logsShown++
        }
        messenger.takeCallsToDart().forEach { println("  [to Dart] $it") }
        // filter makes a copy, so removing from pending inside the loop does not disturb the
        // iteration.
        pending.filter { it.second.kind != "none" }.forEach { (call, reply) ->
            println("  [late reply to $call] $reply")
            pending.remove(call to reply)
        }
        // nextStartedActivity removes the intent it returns, so the sequence ends at null and no
        // activity is printed twice.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            println("  [started activity] ${it.action} ${it.data}")
        }
    }

    private fun printWidget(kind: String, id: Int) {
        println("  [$kind widget $id]")
        // The widget's current views as the shadow manager holds them.
        printViews(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), "    ")
        // Only week, month and small widgets have a collection; other kinds stop after the view
        // tree.
        val service = when (kind) {
            "week" -> WeekWidgetService::class.java
            "month" -> MonthWidgetService::class.java
            "small" -> MonthSmallWidgetService::class.java
            else -> return
        }
        // The launcher binds the collection's RemoteViewsService and draws each cell from its factory.
        val intent = Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // The service is built with the widget id in its intent, and onGetViewFactory gets the
        // same intent.
        val factory = (Robolectric.buildService(service, intent).create().get() as RemoteViewsService)
            .onGetViewFactory(intent)
        // onCreate and then onDataSetChanged, the order a host uses before asking for count and
        // rows.
        factory.onCreate()
        factory.onDataSetChanged()
        for (i in 0 until factory.count) {
            val views = factory.getViewAt(i)
            val texts = mutableListOf<String>()
            // Each row's RemoteViews is applied into a fresh FrameLayout so its visible texts can
            // be read.
            collect(views.apply(app, FrameLayout(app)), texts)
            println("    cell $i: ${texts.joinToString(" ")}${fillInLink(views)?.let { " -> $it" } ?: ""}")
        }
        factory.onDestroy()
    }

    /** The link a cell's fill-in intent adds to the collection's template, as the launcher reads it. */
    private fun fillInLink(views: android.widget.RemoteViews): String? =
        (field(views, "mActions") as List<*>).firstNotNullOfOrNull { action ->
            field(action!!, "mResponse")?.let { (field(it, "mFillIntent") as Intent?)?.data?.toString() }
        }

    /**
     * Walks up from the runtime class because RemoteViews keeps its actions and their fill-in
     * intents in fields with no public getter; returns null when no class in the chain declares
     * the name.
     */
    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) }
            type = type.superclass
        }
        return null
    }

    /**
     * Depth-first with the same indent at every level, so nesting is flattened; a view describe
     * leaves out still has its children printed.
     */
    private fun printViews(view: View, indent: String) {
        describe(view)?.let { println(indent + it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), indent)
    }

    private fun collect(view: View, out: MutableList<String>) {
        // Hidden views are left out themselves but their children are still visited, and no clicks
        // are made.
        if (view.visibility == View.VISIBLE) describe(view, clicks = false)?.let { out.add(it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }

    private fun describe(view: View, clicks: Boolean = true): String? {
        // Views without an id have no resource entry name, so they are left out.
        if (view.id == View.NO_ID) return null
        val name = app.resources.getResourceEntryName(view.id)
        val hidden = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        // Text shows its colour as six hex digits without alpha (0xFF336699 prints #336699);
        // images show their drawable's resource name when the shadow knows it, else the bitmap
        // size.
        val what = when (view) {
            is TextView -> "\"${view.text}\" #%06X".format(view.currentTextColor and 0xFFFFFF)
            is ImageView -> view.drawable?.let { d ->
                shadowOf(d).createdFromResId.takeIf { it > 0 }?.let { app.resources.getResourceEntryName(it) }
                    ?: if (d is BitmapDrawable) "bitmap ${d.bitmap.width}x${d.bitmap.height}" else "$d"
            } ?: "no image"
            else -> ""
        }
        // The link is found by clicking: the started activity's data, or "(click)" when nothing
        // starts; the started intent is consumed here, so report does not list it.
        val link = if (clicks && view.hasOnClickListeners()) {
            view.performClick()
            shadowOf(app).nextStartedActivity?.let { " -> ${it.data}" } ?: " -> (click)"
        } else ""
        // A visible view with no text, image or link has nothing to show.
        if (what.isEmpty() && link.isEmpty() && hidden.isEmpty()) return null
        // The replace closes the double gap left when what is empty, e.g. "title  -> x" becomes
        // "title -> x".
        return "$name$hidden $what$link".replace("  ", " ")
    }

    /** JSON as Flutter's codec hands it over: maps, lists, Integer where it fits. */
    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = toJava(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l.add(toJava(value.get(i))) }
        // Values are converted recursively; a Long in Int range becomes Int, so 5 arrives as
        // Integer while 3000000000 stays Long.
        JSONObject.NULL -> null
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        else -> value
    }

    /** A small solid-colour PNG, as the emoji and theme images. */
    private fun pngBytes(rgb: Int): ByteArray {
        // TYPE_INT_RGB has no alpha, so the top byte of rgb is ignored; ImageIO encodes the image
        // in memory.
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
