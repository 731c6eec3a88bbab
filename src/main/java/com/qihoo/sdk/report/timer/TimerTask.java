/*
 * Runs one scheduled tick for ReportTimer: it re-reads the L5 upload interval, reschedules when it
 * changed, then always calls uploadData.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo.sdk.report.common.Util;

final class TimerTask implements Runnable {
    final ReportTimer reportTimer;

    TimerTask(ReportTimer reportTimer) {
        this.reportTimer = reportTimer;
    }

    public final void run() {
        try {
            long interval = Util.getUploadInterval(this.reportTimer.context, QHStatAgent.DataUploadLevel.L5);
            Util.log("Timer", "\u5f53\u524d\u7f51\u7edc\u4e0a\u62a5\u95f4\u9694\u4e3a:" + this.reportTimer.reportInterval + ",\u5e94\u4e3a:" + interval);
            if (interval != this.reportTimer.reportInterval) {
                // Rescheduling cancels this schedule without interrupting this run, so the upload
                // below still happens.
                this.reportTimer.reschedule(interval);
            }
        } catch (Exception e) {
            // Interval errors are only logged; the upload is attempted anyway.
            Util.logError("Timer", "", e);
        }
        Util.log("Timer", "tick \u89e6\u53d1\u4e0a\u62a5");
        this.reportTimer.uploadData();
    }
}
