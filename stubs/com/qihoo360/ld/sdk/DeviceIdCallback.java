// Stand-in for the device-id SDK (a device service, not rebuilt).
package com.qihoo360.ld.sdk;

public interface DeviceIdCallback {
    void onValue(DeviceIdInfo info);
}
