// Stand-in for the push SDK's client agent (the push server is not rebuilt): start connects and
// reports a token, stop disconnects, setAlias reports the alias result, each by broadcast to the
// app's receiver. An alias can only be set while connected.
package com.qihoo.pushsdk.cx;

import android.content.Context;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.utils.LogUtils;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;

public class PushClientAgent {
    private static final PushClientAgent INSTANCE = new PushClientAgent();

    private boolean connected;
    private boolean needRestart;
    private boolean debugLog;

    public static PushClientAgent getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(Context context, boolean enabled) {
        debugLog = enabled;
    }

    public void setSupportFCMPush(Context context, boolean supported) {
        log("FCM push " + (supported ? "on" : "off"));
    }

    public void setNeedRestart(boolean restart) {
        needRestart = restart;
    }

    public synchronized void start(Context context) {
        SharePreferenceUtils.getInstance(context).setPushSwitchValue(true);
        if (connected) return;
        connected = true;
        log("connected");
        c.send(context, c.CONNECTED, null);
        PushMessageModel token = new PushMessageModel();
        token.token = "QP" + PushClientConfig.getDeviceId(context);
        c.send(context, c.TOKEN, token);
    }

    public synchronized void stop(Context context) {
        // The switch stays on when the agent is to restart, as after an engine detach.
        SharePreferenceUtils.getInstance(context).setPushSwitchValue(needRestart);
        if (!connected) return;
        connected = false;
        log("disconnected");
        c.send(context, c.DISCONNECTED, null);
    }

    /** A null alias deletes it. */
    public synchronized void setAlias(Context context, String alias) {
        PushMessageModel result = new PushMessageModel();
        result.alias = alias == null ? "" : alias;
        result.aliasSuccess = connected;
        log("alias '" + result.alias + "' " + (connected ? "set" : "refused: not connected"));
        c.send(context, c.ALIAS, result);
    }

    private void log(String message) {
        if (debugLog) LogUtils.d("PushClientAgent", message);
    }
}
