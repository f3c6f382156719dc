/*
 * Bare service that does nothing itself and refuses binding by returning null.
 */
package com.getui.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送服务的宿主服务，由推送 SDK 启动
 */
public class CustomPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
