// Stand-in for the JediData analytics service (not the service): writes what it is told to the log, tag "JediData".
package com.almevia.jedidata;

import android.content.Context;
import android.util.Log;

public class JediData {

    private static final String TAG = "JediData";

    public static void init(Context context, String appId, String channel, boolean debug) {
        Log.i(TAG, "init " + appId + " " + channel + " debug=" + debug);
    }

    public static void setPushId(String pushId) {
        Log.i(TAG, "setPushId " + pushId);
    }

    public static void JediDataCreateRole(String loginId, String serverId, String roleId, String level) {
        Log.i(TAG, "createRole " + loginId + " " + serverId + " " + roleId + " " + level);
    }

    public static void JediDataEnterGame(String loginId, String serverId, String roleId, String level, String vip, String roleName) {
        Log.i(TAG, "enterGame " + loginId + " " + serverId + " " + roleId + " " + level + " " + vip + " " + roleName);
    }

    public static void JediDataUpdateLevel(String loginId, String serverId, String roleId, String level) {
        Log.i(TAG, "updateLevel " + loginId + " " + serverId + " " + roleId + " " + level);
    }
}
