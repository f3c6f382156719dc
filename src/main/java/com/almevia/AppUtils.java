/*
 * Static helpers that read device and app facts from the Context, the build info and the default
 * locale. getDeviceUUID stores a random id in private preferences so that the same value comes
 * back on every later call.
 */
package com.almevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belsano.helper.NBUtilResource;

import java.util.Locale;
import java.util.UUID;

public class AppUtils {

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /** 首次生成后保存，之后每次相同 */
    public static String getDeviceUUID(Context context) {
        // The id lives under key "uuid" in the private "device" preferences file, so clearing app
        // data produces a new one.
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** 读不到（无权限或无电话功能）时为空 */
    public static String getDeviceIMEI(Context context) {
        // A null device id and any exception, for example a SecurityException when phone-state
        // permission is missing, both give "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * getIdentifier returns 0 when this package has no layout of that name.
     */
    public static int getLayoutId(Context context, String name) {
        return NBUtilResource.getIdByName(context, "layout", name);
    }
}
