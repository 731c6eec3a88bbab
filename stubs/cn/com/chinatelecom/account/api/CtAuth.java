// Stand-in for the telecom one-tap login SDK (a sign-in service, not rebuilt). Operator and
// network come from the device; answers are the JSON shapes the SDK gives.
package cn.com.chinatelecom.account.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import carrierstub.SimNetwork;

public class CtAuth {
    /** Seconds that a telecom access code stays valid. */
    static final int EXPIRED_TIME = 3600;
    private static CtAuth instance;

    private Context context;
    private String appId;
    private String appSecret;

    public static synchronized CtAuth getInstance() {
        if (instance == null) {
            instance = new CtAuth();
        }
        return instance;
    }

    public void init(Context context, String appId, String appSecret, Object traceLogger) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public boolean isMobileDataEnabled() {
        return context != null && SimNetwork.mobileData(context);
    }

    /** "CM", "CU", "CT", or "UN". */
    public String getOperatorType() {
        return context == null ? "UN" : SimNetwork.operator(context);
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        try {
            JSONObject reply = new JSONObject();
            if (!SimNetwork.validApp(appId, appSecret)) {
                reply.put("result", -64001).put("msg", "appId或appSecret错误");
            } else if (!"CT".equals(getOperatorType()) || !isMobileDataEnabled()) {
                reply.put("result", -8001).put("msg", "非电信移动数据网络");
            } else {
                reply.put("result", 0).put("msg", "成功").put("data", new JSONObject()
                        .put("number", SimNetwork.maskedNumber(context))
                        .put("accessCode", SimNetwork.newToken("CT"))
                        .put("gwAuth", SimNetwork.newToken("GW"))
                        .put("expiredTime", EXPIRED_TIME));
            }
            listener.onResult(reply.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
