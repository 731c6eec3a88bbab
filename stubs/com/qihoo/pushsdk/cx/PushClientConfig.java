// Stand-in for the push SDK's configuration (the push server is not rebuilt): the device id is
// made once and kept in the app's preferences.
package com.qihoo.pushsdk.cx;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushClientConfig {
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("qpush_sdk", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
