// Stand-in for the device-id SDK's configuration (a device service, not rebuilt).
package com.qihoo360.ld.sdk;

public class LDConfig {
    String appkey;
    boolean safeMode;
    boolean oaidInSafeMode = true;
    boolean androidIdInSafeMode = true;
    boolean processLock = true;
    boolean msaSdk = true;

    public LDConfig setAppkey(String appkey) { this.appkey = appkey; return this; }
    public LDConfig disableProcessLock() { processLock = false; return this; }
    public LDConfig disableAndroidIdInSafeMode() { androidIdInSafeMode = false; return this; }
    public LDConfig disableOaidInSafeMode() { oaidInSafeMode = false; return this; }
    public LDConfig enableSafeMode() { safeMode = true; return this; }
    public LDConfig disableMsaSdk() { msaSdk = false; return this; }
}
