// Stand-in for the push SDK's logger (the push server is not rebuilt): hands on to android.util.Log.
package com.qihoo.pushsdk.utils;

public class LogUtils {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
