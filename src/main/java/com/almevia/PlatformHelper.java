/*
 * Links the game's platform calls to the BELSANO SDK. initSDK registers one NBResult listener, and
 * its result types drive the rest: 100 marks the SDK ready, 200 passes a login to the stored
 * loginCallback, 300 completes a payment through payCallback, and 500 ends the app. Login,
 * switch-account, pay and exit are posted to the UI thread, and login is refused until type 100
 * has arrived. Role reports keep state across calls, so each submitUinfo is reported as
 * create-role, enter-game or level-up.
 */
package com.almevia;

import android.app.Activity;
import android.content.Intent;

import com.almevia.jedidata.JediData;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.main.BELSANO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelper extends PlatformHelperBase {
    private Activity mActivity;

    /**
     * Set by createUinfo and cleared by the next submitUinfo after it sends the create-role
     * report.
     */
    private boolean isCreateRole = false ;
    /**
     * Stays false until submitUinfo sends an enter-game report. doSwitchAccount resets it, so the
     * new account's first submit is again reported as entering the game.
     */
    private boolean isEntergame = false ;
    /**
     * The level from the last submitUinfo, starting at 1; it is compared with the next level to
     * choose enter-game or level-up.
     */
    public int currentlevel = 1 ;

    /**
     * Stored by doLogin so that the SDK listener, which receives only a type and values, can
     * answer the login; payCallback is stored the same way by doPay.
     */
    public LoginCallback loginCallback;
    public PayCallback payCallback;

    /**
     * Becomes true only when the listener gets type 100; until then doLogin answers with
     * loginFail.
     */
    public boolean isInited = false;

    /**
     * Platform uid from the last successful login, passed to every JediData role report.
     */
    public String loginId ;

	@Override
	public void init(Activity activity) {
		mActivity = activity;

		initSDK();
	}

    public void initSDK(){

        // A single listener handles every SDK result for the whole app. Types other than 100, 200,
        // 300 and 500 are ignored.
        BELSANO.getInstance().init(mActivity, new NBResult() {

            @Override
            public void onResult(int type, Map<String, String> values) {
                switch (type) {
                    // init success
                    case 100:

                        String pfid = values.get("pfid");
                        isInited = true;
                        if (pfid.equals("998")){

                        }
                        break;

                    // login success
                    case 200:

                        String uid = values.get("pfUid");
                        String token = values.get("pfToken");
                        loginId = uid;

                        loginCallback.loginSuccess(uid,token,"cm");
                        break;

                    // pay success
                    case 300:
                        payCallback.payFinish(1,"success");
                        break;
                    // exit game
                    case 500:
                        // Finishes the activity and then ends the whole process, so no code after
                        // System.exit runs.
                        mActivity.finish();
                        System.exit(0);
                        break;
                }
            }
        });
    }

	/**
	 * The analytics channel is the platform name, "cm".
	 */
	@Override
	public String getTalkingDataChannel() {
		return getPlatformName(null);
	}
	
	@Override
	public String getPlatformName(String jsonParams) {
		return "cm";
	}
	
	@Override
	public String getPlatformChannel(String jsonParams) {
		return "cm";
	}
	
	/**
	 * isInited is checked inside the UI-thread task, so the check sees the SDK state when the task
	 * runs, not when doLogin was called. The listener handles only login success (type 200), so
	 * loginFail is reached only when the SDK is not yet initialized.
	 */
	@Override
	public void doLogin(final String jsonParams, final LoginCallback callback) {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isInited) {
                    loginCallback = callback;
                    BELSANO.getInstance().login();
                } else {
                    callback.loginFail("SDK未初始化");
                }
            }
        });
	}

    @Override
    public String PlatformIsNeedSdkExit(String callbackStr) {
        return "0";
    }

    /**
     * Only asks the SDK to exit. The listener's type 500 case is the code that finishes the
     * activity and ends the process.
     */
    @Override
    public void PlatformDoSdkExit(String callbackStr) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BELSANO.getInstance().exit();
            }
        });

    }
	/**
	 * Resets isEntergame and logs out of the SDK, then reuses doLogin. doLogin posts another
	 * UI-thread task, so the new login starts after this task ends.
	 */
	@Override
	public void doSwitchAccount(final String jsonParams, final LoginCallback callback) {

		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isEntergame = false;
                BELSANO.getInstance().logout();
                doLogin(jsonParams, callback);
            }
        });

	}
	
	/**
	 * The SDK order id joins server id and game order id, so server_id "s3" and order_id "88" give
	 * "s3_88". order_money is multiplied by 100, so 6 becomes 600. product_name serves as both
	 * name and description, and the count is fixed at 1. A missing field stops the payment before
	 * the SDK is called. The listener reports only success (type 300), with code 1.
	 */
	@Override
	public void doPay(final String params, final PayCallback callback) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NBPayInfo payInfo = new NBPayInfo();
                payCallback =callback;
                try {
                    JSONObject ob = new JSONObject(params);
                    String orderId = ob.getString("order_id");
                    String serverId = ob.getString("server_id");
                    payInfo.setCpOrderId(serverId+"_"+orderId);
                    payInfo.setGoodsId(ob.getString("product_id"));
                    payInfo.setGoodsName(ob.getString("product_name"));
                    payInfo.setGoodsDesc(ob.getString("product_name"));
                    payInfo.setOrderAmount(ob.getInt("order_money")*100);
                    payInfo.setUnitName("氪晶");
                    payInfo.setGoodsNum(1);
                    payInfo.setCpExtra("");
                    BELSANO.getInstance().pay(payInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

	}
	
	@Override
	public String getMainServerUrl() {
		return "http://p16scn.game.example";
	}
	
	/**
	 * All seven fields are read as strings, including role_id and role_level. A pending create
	 * flag first sends a create-role report. The first submit, or the first after a switch, is
	 * reported as entering the game, and so is any level not above currentlevel; a higher level is
	 * reported as a level-up. For example, with currentlevel 5, level 6 sends ROLE_LEVELUP and
	 * level 5 sends ENTER_GAME. Afterwards currentlevel takes this level.
	 */
	@Override
	public void submitUinfo(JSONObject jsonParams) {
        try {
            String serverId = jsonParams.getString("server_id");
            String serverName = jsonParams.getString("server_name");
            String roleId = jsonParams.getString("role_id");
            String rolelevel = jsonParams.getString("role_level");
            String user_vip = jsonParams.getString("role_vip");
            String roleName = jsonParams.getString("role_name");
            String role_createTime = jsonParams.getString("role_create_ts");
            Map<String, String> info = new HashMap<>();
            info.put("serverId", serverId);
            info.put("serverName", serverName);
            info.put("roleId", roleId);
            info.put("roleName", roleName);
            info.put("roleLevel",rolelevel);
            info.put("roleCreateTime", role_createTime);
            info.put("cpUid", roleId);
            if (isCreateRole) {
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.CREATE_ROLE, info);
                JediData.JediDataCreateRole(loginId,serverId,roleId,rolelevel);
                isCreateRole = false;

            }
            if (!isEntergame || Integer.valueOf(rolelevel)<=currentlevel ){
                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, info);
                JediData.JediDataEnterGame(loginId,serverId,roleId,rolelevel,user_vip,roleName);
                isEntergame = true ;

            }else {

                BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ROLE_LEVELUP, info);
                JediData.JediDataUpdateLevel(loginId,serverId,roleId,rolelevel);
            }
            currentlevel = Integer.valueOf(rolelevel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Only sets the flag; jsonParams is not read, and the create-role report waits for the next
	 * submitUinfo.
	 */
	@Override
	public void createUinfo(JSONObject jsonParams) {
        isCreateRole = true;
    }

	
	/**
	 * Each lifecycle hook passes the event to the BELSANO singleton and does not use the Activity
	 * argument.
	 */
	@Override
	public void onStart(Activity activity) {
		BELSANO.getInstance().onStart();
	}

	@Override
	public void onResume(Activity activity) {
		BELSANO.getInstance().onResume();
	}
	
	@Override
	public void onRestart(Activity activity) {
		BELSANO.getInstance().onRestart();
	}
	
	@Override
	public void onStop(Activity activity) {
		BELSANO.getInstance().onStop();
	}
	
	@Override
	public void onPause(Activity activity) {
		BELSANO.getInstance().onPause();
	}
	
	@Override
	public void onDestory(Activity activity) {
		BELSANO.getInstance().onDestory();
	}
	
	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		BELSANO.getInstance().onNewIntent(intent);
		
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

		BELSANO.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The answer is fixed at "2" for this platform.
	 */
	@Override
	public String getLogoType(String jsonParams) {
		return "2";
	}
	

}
