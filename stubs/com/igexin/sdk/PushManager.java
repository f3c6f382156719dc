// Stand-in for the push service's PushManager (not the service): starts the given services,
// handing the intent service a client id it makes, in the extra EXTRA_CLIENT_ID.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static final String EXTRA_CLIENT_ID = "clientid";
    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public void registerPushIntentService(Context context, Class<?> serviceClass) {
        String clientId = UUID.randomUUID().toString().replace("-", "");
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_CLIENT_ID, clientId));
    }
}
