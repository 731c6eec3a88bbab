/*
 * Tests QdasSdkPlugin on the qdas_sdk channel. Before each test its static init flag and context
 * and the ReportTimer singleton are cleared, and afterwards the timer is stopped and any running
 * upload is awaited. Events, errors and page marks are recorded after initCommon, and upload then
 * sends them to DataSender's server file, leaving nothing pending. Calls before a context exists
 * throw, and bad or unknown calls are answered as error or not implemented. exitSafeMode persists
 * a flag in MMKV, so a later initCommon fetches the OAID and stores it.
 */
package com.qihoo.sdk.report.qdas_sdk

import com.pelnemex.mooddiary.TestHosts
import com.pelnemex.mooddiary.TestHosts.app
import com.pelnemex.mooddiary.TestHosts.settle
import com.qihoo.sdk.report.common.DataSender
import com.qihoo.sdk.report.timer.ReportTimer
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QdasSdkPluginTest {
    private val messenger = BinaryMessenger()

    @Before
    fun setUp() {
        // Without this reset, initCommon would see the flag left by the previous test and skip its
        // setup.
        TestHosts.resetStatic(QdasSdkPlugin::class.java, "hasInitialized", false)
        TestHosts.resetStatic(QdasSdkPlugin::class.java, "sContext")
        TestHosts.resetStatic(ReportTimer::class.java, "instance")
    }

    @After
    fun tearDown() = TestHosts.stopReportTimer()

    private fun attach() = QdasSdkPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))

    /**
     * Positional arguments are sent to the plugin as a single list.
     */
    private fun call(method: String, vararg args: Any?) = messenger.call("qdas_sdk", method, args.toList())

    @Test
    fun recordsAndUploadsOnTheChannel() {
        attach()
        assertEquals("success", call("initCommon", "appkey-1").kind)
        assertEquals("official", call("getChannel").value)
        // The channel is also persisted under qdas_channel in the default MMKV.
        assertEquals("official", MMKV.defaultMMKV().getString("qdas_channel", null))
        assertNotNull(call("getIMEI").value)
        call("onEvent", "open_diary", mapOf("from" to "widget"))
        call("onError", "net", "timeout")
        call("onPageStart", "home")
        call("onPageEnd", "home")
        // An event with only a name is accepted as well.
        assertEquals(listOf("success", "success"), listOf(call("onEvent", "share").kind, call("upload").kind))
        // The upload runs in the background, so this waits before reading what was sent.
        settle(500)
        val received = DataSender.serverFile(app).readText()
        listOf("\"open_diary\"", "\"label\":\"net\"", "\"type\":\"page_end\"", "\"channel\":\"official\"")
            .forEach { assertTrue(it, received.contains(it)) }
        // No records remain queued after the upload.
        assertFalse(DataSender.hasMore(app))
    }

    @Test
    fun callsBeforeAContextThrowAndOddCallsAreAnswered() {
        // There is no attach here, so the plugin has no context yet and the call throws.
        assertThrows(RuntimeException::class.java) {
            QdasSdkPlugin().onMethodCall(MethodCall("getChannel", null), BinaryMessenger.Reply())
        }
        attach()
        // A null argument for setLogEnable is answered with an error.
        assertEquals("error", call("setLogEnable", null).kind)
        assertEquals("notImplemented", call("nothingLikeThis").kind)
    }

    @Test
    fun leavingSafeModeLastsIntoTheNextProcessWhichFetchesTheOaid() {
        attach()
        call("initCommon", "appkey-1")
        // In safe mode the OAID stays null, even after background work has had time to run.
        assertNull(call("getOAID").value)
        settle(200)
        assertNull(call("getOAID").value)
        call("exitSafeMode")
        // Leaving safe mode is stored as false under qdas_safe_mode.
        assertEquals(false, MMKV.defaultMMKV().getBoolean("qdas_safe_mode", true))
        // The next process starts outside safe mode and asks for the OAID during init.
        TestHosts.resetStatic(QdasSdkPlugin::class.java, "hasInitialized", false)
        call("initCommon", "appkey-1")
        settle(200)
        assertNotNull(MMKV.defaultMMKV().getString("qdas_oaid", null))
        // getOAID returns the value that the init stored under qdas_oaid.
        assertEquals(MMKV.defaultMMKV().getString("qdas_oaid", null), call("getOAID").value)
    }
}
