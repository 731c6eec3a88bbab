// Stand-in for the analytics SDK's settings (its server is not rebuilt): the SDK's files under
// files/qdas and its numbers in the "qdas_settings" preferences.
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.io.File;

public class SdkSettings {
    public static File getFile(Context context, String name) {
        File file = new File(context.getFilesDir(), "qdas/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** Seconds; the farthest first tick that the report timer waits for. */
    public static long getTimerThreshold(Context context) {
        return context.getSharedPreferences("qdas_settings", Context.MODE_PRIVATE).getLong("timer_threshold", 30L);
    }
}
