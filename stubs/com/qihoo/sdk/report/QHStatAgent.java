// Stand-in for the analytics SDK (its server is not rebuilt). Each call is recorded as a JSON
// record and queued for real; init starts the project's ReportTimer, upload flushes the queue and
// runs its uploadData, which hands the records to the stand-in server (see DataSender).
package com.qihoo.sdk.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.common.Util;
import com.qihoo.sdk.report.event.EventUploader;
import com.qihoo.sdk.report.timer.ReportTimer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QHStatAgent {
    public enum DataUploadLevel { L1, L2, L3, L4, L5 }

    private static String channel;
    private static final Map<String, Long> pageStarts = new HashMap<>();

    public static void setLoggingEnabled(boolean enabled) {
        Util.loggingEnabled = enabled;
    }

    public static void setChannel(Context context, String name) {
        channel = name;
    }

    public static void init(Context context) {
        Util.log("QHStatAgent", "init appkey " + QHConfig.getAppkey() + " channel " + channel);
        ReportTimer.getInstance(context).start2(0L);
    }

    public static void upload(Context context) {
        EventUploader.flush();
        ReportTimer.getInstance(context).uploadData();
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        record("event", "id", eventId, "attributes", attributes == null ? null : new JSONObject(attributes));
    }

    /** Records uncaught exceptions as crash records, then hands them on. */
    public static void onError(Context context) {
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        if (next instanceof CrashRecorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(next));
    }

    public static void onError(Context context, String label, String message) {
        record("error", "label", label, "message", message);
    }

    public static void onAccountLogin(String account) {
        record("login", "account", account);
    }

    public static void onAccountLogin(String account, String provider) {
        record("login", "account", account, "provider", provider);
    }

    public static void onAccountLogout() {
        record("logout");
    }

    public static synchronized void onPageStart(Context context, String page) {
        pageStarts.put(page, System.currentTimeMillis());
        record("page_start", "page", page);
    }

    public static synchronized void onPageEnd(Context context, String page) {
        Long start = pageStarts.remove(page);
        record("page_end", "page", page, "duration_ms", start == null ? null : System.currentTimeMillis() - start);
    }

    public static void openActivityDurationTrack(Context context, boolean auto) {
        record("page_collection", "mode", auto ? "auto" : "manual");
    }

    /** The analytics device id, made once and kept. */
    public static synchronized String getM2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE);
        String m2 = prefs.getString("m2", null);
        if (m2 == null) {
            m2 = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("m2", m2).commit();
        }
        return m2;
    }

    private static void record(String type, Object... keysAndValues) {
        try {
            JSONObject record = new JSONObject().put("type", type).put("time", System.currentTimeMillis())
                    .put("appkey", QHConfig.getAppkey()).put("channel", channel);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                record.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            android.util.Log.d("QHStatAgent", "recorded " + record);
            EventUploader.add(record.toString());
        } catch (JSONException e) {
            Util.logError("QHStatAgent", "record", e);
        }
    }

    private static final class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashRecorder(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            record("crash", "thread", t.getName(), "message", String.valueOf(e));
            if (next != null) next.uncaughtException(t, e);
        }
    }
}
