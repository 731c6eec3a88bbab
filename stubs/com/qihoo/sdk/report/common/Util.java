// Stand-in for the analytics SDK's utilities (its server is not rebuilt).
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.sdk.report.QHStatAgent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    public static volatile boolean loggingEnabled;

    public static void log(String tag, String message) {
        if (loggingEnabled) android.util.Log.d("QHStat." + tag, message);
    }

    public static void logError(String tag, String message, Throwable e) {
        android.util.Log.e("QHStat." + tag, message, e);
    }

    /** Seconds between uploads at this level; settings key "upload_interval_<level>", 10 unless set. */
    public static long getUploadInterval(Context context, QHStatAgent.DataUploadLevel level) {
        return context.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE)
                .getLong("upload_interval_" + level.name(), 10L);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}
