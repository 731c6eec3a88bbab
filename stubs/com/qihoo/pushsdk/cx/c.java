// Stand-in for the push SDK's message receiver base (the push server is not rebuilt). The agent,
// and the host playing the push server, reach the app's receiver by a broadcast to this package;
// onReceive dispatches by type: a connected, b disconnected, d notification arrived, e clicked,
// f pass-through message, g alias result, h token.
package com.qihoo.pushsdk.cx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.manufacturer.PushMessageModel;

public abstract class c extends BroadcastReceiver {
    public static final String ACTION = "com.qihoo.pushsdk.action.MESSAGE";
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    public static final int ARRIVED = 3;
    public static final int CLICKED = 4;
    public static final int PASS_THROUGH = 5;
    public static final int ALIAS = 6;
    public static final int TOKEN = 7;

    public static void send(Context context, int type, PushMessageModel message) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessageModel message = (PushMessageModel) intent.getSerializableExtra("message");
        switch (intent.getIntExtra("type", 0)) {
            case CONNECTED: a(context); break;
            case DISCONNECTED: b(context); break;
            case ARRIVED: d(context, message); break;
            case CLICKED: e(context, message); break;
            case PASS_THROUGH: f(context, message); break;
            case ALIAS: g(context, message); break;
            case TOKEN: h(context, message); break;
            default: break;
        }
    }

    public abstract void a(Context context);

    public abstract void b(Context context);

    public abstract void d(Context context, PushMessageModel message);

    public abstract void e(Context context, PushMessageModel message);

    public abstract void f(Context context, PushMessageModel message);

    public abstract void g(Context context, PushMessageModel message);

    public abstract void h(Context context, PushMessageModel message);
}
