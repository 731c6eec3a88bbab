// Stand-in for the push SDK's preferences (the push server is not rebuilt): the user's push switch.
package com.qihoo.pushsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtils {
    private final SharedPreferences prefs;

    private SharePreferenceUtils(Context context) {
        prefs = context.getSharedPreferences("qpush_sdk", Context.MODE_PRIVATE);
    }

    public static SharePreferenceUtils getInstance(Context context) {
        return new SharePreferenceUtils(context);
    }

    public boolean getPushSwitchValue() {
        return prefs.getBoolean("push_switch", true);
    }

    public void setPushSwitchValue(boolean on) {
        prefs.edit().putBoolean("push_switch", on).apply();
    }
}
