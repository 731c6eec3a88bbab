// Part of the stand-ins for the carriers' one-tap login SDKs (sign-in services, not rebuilt):
// what the three SDKs read from the device, the SIM's operator (MCC+MNC) and the connectivity.
package carrierstub;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.UUID;

public final class SimNetwork {
    /** "CM", "CU", "CT", or "UN" when there is no SIM or another operator's. */
    public static String operator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = tm == null ? null : tm.getSimOperator();
        if (mccMnc == null) return "UN";
        switch (mccMnc) {
            case "46000": case "46002": case "46007": return "CM";
            case "46001": case "46006": return "CU";
            case "46003": case "46011": return "CT";
            default: return "UN";
        }
    }

    public static boolean mobileData(Context context) {
        return connected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean wifi(Context context) {
        return connected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean connected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    /** The SIM's number with its middle hidden, as the gateways show it; "" when unknown. */
    public static String maskedNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        if (number == null || number.length() < 7) return "";
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** A fresh one-time token, as a gateway hands out. */
    public static String newToken(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    /** Blank credentials are refused by every gateway. */
    public static boolean validApp(String id, String secret) {
        return id != null && !id.trim().isEmpty() && secret != null && !secret.trim().isEmpty();
    }
}
