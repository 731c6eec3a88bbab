/*
 * Robolectric tests for ReportTimer, the periodic upload timer, each starting from freshly reset
 * ReportTimer and UploadController singletons. A test sets the interval through the qdas_settings
 * preference upload_interval_L5, starts the timer with start2(0) or through QHStatAgent, and
 * checks the outcome in three ways: the QHStat log lines, the private stopped flag read by
 * reflection, and the lines DataSender wrote to its server file. tearDown stops the timer and
 * turns multi-process mode and background upload off, so no test inherits them from another.
 */
package com.qihoo.sdk.report.timer

import android.app.Activity
import android.content.Context
import com.pelnemex.mooddiary.TestHosts
import com.pelnemex.mooddiary.TestHosts.app
import com.pelnemex.mooddiary.TestHosts.settle
import com.qihoo.sdk.report.QHConfig
import com.qihoo.sdk.report.QHStatAgent
import com.qihoo.sdk.report.common.DataSender
import com.qihoo.sdk.report.common.FileLock
import com.qihoo.sdk.report.common.SdkSettings
import com.qihoo.sdk.report.common.Util
import com.qihoo.sdk.report.control.UploadController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReportTimerTest {
    private lateinit var timer: ReportTimer

    @Before
    fun setUp() {
        Util.loggingEnabled = true
        // Clearing both static instances makes getInstance below build a new timer, so
        // lastTickTime, the interval and the stopped flag do not carry over from an earlier test.
        TestHosts.resetStatic(ReportTimer::class.java, "instance")
        TestHosts.resetStatic(UploadController::class.java, "instance")
        timer = ReportTimer.getInstance(app)
    }

    @After
    fun tearDown() {
        TestHosts.stopReportTimer()
        QHConfig.setMultiProcess(false)
        QHConfig.setEnableBackgroundUpload(false)
    }

    /**
     * Matches any captured line whose tag starts with QHStat and whose message contains the text
     * anywhere, so a fragment such as FirstTime:6 passes whatever else the line holds.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.tag.startsWith("QHStat") && it.msg.contains(text) }

    private fun setting(key: String, value: Long) =
        app.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE).edit().putLong(key, value).commit()

    /**
     * stopped is private, so it is read by reflection from the instance created in setUp.
     */
    private fun stopped() = ReportTimer::class.java.getDeclaredField("stopped").apply { isAccessible = true }.getBoolean(timer)

    /**
     * A server file that does not exist yet means nothing was sent, and gives an empty list rather
     * than an error.
     */
    private fun received() = DataSender.serverFile(app).let { if (it.exists()) it.readLines() else emptyList() }

    @Test
    fun startedByTheAnalyticsInitItsFirstTickUploads() {
        QHStatAgent.onEvent(app, "diary_saved", null)
        QHStatAgent.init(app)
        // The event is queued before init, so the first tick started by init is expected to upload
        // it within the wait.
        settle(500)
        assertTrue(received().any { it.contains("diary_saved") })
        assertFalse(DataSender.hasMore(app))
    }

    @Test
    fun firstDelayIsWhatRemainsOfTheInterval() {
        // No interval is set, so the default of 10 s applies; with the last tick 4 s ago the first
        // delay is expected to be 10 − 4 = 6 s.
        timer.lastTickTime = System.currentTimeMillis() - 4_000
        timer.start2(0)
        assertTrue(logged("interval:10,FirstTime:6"))
        assertEquals(10L, timer.reportInterval)
    }

    @Test
    fun aTickReschedulesWhenTheIntervalChanged() {
        timer.lastTickTime = System.currentTimeMillis()
        timer.start2(0)
        setting("upload_interval_L5", 20)
        // Running one TimerTask by hand stands in for a tick, which is expected to reread the 20 s
        // setting and log the change.
        TimerTask(timer).run()
        assertEquals(20L, timer.reportInterval)
        assertTrue(logged("变更为：20秒"))
    }

    @Test
    fun aZeroIntervalTurnsReportingOffUntilTheNextStart() {
        // An interval of 0 is expected to set stopped at start; the second start2 with 10 s must
        // clear it again.
        setting("upload_interval_L5", 0)
        timer.start2(0)
        assertTrue(stopped())
        setting("upload_interval_L5", 10)
        timer.lastTickTime = System.currentTimeMillis()
        timer.start2(0)
        assertEquals(10L, timer.reportInterval)
        assertFalse(stopped())
    }

    @Test
    fun aFirstTickBeyondTheThresholdStopsTheTimer() {
        setting("upload_interval_L5", 300)
        // 300 − 10 = 290 s until the first tick; the test expects a first delay that long to stop
        // the timer instead of waiting.
        timer.lastTickTime = System.currentTimeMillis() - 10_000
        timer.start2(0)
        assertTrue(logged("FirstTime:290"))
        assertTrue(stopped())
    }

    @Test
    fun multiProcessModeReadsTheTickFile() {
        QHConfig.setMultiProcess(true)
        val tick = System.currentTimeMillis() - 3_000
        // In multi-process mode the last tick is taken from the tick file. 3 s ago with the 10 s
        // default gives FirstTime:7.
        SdkSettings.getFile(app, "tick").writeText(tick.toString())
        timer.start2(0)
        assertEquals(tick, timer.lastTickTime)
        assertTrue(logged("FirstTime:7"))
    }

    @Test
    fun aSecondUploadWhileOneRunsIsDropped() {
        synchronized(DataSender::class.java) {
            // The first upload waits on the sender, so it is still running when the second comes.
            timer.uploadData()
            timer.uploadData()
        }
        // Runs after the monitor is released, so the blocked first upload can finish before the
        // log is checked.
        settle(300)
        assertTrue(logged("now is uploading data"))
    }

    @Test
    fun aHeldReportLockSkipsTheRound() {
        QHStatAgent.onEvent(app, "diary_saved", null)
        val lock = FileLock.get(app, "report")
        // The test holds the report lock itself, so the upload round finds it taken, logs locked
        // and sends nothing.
        assertTrue(lock.tryLock())
        QHStatAgent.upload(app)
        settle(300)
        assertTrue(logged("locked"))
        assertTrue(received().isEmpty())
        // Unlocking and closing lets later tests take the same lock.
        lock.unlock()
        lock.close()
    }

    @Test
    fun aStoppedUploadControllerStopsTheTimer() {
        // Writes stop into the control file beside the server file; the upload below is expected
        // to hand it to UploadController.
        java.io.File(DataSender.serverFile(app).parentFile, "control").writeText("stop")
        timer.uploadData()
        settle(300)
        timer.lastTickTime = 0
        // With lastTickTime 0 the whole interval has passed. The timer still runs right after
        // start2, and the test expects it to stop only once a tick meets the stopped controller.
        timer.start2(0)
        assertFalse(stopped())
        settle(300)
        assertTrue(stopped())
    }

    @Test
    fun goingToTheBackgroundStopsItUnlessBackgroundUploadIsOn() {
        timer.start2(0)
        QHConfig.setEnableBackgroundUpload(true)
        // Pausing and stopping the only activity sends the app to the background; with background
        // upload on, the timer must keep running.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        settle(1300)
        assertFalse(stopped())
        QHConfig.setEnableBackgroundUpload(false)
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        settle(1300)
        assertTrue(stopped())
    }
}
