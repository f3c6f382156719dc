/*
 * Bridges the Unity game layer to the Android platform. Init must run first, because it stores the
 * Activity in sActivity and creates the PlatformHelper in sPlatformHelper, and most other static
 * methods call into that helper. Game-facing entry points take a string and return a string, often
 * null. Login, switch-account and pay read a "callback" value of the form object:method from their
 * JSON argument, and send a JSON result with code and msg to that Unity object through doCallback
 * when the helper answers. Lifecycle hooks forward Activity events to the helper, and two
 * timestamps measure startup until the game reports it is initialized.
 */
package com.almevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getui.push.CustomIntentService;
import com.getui.push.CustomPushService;
import com.igexin.sdk.PushManager;
import com.almevia.jedidata.JediData;
import com.belsano.main.BELSANO;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlatform {

    /**
     * Set only in Init, so Init must come before any method that delegates to it.
     */
    public static PlatformHelperBase sPlatformHelper;
    /**
     * Holds the value last given to setDeviceID and stays empty until that call.
     */
    private static String deviceID="";
    public static Activity sActivity;

    //启动时的时间戳
    private static long sLaunchTimeMillis;
    //sdk初始化花费的时间
    private static long sInitTimeMillis;

    public static void setDeviceID(String id)
    {
        deviceID = id;
        JediData.setPushId(deviceID);
    }

    /**
     * The argument is ignored; the result is the id last stored by setDeviceID, or "" if none was
     * stored yet.
     */
    public static String getDevicePushId(String arg) {
        return deviceID;
    }

	/**
	 * Order matters here. sLaunchTimeMillis is taken first so that gameInitSuccess measures the
	 * whole startup. The helper is created and initialized before the TalkingDataHelper and
	 * JediData setup, because both read the platform name or channel from it.
	 */
	public static void Init(Activity activity) {

	    sLaunchTimeMillis = System.currentTimeMillis();
		sActivity = activity;
		PushManager.getInstance().initialize(sActivity, CustomPushService.class);
        PushManager.getInstance().registerPushIntentService(sActivity, CustomIntentService.class);
		sPlatformHelper = new PlatformHelper();
		sPlatformHelper.init(sActivity);
		//talkingdata 初始化
		TalkingDataHelper.init(activity, sPlatformHelper.getTalkingDataChannel());
		//自动版本更新初始化
		AppUpdate appUpdate = new AppUpdate(activity);
		appUpdate.delDownloadFile();
        //JediData 初始化
        JediData.init(sActivity, "CN-p16s", PlatformGetName(null) + "|" + PlatformGetChannel(null),false);
	}

	/**
	 * Initialization is done by Init; this entry point does nothing and returns null.
	 */
	public static String PlatformInit(String args) {
        return null;
	}

	public static String PlatformGetName(String arg) {
		return sPlatformHelper.getPlatformName(arg);
	}

	public static String PlatformGetChannel(String arg) {
		return sPlatformHelper.getPlatformChannel(arg);
	}

	/**
	 * arg must be JSON with a "callback" string, and the whole arg is passed on to the helper as
	 * well. The method returns null at once, and the result reaches Unity later through
	 * doCallback. A success sends code 1 with login_id, login_session, login_type and msg
	 * "success"; a failure sends code 0 with the error text as msg.
	 */
	public static String PlatformLogin(String arg) throws Exception{
		JSONObject jsonObject = getJsonObjectFromString(arg);
		final String callbackStr = jsonObject.getString("callback");

		sPlatformHelper.doLogin(arg, new LoginCallback() {
            @Override
            public void loginSuccess(String loginId, String loginSession, String loginType) {
                JSONObject ob = new JSONObject();
                try {
                    ob.put("code", 1);
                    ob.put("login_id", loginId);
                    ob.put("login_session", loginSession);
                    ob.put("login_type", loginType);
                    ob.put("msg", "success");
                    doCallback(callbackStr, ob.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void loginFail(String errorMsg) {
                Log.e("MyPlatform", errorMsg);
                JSONObject ob = new JSONObject();
                try {
                    ob.put("code", 0);
                    ob.put("msg", errorMsg);
                    doCallback(callbackStr, ob.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

		return null;
	}

	/**
	 * The answer comes from the helper, not from the LogoType key of getGameConfig.
	 */
	public static String getLogoType(String arg) {
		return sPlatformHelper.getLogoType(arg);
	}

	//回调callbackinfo doFuction:callbackName params
	public static void doCallbackWithParams(String callbackStr,String params) {
		// Unlike doCallback, callbackStr here is a JSON object whose "callback" field holds the
		// object:method string; params are forwarded unchanged.
		JSONObject jsonObject = getJsonObjectFromString(callbackStr);
		try {
			String callback = jsonObject.getString("callback");
			doCallback(callback, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String PlatformIsNeedSdkExit(String arg) {
		return sPlatformHelper.PlatformIsNeedSdkExit(arg);
	}

	/**
	 * Returns null at once; the helper posts the exit request to the UI thread.
	 */
	public static String PlatformDoSdkExit(String callbackStr) {
		sPlatformHelper.PlatformDoSdkExit(callbackStr);
		return null;
	}

	/**
	 * Keeps its value between calls. When the clipboard has no clip or no text, the task below
	 * returns early and the text from an earlier read is returned.
	 */
	private static String sClipboardText="";
	/**
	 * Clipboard access runs on the UI thread through runOnUiThread, and the calling thread blocks
	 * on read.get() until that task has finished, so sClipboardText is up to date when it is
	 * returned. Called from the UI thread itself, runOnUiThread runs the task immediately. If
	 * get() throws, the error is printed and the current stored value is returned.
	 */
	public static String getClipBoardString() {
	    FutureTask<Void> read = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {

                ClipboardManager cm = (ClipboardManager) sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData cd = cm.getPrimaryClip();
                if (cd == null) return;
                // Only the first item of the clip is read.
                ClipData.Item item = cd.getItemAt(0);
                if (item == null) return;
                if (item.getText() == null) return;

                sClipboardText = item.getText().toString();
            }
        }, null);
        sActivity.runOnUiThread(read);
        try {
            read.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sClipboardText;
	}

	/**
	 * Recognised keys are Oversea, NeedSdkExit, CoverRelogin and LogoType; any other key returns
	 * null. Only NeedSdkExit depends on runtime state: it returns "1" when
	 * BELSANO.getInstance().isExitGame() is true and "0" otherwise.
	 */
	public static String getGameConfig(String arg) {
		if (arg.equals("Oversea")) {
			return "0";
		} else if (arg.equals("NeedSdkExit")) {
            if(BELSANO.getInstance().isExitGame())
            {
                return "1";
            }
            else
            {
                return "0";
            }
		} else if(arg.equals("CoverRelogin")) {
			return "0";
		} else if (arg.equals("LogoType")) {
			return "3";
		}
		return null;
	}

	public static String afLogEvent(String arg) {
		return null;
	}

	/**
	 * Uses the same request and result format as PlatformLogin. The helper logs out first and then
	 * starts a new login with the same callback.
	 */
	public static String PlatformSwitchAccount(String arg) throws JSONException {
		JSONObject jsonObject = getJsonObjectFromString(arg);
		final String callbackStr = jsonObject.getString("callback");

		sPlatformHelper.doSwitchAccount(arg, new LoginCallback() {
			@Override
			public void loginSuccess(String loginId, String loginSession, String loginType) {
				JSONObject ob = new JSONObject();
				try {
					ob.put("code", 1);
					ob.put("login_id", loginId);
					ob.put("login_session", loginSession);
					ob.put("login_type", loginType);
					ob.put("msg", "success");
					doCallback(callbackStr, ob.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void loginFail(String errorMsg) {
				Log.e("MyPlatform", errorMsg);
				JSONObject ob = new JSONObject();
				try {
					ob.put("code", 0);
					ob.put("msg", errorMsg);
					doCallback(callbackStr, ob.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		return null;
	}


	/**
	 * arg needs both "callback" and "otherParams". Only otherParams, itself a JSON string, goes to
	 * the helper. The code and message from payFinish are sent back unchanged as code and msg.
	 */
	public static String PlatformPay(String arg) throws JSONException {
		JSONObject jsonObject = getJsonObjectFromString(arg);
		final String callbackStr = jsonObject.getString("callback");
		String paramsStr = jsonObject.getString("otherParams");

		sPlatformHelper.doPay(paramsStr, new PayCallback() {
            @Override
            public void payFinish(int code, String result) {
                JSONObject ob = new JSONObject();
                try {
                    ob.put("code", code);
                    ob.put("msg", result);
                    doCallback(callbackStr, ob.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
		return null;
	}

	/**
	 * Each key of the JSON arg is appended as &key=value after the fixed query, with the value
	 * URI-encoded, so {"uid":"a b"} adds &uid=a%20b. The fixed part carries the device model,
	 * platform name, device id, and the default locale's language and country. If arg is not valid
	 * JSON, the error is printed and no page opens.
	 */
	public static String PlatformOpenKefu(String arg) {
		try {
			JSONObject jsonObject = new JSONObject(arg);
			Iterator<String> iterator = jsonObject.keys();
			String str = "";
			while (iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.getString(key);
				str += ("&" + key + "=" + Uri.encode(value));
			}
			String kefuUrl = "http://p16scn.game.example/p16s_kefu/client/main.php?";
			String lan = Locale.getDefault().getLanguage();
			String country = Locale.getDefault().getCountry();
			String customParams = String.format("pid=p16s&pltid=0&uphone=%s&platform=%s&deviceId=%s&lang=%s&country=%s%s", getDeviceModel(null), PlatformGetName(null), getDeviceId(null), lan, country, str);
			String targetUrl = kefuUrl + customParams;
			openUrlInApp(targetUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Needs server_id, server_name, role_id and role_level, and the last two must be readable as
	 * integers. The analytics account id joins server and role with an underscore, so server "s3"
	 * and role 1024 give "s3_1024". A missing field stops the method before anything is reported.
	 * The helper then gets the whole JSON object and reads further fields from it.
	 */
	public static String PlatformSubmitUinfo(String arg) {
		try {
			JSONObject jsonObject = new JSONObject(arg);
			String serverId = jsonObject.getString("server_id");
			String serverName = jsonObject.getString("server_name");
			int roleId = jsonObject.getInt("role_id");
			int level = jsonObject.getInt("role_level");

			String accountId = String.format("%s_%d", serverId, roleId);
			TalkingDataHelper.setAccount(accountId);
			TalkingDataHelper.setGameServer(serverName);
			TalkingDataHelper.setLevel(level);
			sPlatformHelper.submitUinfo(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reports the same analytics values as PlatformSubmitUinfo. The helper only marks that a role
	 * was created, and the SDK create-role report is sent by the next submit.
	 */
	public static String PlatformCreateUinfo(String arg) {
		try {
			JSONObject jsonObject = new JSONObject(arg);
			String serverId = jsonObject.getString("server_id");
			String serverName = jsonObject.getString("server_name");
			int roleId = jsonObject.getInt("role_id");
			int level = jsonObject.getInt("role_level");

			String accountId = String.format("%s_%d", serverId, roleId);
			TalkingDataHelper.setAccount(accountId);
			TalkingDataHelper.setGameServer(serverName);
			TalkingDataHelper.setLevel(level);
			sPlatformHelper.createUinfo(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String PlatformCompleteGuide(String arg) {
		return null;
	}

	public static String onGameLogout(String arg) {

		return null;
    }

    /**
     * sInitTimeMillis becomes the time since Init started. For example, Init at 1000 ms and this
     * call at 4500 ms give 3500, which getInitTimeMillis returns as "3500"; before this call that
     * method returns "0".
     */
    public static String gameInitSuccess(String arg) {

        //更新初始化耗时
        sInitTimeMillis = System.currentTimeMillis() - sLaunchTimeMillis;

        //初始化完成，发送设备信息
        DeviceInfo.logDeviceInfo(sActivity, arg);

        return null;
    }

    public static  String getInitTimeMillis(String arg) {
        return String.valueOf(sInitTimeMillis);
    }

    public static String PlatformIsCoverRelogin(String arg) {
	    return "0";
	}

	public static String PlatformLogEvent(String msg) throws JSONException {
		return null;
	}

	/**
	 * Builds the JSON text {"DefaultLang":"zh-CN","LangMode":1} by string concatenation.
	 */
	public static String getSDKConfig(String arg) {
        String defaultlanguage = "zh-CN";
		String s = "{\"DefaultLang\":\"" + defaultlanguage + "\"," + "\"LangMode\":" + 1 + "}";
		return s;
	}

	public static String getDeviceModel(String arg) {
		return AppUtils.getDeviceModel(sActivity);
	}

	public static String getDeviceId(String arg) {
		return AppUtils.getDeviceUUID(sActivity);
	}

	public static String getPackageName(String arg) {
		return AppUtils.getPackageName(sActivity);
	}


	public static String getDeviceImei(String arg) {
		return AppUtils.getDeviceIMEI(sActivity);
	}

	public static String getLanguage(String arg) {

		return AppUtils.getLanguage();
	}

	/**
	 * Opens the URL inside the app's WebViewActivity, passing it as the "url" extra; openUrl below
	 * does nothing.
	 */
	public static String openUrlInApp(String url) {
		Intent intent = new Intent(sActivity, WebViewActivity.class);
		intent.putExtra("url", url);
		sActivity.startActivity(intent);
		return null;
	}

	public static String openUrl(String arg) {
        return null;
    }

	public static String getMainServerUrl(String arg) {
		return sPlatformHelper.getMainServerUrl();
	}

	public static String getDeviceIdfa(String arg) {
		return "";
	}

	public static String getPlatformOS(String arg) {
		return "android";
	}

    /**
     * url, mode and force are all required. mode 1 maps to "apk", mode 2 to "web", and any other
     * value to "other"; force is passed through as an int.
     */
    public static String doPackageUpdate(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			String url = jsonObject.getString("url");
			int mode = jsonObject.getInt("mode");
			int force = jsonObject.getInt("force");
			String typeStr;
			if (mode == 1)
				typeStr = "apk";
			else if (mode == 2)
				typeStr = "web";
			else
				typeStr = "other";
			AppUpdate appUpdate = new AppUpdate(sActivity);
			appUpdate.callUpdate(url, typeStr, null, force, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getAppCountry(String arg) {
		return "CN";
	}

	
	/**
	 * Parse errors are printed and null is returned, so callers get null for text that is not a
	 * JSON object.
	 */
	private static JSONObject getJsonObjectFromString(String paramsStr) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(paramsStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * callbackStr has the form GameObject:method, and the first two parts name the Unity object
	 * and method that receive params. A string without a colon is logged and dropped. Extra parts
	 * are ignored, so "Main:OnLogin:x" still calls OnLogin on Main.
	 */
	private static void doCallback(String callbackStr,String params) {
		String[] infos = callbackStr.split(":");
		if (infos.length < 2) {
			Log.e("MyPlatform", "callback str:" + callbackStr + " error");
			return;
		}
		
		UnityPlayer.UnitySendMessage(infos[0], infos[1], params);
	}
	/**
	 * Each lifecycle hook forwards to the helper; onResume and onPause also notify
	 * TalkingDataHelper before the helper.
	 */
	public static void onStart(Activity activity) {
		sPlatformHelper.onStart(activity);
	}

	public static void onResume(Activity activity) {
	    TalkingDataHelper.onResume(activity);
		sPlatformHelper.onResume(activity);
	}
	
	public static void onRestart(Activity activity) {
		sPlatformHelper.onRestart(activity);
	}
	
	public static void onStop(Activity activity) {
		sPlatformHelper.onStop(activity);
		
	}
	
	public static void onPause(Activity activity) {
	    TalkingDataHelper.onPause(activity);
		sPlatformHelper.onPause(activity);
	}
	
	public static void onDestory(Activity activity) {
		sPlatformHelper.onDestory(activity);
    }
	
	public static void onNewIntent(Activity activity,Intent intent) {
		sPlatformHelper.onNewIntent(activity, intent);
	}
	
	public static void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
		sPlatformHelper.onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * sViewSplash is added by addSplashView; sViewSplashFangCengMi is the second layer, which is
	 * laid over it and replaces it.
	 */
	private static View sViewSplash=null;
    private static View sViewSplashFangCengMi=null;
    /**
     * Inflates the layout named activity_splash, found by name through AppUtils, and adds it on
     * top of the existing content.
     */
    private static void addSplashView(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sViewSplash = inflater.inflate(AppUtils.getLayoutId(activity, "activity_splash"), null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        activity.addContentView(sViewSplash, layoutParams);
    };
    /**
     * Does not hide the first splash itself. On the UI thread it adds the second layer, which
     * hides the first and then hides itself.
     */
    private static void  hideSplashView()
    {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addSplashViewFangCengMi(sActivity);
            }
        });
    }

    //show a dialog
    private static void showAlertView(String title, String msg) {

        // The title uses 23 sp text and the message 18 sp text, both centred with 10 px padding.
        // The dialog closes on back or through its single negative button, which has no listener.
        TextView titleTextView = new TextView(sActivity);
        titleTextView.setText(title);
        titleTextView.setPadding(10, 10, 10, 10);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(23);

        TextView msgTextView = new TextView(sActivity);
        msgTextView.setText(msg);
        msgTextView.setPadding(10, 10, 10, 10);
        msgTextView.setGravity(Gravity.CENTER);
        msgTextView.setTextSize(18);

        AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
        builder.setCustomTitle(titleTextView);
        builder.setView(msgTextView);
        builder.setCancelable(true);
        builder.setNegativeButton("\u0237\ufffd\ufffd", null);

        AlertDialog mAlertDialog = builder.create();

        mAlertDialog.show();
    }


    /**
     * Must run on the UI thread, because it changes views and new Handler() binds to the current
     * thread's Looper; hideSplashView makes sure of this. sViewSplash must already have been
     * added. After 1000 ms the new layer is made invisible, so both layers end up hidden but stay
     * attached.
     */
    private static void addSplashViewFangCengMi(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        sViewSplashFangCengMi = inflater.inflate(AppUtils.getLayoutId(activity, "activity_splash_1"), null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        activity.addContentView(sViewSplashFangCengMi, layoutParams);
        sViewSplash.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSplashViewFangCengMi();
            }
        }, 1000);
    };
    private static void  hideSplashViewFangCengMi()
    {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sViewSplashFangCengMi.setVisibility(View.INVISIBLE);
            }
        });
    }

	/**
	 * Copies the packaged asset AssetBundle.zip to the path newpath in 2048-byte chunks, replacing
	 * any existing file there. I/O errors are printed, and the streams are closed in finally.
	 */
	public static void copyAssetBundleZip(String newpath) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = sActivity.getAssets().open("AssetBundle.zip");
			os = new FileOutputStream(newpath);
			byte[] buffer = new byte[2048];
			int byteCount;
			while ((byteCount = is.read(buffer)) != -1) {
				os.write(buffer, 0, byteCount);
			}
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
