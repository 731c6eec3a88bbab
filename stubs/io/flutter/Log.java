// Stand-in for the Flutter engine's io.flutter.Log (the engine is a host that is not to be had):
// it hands each line on to android.util.Log.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        android.util.Log.e(tag, message, tr);
    }
}
