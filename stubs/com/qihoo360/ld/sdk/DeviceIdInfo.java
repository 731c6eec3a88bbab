// Stand-in for the device-id SDK (a device service, not rebuilt).
package com.qihoo360.ld.sdk;

public class DeviceIdInfo {
    private final boolean supported;
    private final String oaid;

    DeviceIdInfo(boolean supported, String oaid) {
        this.supported = supported;
        this.oaid = oaid;
    }

    public boolean isSupported() {
        return supported;
    }

    public String getOAID() {
        return oaid;
    }
}
