// Stand-in for the analytics SDK's configuration (its server is not rebuilt).
package com.qihoo.sdk.report;

import android.content.Context;

public class QHConfig {
    private static String appkey;
    private static boolean safeModel;
    private static boolean backgroundUpload;
    private static boolean multiProcess;

    public static void setAppkey(Context context, String key) {
        appkey = key;
    }

    static String getAppkey() {
        return appkey;
    }

    public static void setDefaultSafeModel(Context context, boolean safe) {
        safeModel = safe;
    }

    public static boolean isSafeModel(Context context) {
        return safeModel;
    }

    public static void setEnableBackgroundUpload(boolean enabled) {
        backgroundUpload = enabled;
    }

    public static boolean isEnabledBackgroundUpload() {
        return backgroundUpload;
    }

    public static void setMultiProcess(boolean enabled) {
        multiProcess = enabled;
    }

    public static boolean isMultiProcessMode() {
        return multiProcess;
    }
}
