// Stand-in for the mobile carrier's one-tap login SDK (a sign-in service, not rebuilt).
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenCheckBoxListener {
    void onLoginClick(Context context, JSONObject result);
}
