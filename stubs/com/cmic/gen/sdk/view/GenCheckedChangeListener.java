// Stand-in for the mobile carrier's one-tap login SDK (a sign-in service, not rebuilt).
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenCheckedChangeListener {
    void onCheckedChanged(boolean checked);
}
