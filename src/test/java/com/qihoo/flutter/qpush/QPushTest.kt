/*
 * Tests QPushPlugin over a recording BinaryMessenger: call() invokes a method on the plugin's
 * channel and waits briefly on the main looper, and toDart() drains the calls the plugin made
 * towards Dart. Push events are raised through the push SDK and must reach Dart as notification,
 * open and message callbacks. Alias requests succeed, fail on an empty alias, and are refused once
 * pushing has stopped. The debug flag from setup decides whether connection events reach Dart,
 * while the app's updateUI broadcasts keep arriving either way.
 */
package com.qihoo.flutter.qpush

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnemex.mooddiary.TestHosts.app
import com.pelnemex.mooddiary.TestHosts.settle
import com.qihoo.manufacturer.PushMessageModel
import com.qihoo.pushsdk.cx.c
import io.flutter.embedding.engine.i.a
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QPushTest {
    private val messenger = BinaryMessenger()
    private val plugin = QPushPlugin()
    private val appBroadcasts = mutableListOf<String>()

    @Before
    fun setUp() {
        // Setup attaches the plugin once per test, and tearDown detaches it with the same
        // messenger.
        plugin.onAttachedToEngine(a.b(app, messenger))
        // This collects the msg extra of the app-local updateUI broadcasts, which
        // debugOffKeepsConnectionEventsFromDartButNotFromTheApp checks.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { appBroadcasts.add(intent.getStringExtra("msg")!!) }
        }, IntentFilter(app.packageName + ".action.updateUI"), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() = plugin.onDetachedFromEngine(a.b(app, messenger))

    /**
     * The 50 ms settle lets posted results and broadcasts land before the caller reads them.
     */
    private fun call(method: String, args: Any? = null) = messenger.call("com.qihoo.flutter.qpush", method, args).also { settle(50) }

    /**
     * Recorded entries look like "channel method args", so removing the prefix leaves "method
     * args".
     */
    private fun toDart() = messenger.takeCallsToDart().map { it.removePrefix("com.qihoo.flutter.qpush ") }

    @Test
    fun setupConnectsAndMessagesReachDart() {
        assertEquals("success", call("setup", hashMapOf("appid" to "app", "debug" to true)).kind)
        val connected = toDart()
        // With debug on, the first message to Dart reports the connection and the second carries a
        // token starting with QP.
        assertEquals("onReceiveDebugMessage {debug=onConnected}", connected[0])
        assertTrue(connected[1].startsWith("onReceiveDebugMessage") && connected[1].contains("token=QP"))
        // The alias result is a map of string code, the alias as data and a message.
        assertEquals(mapOf("code" to "0", "data" to "abc", "msg" to "setAlias success"), call("setAlias", "abc").value)
        c.send(app, c.ARRIVED, PushMessageModel().apply { messageId = "m1"; title = "t"; jumpData = "mooddiary://x" })
        c.send(app, c.CLICKED, PushMessageModel().apply { messageId = "m1" })
        c.send(app, c.PASS_THROUGH, PushMessageModel().apply { content = "hello" })
        settle(50)
        val pushes = toDart()
        // Arrival, click and pass-through reach Dart in that order, as three different callbacks.
        assertEquals(listOf("onReceiveNotification", "onOpenNotification", "onReceiveMessage"), pushes.map { it.substringBefore(' ') })
        assertTrue(pushes[0].contains("messageId=m1") && pushes[0].contains("title=t") && pushes[0].contains("jumpData=mooddiary://x"))
        assertTrue(pushes[2].contains("content=hello"))
        assertEquals(call("getPushId").value, com.qihoo.pushsdk.cx.PushClientConfig.getDeviceId(app))
        // Unknown methods are answered as not implemented, not as errors.
        assertEquals("notImplemented", call("nope").kind)
    }

    @Test
    fun aliasResultsAreMatchedToTheirRequests() {
        call("setup", hashMapOf("appid" to "app", "debug" to false))
        // An empty alias is refused with an error.
        assertEquals("error", call("setAlias", "").kind)
        // Deleting an alias reports an empty string as its data.
        assertEquals(mapOf("code" to "0", "data" to "", "msg" to "deleteAlias success"), call("deleteAlias").value)
        // A report with nothing pending is ignored: nothing reaches Dart.
        c.send(app, c.ALIAS, PushMessageModel().apply { alias = "stray"; aliasSuccess = true })
        // A stray alias report arrives here while no alias request is pending.
        settle(50)
        assertEquals(emptyList<String>(), toDart())
        call("stopPush")
        val refused = call("setAlias", "abc")
        assertEquals("error", refused.kind)
        // Once pushing is stopped, setAlias is refused with code "-1".
        assertEquals("-1", refused.code)
    }

    @Test
    fun debugOffKeepsConnectionEventsFromDartButNotFromTheApp() {
        call("setup", hashMapOf("appid" to "app", "debug" to false))
        // With debug off, stopping and resuming still succeed, yet nothing is sent to Dart.
        assertEquals(listOf("success", "success"), listOf(call("stopPush").kind, call("resumePush").kind))
        assertEquals(emptyList<String>(), toDart())
        // The app's broadcasts still record both connections and the disconnection between them;
        // the filter keeps only messages starting with "on".
        assertEquals(listOf("onConnected", "onDisconnected", "onConnected"), appBroadcasts.filter { it.startsWith("on") })
    }

    @Test
    fun notificationSwitchAndSettings() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(true)
        assertEquals(mapOf("isEnabled" to true), call("isNotificationEnabled").value)
        // While notifications are enabled, opening the settings succeeds but starts no activity.
        assertEquals("success", call("openSettingsForNotification").kind)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        notifications.setNotificationsEnabled(false)
        assertEquals(mapOf("isEnabled" to false), call("isNotificationEnabled").value)
        call("openSettingsForNotification")
        val settings = shadowOf(app).nextStartedActivity
        // Once notifications are disabled, the call opens this app's details page in the system
        // settings.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }
}
