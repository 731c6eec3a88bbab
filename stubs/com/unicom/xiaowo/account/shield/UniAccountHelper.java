// Stand-in for the unicom one-tap login SDK (a sign-in service, not rebuilt). Operator and
// network come from the device; answers are the JSON shapes the SDK gives, with resultData as a
// JSON string.
package com.unicom.xiaowo.account.shield;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import carrierstub.SimNetwork;

public class UniAccountHelper {
    /** Seconds that a unicom access code stays valid. */
    static final int EXPIRES = 1800;
    private static UniAccountHelper instance;

    private Context context;
    private String appId;
    private String appSecret;

    public static synchronized UniAccountHelper getInstance() {
        if (instance == null) {
            instance = new UniAccountHelper();
        }
        return instance;
    }

    public void init(Context context, String appId, String appSecret) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Pre-login: the masked number and an access code. */
    public void login(int timeoutMillis, ResultListener listener) {
        listener.onResult(answer(true));
    }

    /** Authentication: an access code alone. */
    public void mobileAuth(int timeoutMillis, ResultListener listener) {
        listener.onResult(answer(false));
    }

    private String answer(boolean withMobile) {
        try {
            JSONObject reply = new JSONObject();
            if (!SimNetwork.validApp(appId, appSecret)) {
                return reply.put("resultCode", "1").put("resultMsg", "appId或appSecret错误").toString();
            }
            if (!"CU".equals(SimNetwork.operator(context)) || !SimNetwork.mobileData(context)) {
                return reply.put("resultCode", "1").put("resultMsg", "非联通移动数据网络").toString();
            }
            JSONObject data = new JSONObject()
                    .put("accessCode", SimNetwork.newToken("CU"))
                    .put("expires", EXPIRES);
            if (withMobile) data.put("mobile", SimNetwork.maskedNumber(context));
            return reply.put("resultCode", "0").put("resultMsg", "成功").put("resultData", data.toString()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
