package com.pelnemex.mooddiary

import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Calendar

/** What the tests play of the hosts: the diary's rows, a loopback server, the main looper, views. */
object TestHosts {
    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper while background loads finish. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dayStart(offsetDays: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DATE, offsetDays)
        listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { set(it, 0) }
    }

    /** A mood_list of type-1 items with these emoji URLs, as the Flutter side stores it. */
    fun moodList(vararg urls: String): String = urls.joinToString(",", "[", "]") {
        """{"emoji_info":"{\"id\":1,\"name\":\"e\",\"url\":\"$it\"}","type":"1"}"""
    }

    fun mood(offsetDays: Int, type: Int, moodList: String?, emojiInfo: String = "{}") {
        val path = app.getDatabasePath("database.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("create table if not exists mood_table(date_time integer, mood_list text, emoji_info text, type integer)")
            db.execSQL("insert into mood_table values(?, ?, ?, ?)",
                arrayOf<Any?>(dayStart(offsetDays).timeInMillis / 1000, moodList, emojiInfo, type))
        }
    }

    /** Nulls a static field, for singletons that outlive one test's application. */
    fun resetStatic(type: Class<*>, field: String, value: Any? = null) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    /** Stops the analytics report timer and waits for an upload still running, so none outlives its test. */
    fun stopReportTimer() {
        val timer = com.qihoo.sdk.report.timer.ReportTimer.getInstance(app)
        timer.stop()
        (timer.javaClass.getDeclaredField("uploadExecutor").apply { isAccessible = true }.get(timer)
            as java.util.concurrent.ExecutorService?)?.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
    }

    fun view(root: View, idName: String): View =
        root.findViewById<View>(app.resources.getIdentifier(idName, "id", app.packageName))!!

    /** The drawable resource's name, "bitmap" for a loaded bitmap, or null. */
    fun image(root: View, idName: String): String? {
        val drawable = (view(root, idName) as ImageView).drawable ?: return null
        val res = shadowOf(drawable).createdFromResId
        return if (res > 0) app.resources.getResourceEntryName(res) else if (drawable is BitmapDrawable) "bitmap" else "$drawable"
    }

    /** A small PNG, as an emoji or theme image. */
    fun png(): ByteArray {
        val image = java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A loopback HTTP server; https requests for routed hosts reach it too. */
    class Server : AutoCloseable {
        private val routes = mutableMapOf<String, Pair<Int, ByteArray>>()
        val requests = mutableListOf<String>()
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                synchronized(requests) { requests.add(exchange.requestURI.toString()) }
                val (status, body) = routes[exchange.requestURI.path] ?: (404 to ByteArray(0))
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

        init {
            System.setProperty("test.https.port", server.address.port.toString())
            if (System.getProperty("test.https.routed") == null) {
                System.setProperty("test.https.routed", "api.example")
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection =
                            URL("http", "127.0.0.1", System.getProperty("test.https.port").toInt(), u.file).openConnection()
                    }
                }
            }
        }

        fun serve(path: String, body: ByteArray, status: Int = 200) = routes.put(path, status to body)

        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

        override fun close() = server.stop(0)
    }
}
