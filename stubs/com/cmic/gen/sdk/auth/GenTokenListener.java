// Stand-in for the mobile carrier's one-tap login SDK (a sign-in service, not rebuilt).
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
