// Stand-in for the Unity engine's UnityPlayer (not the engine): UnitySendMessage writes the call to the log, tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + " " + message);
    }
}
