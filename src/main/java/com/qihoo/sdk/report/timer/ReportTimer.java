/*
 * Drives periodic uploads of stored report data through a process-wide singleton. start2 creates a
 * single-thread scheduled executor, and reschedule runs TimerTask at a fixed rate using the L5
 * upload interval. Each tick can change that interval and then calls uploadData, which submits at
 * most one running upload job to a second executor. The job holds the "report" file lock, writes
 * the current time to the "tick" settings file, and sends data through DataSender,
 * UploadController and EventUploader. stop cancels the schedule and shuts down both executors;
 * moving to background triggers it unless background upload is enabled.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.AppStateObserver;
import com.qihoo.sdk.report.common.DataSender;
import com.qihoo.sdk.report.common.FileLock;
import com.qihoo.sdk.report.common.FileUtils;
import com.qihoo.sdk.report.common.SdkSettings;
import com.qihoo.sdk.report.common.Util;
import com.qihoo.sdk.report.control.UploadController;
import com.qihoo.sdk.report.event.EventUploader;
import com.qihoo.sdk.report.exec.ExecutorHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ReportTimer {

    /**
     * Application context, also read by TimerTask.
     */
    final Context context;
    private static ReportTimer instance;
    private final int maxRetries = 3;
    /**
     * In seconds, replaced by SdkSettings in the constructor; reschedule stops the timer when the
     * first delay exceeds it, and loadLastTickTime re-reads the tick file when the remaining wait
     * is within it.
     */
    private long timeThreshold = 30;
    private long initialDelay = 0L;
    private long uploadCount = 0L;
    /**
     * Wall-clock milliseconds of the last upload attempt, updated by the upload job or loaded from
     * the tick file.
     */
    long lastTickTime;
    /**
     * Current schedule period in seconds; TimerTask compares it with the freshly computed
     * interval.
     */
    long reportInterval;
    int retryCount;
    private ScheduledFuture timerFuture;
    private ScheduledExecutorService timerExecutor;
    private ExecutorService uploadExecutor;
    private Future<?> uploadFuture;
    /**
     * Starts true; start2 does nothing unless it is true, and stop and a non-positive interval set
     * it back to true.
     */
    private boolean stopped;
    /**
     * Starts true so the first upload job sends even without a network connection; that job clears
     * it.
     */
    boolean pendingUpload;

    private ReportTimer(Context context) {
        stopped = true;
        pendingUpload = true;
        retryCount = 0;
        this.context = context.getApplicationContext();
        AppStateObserver.register(this.context, new AppStateObserver.Listener() {
            @Override
            public void onResume(boolean e, int priority) {

            }

            @Override
            public void onPause(boolean e, int priority) {

            }

            @Override
            public void onBackground() {
                // stop runs one second later on a new thread; returning to the foreground within
                // that second does not cancel it, so start2 must be called again.
                if (!QHConfig.isEnabledBackgroundUpload()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                                ReportTimer.this.stop();
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            }
        });
        this.timeThreshold = SdkSettings.getTimerThreshold(context);
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used, and later contexts are
     * ignored.
     */
    public static synchronized ReportTimer getInstance(Context context) {
        if (instance == null) {
            instance = new ReportTimer(context);
        }
        return instance;
    }

    // In multi-process mode another process may have uploaded, so the stored tick time is re-read
    private long loadLastTickTime(long interval) {
        if (!QHConfig.isMultiProcessMode()) {
            return this.lastTickTime;
        }
        // Worked example: interval 60 and last tick 50 s ago leaves 10, which is within a
        // threshold of 30, so the tick file is re-read; 10 s ago leaves 50, so the in-memory value
        // is kept.
        long elapsed = Math.abs(System.currentTimeMillis() - this.lastTickTime) / 1000L;
        if (interval > elapsed) {
            interval -= elapsed;
        } else {
            interval = 0L;
        }
        if (interval <= this.timeThreshold) {
            try {
                String cacheValue = FileUtils.readString(SdkSettings.getFile(this.context, "tick"));
                Util.log("Timer", "get lastTickTime:" + cacheValue);
                if (!TextUtils.isEmpty(cacheValue)) {
                    // An unparsable file value is logged in the catch, and the previous
                    // lastTickTime is kept.
                    this.lastTickTime = Long.parseLong(cacheValue);
                }
            } catch (Exception e) {
                Util.logError("Timer", "", e);
            }
        }
        return this.lastTickTime;
    }

    public final synchronized void start2(long initialDelay) {
        Util.log("Timer", "start \u5b9a\u65f6\u5668 times: " + initialDelay);
        // Returns at once while running, so repeated starts do not stack schedules.
        if (!this.stopped) {
            return;
        }
        this.stopped = false;
        this.uploadCount = 0L;
        if (QHConfig.isMultiProcessMode()) {
            initialDelay = 1L;
        }
        this.initialDelay = initialDelay;
        // stop shuts the executor down, so a restart needs a new one.
        if ((this.timerExecutor == null) || (this.timerExecutor.isShutdown())) {
            ExecutorHelper.init(this.context);
            this.timerExecutor = ExecutorHelper.wrap(Executors.newSingleThreadScheduledExecutor());
        }
        reschedule(Util.getUploadInterval(this.context, QHStatAgent.DataUploadLevel.L5));
    }

    /**
     * Interval is in seconds. Synchronized, since start2 calls it under the instance lock and
     * TimerTask from the timer thread.
     */
    final synchronized void reschedule(long interval) {
        Util.log("Timer", "\u4e0a\u62a5\u95f4\u9694\u5df2\u7531" + this.reportInterval + "\u53d8\u66f4\u4e3a\uff1a" + interval + "\u79d2");
        this.reportInterval = interval;
        // cancel(false) does not interrupt a running tick, which matters because TimerTask calls
        // reschedule from inside a tick.
        if ((this.timerFuture != null) && (!this.timerFuture.isCancelled())) {
            this.timerFuture.cancel(false);
        }
        if (interval > 0L) {
            long now = System.currentTimeMillis();
            long last = loadLastTickTime(interval);
            long span = Math.abs(now - last) / 1000L;
            long firstDelay;
            // First delay is what remains of the interval. For example, interval 60 and last tick
            // 45 s ago gives firstDelay 15; last tick 90 s ago gives 0, firing at once.
            if (interval > span) {
                firstDelay = interval - span;
            } else {
                firstDelay = 0L;
            }
            Util.log("Timer", "ConnectionTimer interval:" + interval + ",FirstTime:" + firstDelay + ",span:" + span + ",last:" + last);
            // Worked example: threshold 30, interval 60 and last tick 10 s ago give firstDelay 50,
            // which is over 30, so the timer stops instead of scheduling.
            if (firstDelay > this.timeThreshold) {
                stop();
                return;
            }
            // Ticks repeat every interval seconds after firstDelay.
            this.timerFuture = this.timerExecutor.scheduleAtFixedRate(new TimerTask(this), firstDelay, interval, TimeUnit.SECONDS);
        } else {
            // A non-positive interval turns periodic reporting off until the next start2.
            if (this.timerExecutor != null) {
                this.timerExecutor.shutdown();
            }
            if (this.uploadExecutor != null) {
                this.uploadExecutor.shutdown();
            }
            this.stopped = true;
        }
    }

    public final synchronized void uploadData() {
        Util.log("Timer", "call method upload()");
        this.uploadCount += 1L;
        // A call made while a job is still running is dropped, not queued.
        if ((this.uploadFuture != null) && (!this.uploadFuture.isDone())) {
            Util.log("Timer", "now is uploading data");
            return;
        }
        // Recreated here because stop or a non-positive interval may have shut it down.
        if ((this.uploadExecutor == null) || (this.uploadExecutor.isShutdown())) {
            ExecutorHelper.init(this.context);
            this.uploadExecutor = ExecutorHelper.wrap(Util.newExecutor());
        }
        this.uploadFuture = this.uploadExecutor.submit(new Runnable() {
            public final void run() {
                // When UploadController reports stopped, the job stops the timer instead of
                // uploading.
                if (!UploadController.isStopped(context)) {
                    FileLock lock = null;
                    try {
                        Util.log("Timer", "try upload data");
                        lock = FileLock.get(context, "report");
                        // Another holder of the "report" lock, possibly another process, is
                        // uploading, so this job skips.
                        if (!lock.tryLock()) {
                            Util.log("Timer", "locked");
                            return;
                        }
                        Util.log("Timer", "upload");
                        // Recorded before sending, so a failed send still restarts the interval,
                        // and written to the tick file so loadLastTickTime in other processes sees
                        // it.
                        lastTickTime = System.currentTimeMillis();
                        Util.log("Timer", "update lastTickTime:" + lastTickTime);
                        FileUtils.writeString(SdkSettings.getFile(context, "tick"), String.valueOf(lastTickTime));
                        try {
                            if ((Util.isNetworkConnected(context)) || (pendingUpload)) {
                                retryCount = 0;
                                // Keep sending while data remains and the network is up, at most three extra rounds
                                do
                                {
                                    DataSender.send(context);
                                    // Created lazily, because instance may still be null on the
                                    // first upload.
                                    if (UploadController.instance == null) {
                                        UploadController.init(context);
                                    }
                                    UploadController.instance.sync();
                                    EventUploader.flush();
                                } while ((retryCount < maxRetries) && (DataSender.hasMore(context)) && (Util.isNetworkConnected(context)) && (retryCount++ <= maxRetries));
                            }
                            // Returning here still runs both finally blocks, clearing
                            // pendingUpload and releasing the lock.
                            return;
                        } catch (Throwable e) {
                            Util.logError("Timer", "", e);
                        } finally {
                            // Cleared whether the send loop finished or threw, so only the first
                            // job can bypass the network check.
                            pendingUpload = false;
                        }
                    } catch (Throwable e) {
                        Util.logError("Timer", "", e);
                    } finally {
                        if (lock != null) {
                            try {
                                // Unlock comes before close, so the lock is released before its
                                // handle goes away.
                                lock.unlock();
                                lock.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } else {
                    stop();
                }
            }
        });
    }

    /**
     * cancel(true) interrupts a running tick, unlike reschedule. It can be called repeatedly;
     * start2 and uploadData recreate the executors.
     */
    public final synchronized void stop() {
        if ((this.timerFuture != null) && (!this.timerFuture.isCancelled())) {
            this.timerFuture.cancel(true);
        }
        if ((this.timerExecutor != null) && (!this.timerExecutor.isShutdown())) {
            this.timerExecutor.shutdown();
        }
        if ((this.uploadExecutor != null) && (!this.uploadExecutor.isShutdown())) {
            this.uploadExecutor.shutdown();
        }
        // Setting this lets the next start2 proceed.
        this.stopped = true;
        Util.log("Timer", "stoped \u5b9a\u65f6\u5668");
    }
}
