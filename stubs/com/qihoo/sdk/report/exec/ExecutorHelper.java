// Stand-in for the analytics SDK's executor helper (its server is not rebuilt): the executors are
// used as they are given.
package com.qihoo.sdk.report.exec;

import android.content.Context;

import com.qihoo.sdk.report.common.Util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorHelper {
    public static void init(Context context) {
        Util.log("Executor", "executors for " + context.getPackageName());
    }

    public static ScheduledExecutorService wrap(ScheduledExecutorService executor) {
        return executor;
    }

    public static ExecutorService wrap(ExecutorService executor) {
        return executor;
    }
}
