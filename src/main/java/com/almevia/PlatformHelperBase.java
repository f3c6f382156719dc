/*
 * Contract that each channel integration fills in. It covers initialisation, login and account
 * switching through LoginCallback, payment through PayCallback, role info submission, SDK exit
 * checks, and forwarding of each Activity lifecycle event. Most requests take a JSON string, and
 * most getters hand strings back.
 */
package com.almevia;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 各渠道平台实现的接口，MyPlatform 通过它调用渠道 SDK
 */
public abstract class PlatformHelperBase {

    public abstract void init(Activity activity);

    public abstract String getTalkingDataChannel();

    public abstract String getPlatformName(String jsonParams);

    public abstract String getPlatformChannel(String jsonParams);

    public abstract void doLogin(String jsonParams, LoginCallback callback);

    public abstract String PlatformIsNeedSdkExit(String callbackStr);

    public abstract void PlatformDoSdkExit(String callbackStr);

    public abstract void doSwitchAccount(String jsonParams, LoginCallback callback);

    public abstract void doPay(String params, PayCallback payCallback);

    public abstract String getMainServerUrl();

    /**
     * Unlike the other requests, the two role-info methods take an already parsed JSONObject
     * rather than a JSON string.
     */
    public abstract void submitUinfo(JSONObject jsonParams);

    public abstract void createUinfo(JSONObject jsonParams);

    public abstract void onStart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onPause(Activity activity);

    /**
     * Spelled onDestory; GameActivity.onDestroy reaches implementations through
     * MyPlatform.onDestory, so overrides must keep this spelling.
     */
    public abstract void onDestory(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract String getLogoType(String jsonParams);
}
