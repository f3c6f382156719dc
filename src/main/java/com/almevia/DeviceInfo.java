/*
 * Collects the model, the persistent device id, the OS release, the package name, the language and
 * the caller's arg into one JSON object, and logs it under the tag "DeviceInfo".
 */
package com.almevia;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /** 游戏初始化完成时记录设备信息 */
    public static void logDeviceInfo(Activity activity, String arg) {
        try {
            JSONObject info = new JSONObject();
            info.put("model", AppUtils.getDeviceModel(activity));
            info.put("device_id", AppUtils.getDeviceUUID(activity));
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("package", AppUtils.getPackageName(activity));
            info.put("language", AppUtils.getLanguage());
            // With org.json, putting a null arg removes the key, so the logged object then has no
            // "arg".
            info.put("arg", arg);
            Log.i("DeviceInfo", info.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
