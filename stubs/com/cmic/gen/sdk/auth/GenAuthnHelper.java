// Stand-in for the mobile carrier's one-tap login SDK (a sign-in service, not rebuilt). Operator
// and network come from the device; answers are the JSON shapes the SDK gives. loginAuth opens a
// stand-in auth page that the host can press (getAuthPage).
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

import carrierstub.SimNetwork;

public class GenAuthnHelper {
    private static final String TAG = "GenAuthnHelper";
    private static GenAuthnHelper instance;
    private static boolean debug;

    private Context context;
    private int overTime = 8000;
    private GenLoginPageInListener pageInListener;
    private GenAuthThemeConfig themeConfig;
    private AuthPage page;

    private GenAuthnHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    /**
     * The value is only written to the debug log, and nothing here ever times out, whereas the
     * carrier SDK uses it as the limit for its gateway requests.
     */
    public void setOverTime(int millis) {
        overTime = millis;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        themeConfig = config;
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        pageInListener = listener;
    }

    /** operatortype 0 none, 1 mobile, 2 unicom, 3 telecom; networktype 0 none, 1 data, 2 wifi, 3 both. */
    public JSONObject getNetworkType(Context ctx) {
        String op = SimNetwork.operator(ctx);
        boolean data = SimNetwork.mobileData(ctx);
        boolean wifi = SimNetwork.wifi(ctx);
        return json("operatortype", op.equals("CM") ? "1" : op.equals("CU") ? "2" : op.equals("CT") ? "3" : "0",
                "networktype", data && wifi ? "3" : data ? "1" : wifi ? "2" : "0");
    }

    /** Pre-fetches the number over the mobile gateway. */
    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener) {
        JSONObject refused = refusal(appId, appKey);
        log("getPhoneInfo timeout " + overTime);
        // Answers at once on the caller's thread without any network request; the carrier SDK
        // reaches its gateway over mobile data before replying.
        listener.onGetTokenComplete(0, refused != null ? refused
                : json("resultCode", "103000", "desc", "true", "securityphone", SimNetwork.maskedNumber(context)));
    }

    /** Opens the auth page; the token comes when the user presses login on it. */
    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        JSONObject refused = refusal(appId, appKey);
        if (refused != null) {
            if (pageInListener != null) pageInListener.onLoginPageInComplete(refused.optString("resultCode"), refused);
            listener.onGetTokenComplete(0, refused);
            return;
        }
        // No activity is started: the page is only this object, which the host drives through
        // getAuthPage. The carrier SDK launches its own authorization screen instead.
        page = new AuthPage(listener);
        log("auth page opened");
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete("200087", json("resultCode", "200087", "desc", "授权页成功拉起"));
        }
    }

    /** Closes the auth page; a login still waiting on it is answered as cancelled. */
    public void quitAuthActivity() {
        AuthPage closing = page;
        page = null;
        if (closing != null) {
            log("auth page closed");
            closing.tokenListener.onGetTokenComplete(0, json("resultCode", "200020", "desc", "用户取消登录"));
        }
    }

    /** The open auth page, or null. */
    public AuthPage getAuthPage() {
        return page;
    }

    private JSONObject refusal(String appId, String appKey) {
        if (!SimNetwork.validApp(appId, appKey)) {
            return json("resultCode", "103101", "desc", "appid或appkey错误");
        }
        if (!"CM".equals(SimNetwork.operator(context)) || !SimNetwork.mobileData(context)) {
            return json("resultCode", "103111", "desc", "网关取号失败：非移动数据网络");
        }
        return null;
    }

    private static void log(String message) {
        if (debug) Log.d(TAG, message);
    }

    static JSONObject json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The auth page: the app's content view, a privacy checkbox (unchecked at first) and the login button. */
    public class AuthPage {
        final GenTokenListener tokenListener;
        private boolean checked;

        AuthPage(GenTokenListener tokenListener) {
            this.tokenListener = tokenListener;
        }

        public View getContentView() {
            return themeConfig == null ? null : themeConfig.authContentView;
        }

        public void toggleChecked() {
            checked = !checked;
            if (themeConfig != null && themeConfig.checkedChangeListener != null) {
                themeConfig.checkedChangeListener.onCheckedChanged(checked);
            }
        }

        public void pressLogin() {
            JSONObject click = json("resultCode", checked ? "200060" : "200080");
            if (!checked) {
                if (themeConfig != null && themeConfig.checkBoxListener != null) {
                    themeConfig.checkBoxListener.onLoginClick(context, click);
                }
                return;
            }
            if (themeConfig != null && themeConfig.loginClickListener != null) {
                themeConfig.loginClickListener.onLoginClickStart(context, click);
            }
            page = null;
            tokenListener.onGetTokenComplete(0, json("resultCode", "103000", "desc", "成功",
                    "token", SimNetwork.newToken("CM")));
            if (themeConfig != null && themeConfig.loginClickListener != null) {
                themeConfig.loginClickListener.onLoginClickComplete(context, click);
            }
        }
    }
}
