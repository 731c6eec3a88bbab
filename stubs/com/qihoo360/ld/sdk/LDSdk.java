// Stand-in for the device-id SDK (a device service, not rebuilt): the device id and the OAID are
// made once per device and kept in preferences; in safe mode with the OAID disabled the OAID is
// reported as unsupported. The OAID answer comes on a background thread, as from the device.
package com.qihoo360.ld.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class LDSdk {
    private static Context context;
    private static LDConfig config;

    public static synchronized void init(Context ctx, LDConfig ldConfig) {
        context = ctx.getApplicationContext();
        config = ldConfig;
    }

    public static synchronized void disableSafeMode() {
        if (config != null) config.safeMode = false;
    }

    public static synchronized boolean isCloudConfigReady() {
        return config != null;
    }

    public static synchronized String getDeviceId() {
        return context == null ? null : stored("device_id");
    }

    public static void getOAID(DeviceIdCallback callback) {
        final boolean blocked;
        synchronized (LDSdk.class) {
            blocked = config == null || (config.safeMode && !config.oaidInSafeMode);
        }
        new Thread(() -> callback.onValue(blocked ? new DeviceIdInfo(false, "") : new DeviceIdInfo(true, stored("oaid")))).start();
    }

    private static synchronized String stored(String key) {
        SharedPreferences prefs = context.getSharedPreferences("ld_sdk", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }
}
