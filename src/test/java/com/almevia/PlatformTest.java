/*
 * Checks that MyPlatform answers the game's queries and passes its calls on, once GameTest has
 * started GameActivity and the SDK reports itself initialised. Each test reads what the code
 * leaves behind: services and activities the shadowed activity started, lines written to log tags,
 * and values the static bridge methods return. Some checks rely on state that outlives one
 * activity, such as a device id that must not change when a second GameActivity starts. Others
 * rely on waitFor idling the main looper so that work posted to the UI thread gets done.
 */
package com.almevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.almevia.p16s.cm.GameActivity;
import com.getui.push.CustomIntentService;
import com.getui.push.CustomPushService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PlatformTest extends GameTest {

    @Test
    public void initStartsPushAnalyticsAndSdk() {
        // Started services are queued in start order, so the push service must come before the
        // intent service; swapping the start order in the activity fails both assertions.
        Intent push = shadowOf(activity).getNextStartedService();
        assertEquals(CustomPushService.class.getName(), push.getComponent().getClassName());
        Intent intentService = shadowOf(activity).getNextStartedService();
        assertEquals(CustomIntentService.class.getName(), intentService.getComponent().getClassName());
        // contains is used rather than an index, since other lines may reach the same tags around
        // init.
        assertTrue(logs("TalkingData").contains("init cm"));
        assertTrue(logs("JediData").contains("init CN-p16s cm|cm debug=false"));
    }

    @Test
    public void platformAnswers() {
        // The bridge methods take an argument from the game that these answers do not depend on,
        // so null is passed.
        assertEquals("cm", MyPlatform.PlatformGetName(null));
        assertEquals("cm", MyPlatform.PlatformGetChannel(null));
        assertEquals("2", MyPlatform.getLogoType(null));
        assertEquals("0", MyPlatform.getGameConfig("Oversea"));
        assertEquals("1", MyPlatform.getGameConfig("NeedSdkExit"));
        assertEquals("0", MyPlatform.getGameConfig("CoverRelogin"));
        assertEquals("3", MyPlatform.getGameConfig("LogoType"));
        // getGameConfig answers per key and gives null for a key it does not know.
        assertNull(MyPlatform.getGameConfig("Other"));
        assertEquals("{\"DefaultLang\":\"zh-CN\",\"LangMode\":1}", MyPlatform.getSDKConfig(null));
        assertEquals("android", MyPlatform.getPlatformOS(null));
        assertEquals("CN", MyPlatform.getAppCountry(null));
        assertEquals("0", MyPlatform.PlatformIsCoverRelogin(null));
        assertEquals("0", MyPlatform.PlatformIsNeedSdkExit(null));
        assertEquals("http://p16scn.game.example", MyPlatform.getMainServerUrl(null));
        assertEquals("", MyPlatform.getDeviceIdfa(null));
    }

    @Test
    public void deviceAnswers() {
        assertEquals(Build.MODEL, MyPlatform.getDeviceModel(null));
        // The id must be equal on every call and must survive a second GameActivity being set up,
        // so code that makes a new id per activity fails here.
        String id = MyPlatform.getDeviceId(null);
        assertEquals(36, id.length());
        assertEquals(id, MyPlatform.getDeviceId(null));
        Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(id, MyPlatform.getDeviceId(null));
        assertEquals("com.almevia.p16s.cm", MyPlatform.getPackageName(null));
        assertEquals(Locale.getDefault().getLanguage(), MyPlatform.getLanguage(null));
        // the phone's id: empty without the permission, the id with it
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // The shadow hands out the set id only while the read phone state permission is granted;
        // without it getDeviceImei yields an empty string.
        phone.setDeviceId("861234567890123");
        phone.setReadPhoneStatePermission(false);
        assertEquals("", MyPlatform.getDeviceImei(null));
        phone.setReadPhoneStatePermission(true);
        assertEquals("861234567890123", MyPlatform.getDeviceImei(null));
    }

    @Test
    public void pushClientIdReachesTheGame() {
        // The first started service, the push service, is skipped. The second intent is the one
        // for the intent service, which hands a 32-character client id to the bridge once it is
        // created and started.
        shadowOf(activity).getNextStartedService();
        Intent intent = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(CustomIntentService.class, intent).create().startCommand(0, 1);
        String clientId = MyPlatform.getDevicePushId(null);
        assertEquals(32, clientId.length());
        // The same client id must reach the JediData tag as setPushId.
        assertTrue(logs("JediData").contains("setPushId " + clientId));
    }

    @Test
    public void clipboardText() throws Exception {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("code", "GIFT-2026"));
        assertEquals("GIFT-2026", MyPlatform.getClipBoardString());
        // the game calls from its own thread and gets the text read on the UI thread
        cm.setPrimaryClip(ClipData.newPlainText("code", "GIFT-2027"));
        // getClipBoardString is called off the main thread and reads the clipboard on the UI
        // thread, so the future is polled through waitFor, which idles the looper. Blocking on get
        // here would never finish.
        FutureTask<String> game = new FutureTask<>(MyPlatform::getClipBoardString);
        new Thread(game).start();
        waitFor(game::isDone);
        assertEquals("GIFT-2027", game.get());
    }

    @Test
    public void inAppPages() {
        // The service page url is built from the main server url, the model, the platform and the
        // device id, with the game's JSON fields added at the end. The lang value is not pinned,
        // so only the prefix and suffix are checked.
        MyPlatform.PlatformOpenKefu("{\"role_id\":\"7\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("url");
        assertTrue(url, url.startsWith("http://p16scn.game.example/p16s_kefu/client/main.php?pid=p16s&pltid=0&uphone="
                + Build.MODEL + "&platform=cm&deviceId=" + MyPlatform.getDeviceId(null) + "&lang="));
        assertTrue(url, url.endsWith("&role_id=7"));
        // The page must load the extra's url into a WebView placed as the first child of its
        // content view.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void gameInitSuccessLogsDeviceAndTime() throws Exception {
        // Sleeping 50 ms means the time from init to gameInitSuccess is at least 50, which
        // getInitTimeMillis must report.
        Thread.sleep(50);
        MyPlatform.gameInitSuccess("ver=1.2");
        assertTrue(Long.parseLong(MyPlatform.getInitTimeMillis(null)) >= 50);
        assertTrue(logs("DeviceInfo").get(0).contains("\"arg\":\"ver=1.2\""));
    }

    @Test
    public void copyAssetBundleZip() throws Exception {
        File copy = new File(activity.getFilesDir(), "AssetBundle.zip");
        MyPlatform.copyAssetBundleZip(copy.getPath());
        try (InputStream asset = activity.getAssets().open("AssetBundle.zip")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void callbackWithParams() {
        // A callback of the form Obj:OnShare reaches the Unity tag as Obj.OnShare followed by the
        // params. A callback without the colon sends nothing to Unity and logs an error under
        // MyPlatform instead.
        MyPlatform.doCallbackWithParams("{\"callback\":\"Obj:OnShare\"}", "{\"ok\":1}");
        assertEquals("Obj.OnShare {\"ok\":1}", logs("Unity").get(0));
        MyPlatform.doCallbackWithParams("{\"callback\":\"OnShare\"}", "{}");
        assertEquals(1, logs("Unity").size());
        assertTrue(logs("MyPlatform").contains("callback str:OnShare error"));
    }

    @Test
    public void lifecycleReachesTheSdk() {
        // Each lifecycle step must reach the SDK, which logs it under NB. The expected list starts
        // with the onStart and onResume from setup in startGame and carries the new intent's
        // action and the result codes 3 and 4.
        controller.pause().stop().restart().resume().newIntent(new Intent("push"));
        shadowOf(activity).callOnActivityResult(3, 4, null);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                "onResume", "onNewIntent Intent { act=push }", "onActivityResult 3 4", "onPause", "onStop", "onDestory"),
                logs("NB"));
    }
}
