/*
 * Service started with a client id extra; a non-null id is passed to MyPlatform.setDeviceID. The
 * service returns START_NOT_STICKY, so the system does not recreate it after it is killed.
 */
package com.getui.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.almevia.MyPlatform;
import com.igexin.sdk.PushManager;

/**
 * 接收推送 SDK 下发的 clientid，交给 MyPlatform
 */
public class CustomIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra is ignored.
        String clientId = intent == null ? null : intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
        if (clientId != null) {
            MyPlatform.setDeviceID(clientId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
