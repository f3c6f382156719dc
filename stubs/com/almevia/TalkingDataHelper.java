// Stand-in for the TalkingData analytics service (not the service): writes what it is told to the log, tag "TalkingData".
package com.almevia;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TalkingDataHelper {

    private static final String TAG = "TalkingData";

    public static void init(Context context, String channel) {
        Log.i(TAG, "init " + channel);
    }

    public static void setAccount(String accountId) {
        Log.i(TAG, "account " + accountId);
    }

    public static void setGameServer(String serverName) {
        Log.i(TAG, "server " + serverName);
    }

    public static void setLevel(int level) {
        Log.i(TAG, "level " + level);
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }
}
