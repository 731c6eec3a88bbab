/*
 * Bridges a Flutter method channel named "qdas_sdk" to the QHStatAgent statistics SDK and the
 * LDSdk SDK. onAttachedToEngine registers this object as the handler and keeps the application
 * context in a static field. onMethodCall maps each method name to a private helper, which casts
 * entries of a positional argument list and forwards them. It replies success, notImplemented for
 * unknown names, or an error when a helper throws. initCommon calls MMKV.initialize, and the MMKV
 * keys qdas_safe_mode, qdas_channel and qdas_oaid hold the safe flag, channel and OAID across
 * launches.
 */
package com.qihoo.sdk.report.qdas_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.qihoo.sdk.report.QHConfig;
import com.qihoo.sdk.report.QHStatAgent;
import com.qihoo360.ld.sdk.DeviceIdCallback;
import com.qihoo360.ld.sdk.DeviceIdInfo;
import com.qihoo360.ld.sdk.LDConfig;
import com.qihoo360.ld.sdk.LDSdk;
import com.tencent.mmkv.MMKV;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * QdasSdkPlugin
 */
public class QdasSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Tag used for every io.flutter Log call in this class.
     */
    private static String TAG = "QHStatAgent_Flutter_SDK";
    /**
     * Static application context, set by onAttachedToEngine or setContext; onMethodCall refuses to
     * run while it is still null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Static, so initCommon's body runs at most once per process even across several engines; it
     * is set before the appkey is read, so a later failure inside initCommon still blocks a second
     * attempt.
     */
    private static boolean hasInitialized;
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Caches a non-empty OAID under qdas_oaid so getOAID can answer from MMKV; a null idInfo or an
     * empty OAID leaves the cache untouched, so getOAID keeps returning null and keeps calling
     * updateOAID.
     */
    DeviceIdCallback deviceIdCallback = new DeviceIdCallback() {
        @Override
        public void onValue(DeviceIdInfo idInfo) {
            if (idInfo == null) {
                return;
            }
            try {
                Log.d(TAG, "oaid.supported: " + idInfo.isSupported());
                Log.d(TAG, "oaid: " + idInfo.getOAID());
                String oaid = idInfo.getOAID();
                if (!TextUtils.isEmpty(oaid)) {
                    MMKV.defaultMMKV().putString("qdas_oaid", oaid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name must equal the one the Dart side opens, or no calls arrive here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "qdas_sdk");
        channel.setMethodCallHandler(this);
        // The application context outlives any activity, which is why holding it statically is
        // acceptable; each attach overwrites it.
        sContext = flutterPluginBinding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is cleared; sContext and hasInitialized stay set, so a later attach in
        // the same process skips initialization.
        channel.setMethodCallHandler(null);
    }

    /**
     * Expects arguments[0] to be the appkey string. MMKV is initialized first because the safe
     * flag is read from it, and LDSdk is set up before QHConfig and QHStatAgent get the appkey and
     * channel.
     */
    private void initCommon(List arguments) {
        if (hasInitialized) return;
        MMKV.initialize(sContext);
        hasInitialized = true;
        String appkey = (String) arguments.get(0);
        boolean safe = true;
        try {
            // Defaults to true when the key is absent or the read fails, so a fresh install starts
            // in safe mode until exitSafeMode stores false.
            safe = MMKV.defaultMMKV().getBoolean("qdas_safe_mode", true);
        } catch (Exception e) {
        }
        initRadarSdk(appkey, safe);
        QHConfig.setAppkey(sContext, appkey);
        // Only true is passed here; when safe is false, QHConfig's default safe setting is left
        // unchanged.
        if (safe) {
            QHConfig.setDefaultSafeModel(sContext, safe);
        }
        QHStatAgent.setChannel(sContext, getChannel());
        QHStatAgent.onError(sContext);

        QHStatAgent.init(sContext);
        // Outside safe mode, a missing cached OAID starts a fetch; the result arrives through
        // deviceIdCallback, not as a return value.
        if (!safe) {
            String oaid = getOAID();
            if (oaid == null) updateOAID();
        }
    }

    /**
     * The appkey is always set and the process lock always disabled; safe mode also disables
     * Android ID and OAID collection, and below API 23 the MSA SDK is turned off.
     */
    private void initRadarSdk(String appkey, boolean isSafe) {
        LDConfig ldConfig = new LDConfig()
                .setAppkey(appkey)
                .disableProcessLock();

        if (isSafe) {
            ldConfig.disableAndroidIdInSafeMode().disableOaidInSafeMode().enableSafeMode();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ldConfig.disableMsaSdk();
        }
        LDSdk.init(sContext, ldConfig);
    }

    private void exitSafeMode() {
        if (QHConfig.isSafeModel(sContext)) {
            // Storing false makes the next launch's initCommon read safe as false; QHConfig is
            // changed only when it reports safe mode, while LDSdk.disableSafeMode runs every time.
            MMKV.defaultMMKV().putBoolean("qdas_safe_mode", false);
            QHConfig.setDefaultSafeModel(sContext, false);
        }
        LDSdk.disableSafeMode();
    }

    private void upload() {
        QHStatAgent.upload(sContext);
    }

    /**
     * Expects arguments [errorLabel, message]; a shorter list throws IndexOutOfBoundsException,
     * which onMethodCall reports as an error.
     */
    private void onError(List arguments) {
        String errorLabel = (String) arguments.get(0);
        String message = (String) arguments.get(1);
        QHStatAgent.onError(sContext, errorLabel, message);
    }

    private void onAccountLogout() {
        QHStatAgent.onAccountLogout();
    }

    /**
     * Expects arguments [userAccount, accountType].
     */
    private void onAccountLoginWithProvider(List arguments) {
        String userAccount = (String) arguments.get(0);
        String accountType = (String) arguments.get(1);
        QHStatAgent.onAccountLogin(userAccount, accountType);
    }

    private void onAccountLogin(List arguments) {
        String userAccount = (String) arguments.get(0);
        QHStatAgent.onAccountLogin(userAccount);
    }

    private void onPageEnd(List arguments) {
        String pageName = (String) arguments.get(0);
        QHStatAgent.onPageEnd(sContext, pageName);
    }

    private void onPageStart(List arguments) {
        String pageName = (String) arguments.get(0);
        QHStatAgent.onPageStart(sContext, pageName);
    }

    /**
     * Passes true to openActivityDurationTrack; setPageCollectionModeManual below passes false.
     */
    private void setPageCollectionModeAuto() {
        QHStatAgent.openActivityDurationTrack(sContext, true);
    }

    private void setPageCollectionModeManual() {
        QHStatAgent.openActivityDurationTrack(sContext, false);
    }

    /**
     * arguments[0] is the event id and an optional arguments[1] a map; with a single argument,
     * null is passed as values. The map cast is unchecked, so its entries are not verified here.
     */
    private void onEvent(List arguments) {
        String eventId = (String) arguments.get(0);
        Map<String, String> values = null;
        if (arguments.size() > 1) {
            values = (Map<String, String>) arguments.get(1);
        }
        QHStatAgent.onEvent(sContext, eventId, values);
    }

    private void setLogEnable(List arguments) {
        // A null argument fails on unboxing; onMethodCall catches it and replies an error.
        boolean isLog = (Boolean) arguments.get(0);
        QHStatAgent.setLoggingEnabled(isLog);
    }

    private String getM2() {
        return QHStatAgent.getM2(sContext);
    }

    /**
     * Tries the cached qdas_channel value first. If it is empty, the asset cid.dat is read whole,
     * trimmed and cached when non-empty. Returns null or empty if neither source yields a name;
     * read errors are swallowed.
     */
    private String getChannel() {
        String channelName = null;
        try {
            channelName = MMKV.defaultMMKV().getString("qdas_channel", null);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(channelName)) {
            InputStream inputStream = null;
            try {
                inputStream = sContext.getAssets().open("cid.dat");
                // The buffer is sized by available() and filled with one read call.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer, 0, buffer.length);
                // Decoded with the platform default charset; trim strips surrounding whitespace
                // such as a trailing newline.
                channelName = new String(buffer).trim();
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (!TextUtils.isEmpty(channelName)) {
                MMKV.defaultMMKV().putString("qdas_channel", channelName);
            }
        }
        return channelName;
    }

    /**
     * Returns whatever LDSdk.getDeviceId() gives, unchanged.
     */
    private String getIMEI() {
        return LDSdk.getDeviceId();
    }

    private void updateOAID() {
        Log.d(TAG, "oaid update status:" + LDSdk.isCloudConfigReady());
        // When the cloud config is not ready nothing is requested; a later getOAID call with an
        // empty cache tries again.
        if (LDSdk.isCloudConfigReady()) {
            LDSdk.getOAID(deviceIdCallback);
        }
    }

    /**
     * Returns null when the key is absent or MMKV throws, for example before MMKV.initialize has
     * run.
     */
    private String getOAID() {
        String oaid = null;
        try {
            oaid = MMKV.defaultMMKV().getString("qdas_oaid", null);
        } catch (Exception e) {
        }
        return oaid;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (sContext == null) {
            // Thrown outside the try below, so it is not turned into result.error but propagates
            // to the channel's dispatcher.
            throw new RuntimeException(" context is null  please call QdasSdkPlugin.setContext(this) in Application.onCreate()");
        }
        try {
            // Methods without arguments receive null, which the cast accepts; a non-list argument
            // throws ClassCastException and is reported through result.error.
            List arguments = (List) call.arguments;
            switch (call.method) {
                case "initCommon":
                    initCommon(arguments);
                    result.success(null);
                    break;
                case "getPlatformVersion":
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                    break;
                case "getM2":
                    result.success(getM2());
                    break;
                case "getChannel":
                    result.success(getChannel());
                    break;
                case "onEvent":
                    onEvent(arguments);
                    result.success(null);
                    break;
                case "setLogEnable":
                    setLogEnable(arguments);
                    result.success(null);
                    break;
                case "upload":
                    upload();
                    result.success(null);
                    break;
                case "onAccountLogin":
                    onAccountLogin(arguments);
                    result.success(null);
                    break;
                case "onAccountLoginWithProvider":
                    onAccountLoginWithProvider(arguments);
                    result.success(null);
                    break;
                case "onAccountLogout":
                    onAccountLogout();
                    result.success(null);
                    break;
                case "onPageStart":
                    onPageStart(arguments);
                    result.success(null);
                    break;
                case "onPageEnd":
                    onPageEnd(arguments);
                    result.success(null);
                    break;
                case "setPageCollectionModeManual":
                    setPageCollectionModeManual();
                    result.success(null);
                    break;
                case "setPageCollectionModeAuto":
                    setPageCollectionModeAuto();
                    result.success(null);
                    break;
                case "onError":
                    onError(arguments);
                    result.success(null);
                    break;
                case "exitSafeMode":
                    exitSafeMode();
                    result.success(null);
                    break;
                case "getOAID": {
                    String oaid = getOAID();
                    // Replies with the cached value first, possibly null, then starts a fetch, so
                    // an early call can return null and a later one the value stored by
                    // deviceIdCallback.
                    result.success(oaid);
                    if (oaid == null) {
                        updateOAID();
                    }
                }
                break;
                case "getIMEI": {
                    String imei = getIMEI();
                    result.success(imei);
                }
                break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onMethodCall", e);
            // Any helper failure, such as a bad cast, a missing index or an MMKV error, becomes
            // error code "onMethodCall" with e.toString() as the message.
            result.error("onMethodCall", e.toString(), null);
        }

    }

    /**
     * Lets the host app supply a context before any engine attaches; only the application context
     * is kept.
     */
    public static void setContext(Context context) {
        QdasSdkPlugin.sContext = context.getApplicationContext();
    }
}
