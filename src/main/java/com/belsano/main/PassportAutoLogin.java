/*
 * Shows a non-cancelable dialog with the saved username while it logs in with the saved
 * credentials. show() starts both the login request and a 1500 ms timer, and whichever finishes
 * last runs checkLoginResult. If the timer fires first, it only sets mStartCheckLogin, so the
 * later response runs the check. If the response comes first, it is stored and the timer's run
 * does the check. A successful result goes to Passport.loginSuccess, and any other result shows a
 * toast and returns to Passport's login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class PassportAutoLogin extends Dialog {

	private static final String TAG = "Passport";
	/**
	 * Static, so every instance shares it and the most recently constructed dialog's Activity is
	 * used for lookups, toasts and UI-thread posting.
	 */
	private static Activity sContext;

	private String mLastUsername;
	private String mLastPassword;

	private Timer mTimer;
	private Boolean mStartCheckLogin = false;
	/**
	 * Stays null until the login request answers with either success or failure; checkLoginResult
	 * treats null as still waiting.
	 */
	private JSONObject mLoginResult;

	public PassportAutoLogin(Context context, String username, String password) {
		super(context);
		sContext = (Activity) context;
		this.mLastUsername = username;
		this.mLastPassword = password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(NBUtilResource.getIdByName(sContext, "layout", "passport_autologin"));

		TextView uView = (TextView) findViewById(NBUtilResource
				.getIdByName(sContext, "id", "username"));
		uView.setText(mLastUsername);

		findViewById(
				NBUtilResource.getIdByName(sContext, "id", "switchUsername"))
				.setOnClickListener(switchUsername());
	}

	@Override
	public void show() {
		NBUtils.log(TAG, "PassportAutoLogin.show");
		super.show();
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the check is posted to the
				// Activity's UI thread before it touches the Toast or Passport views.
				sContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkLoginResult();
					}
				});
			}
		}, 1500);

		// 登录接口
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", mLastUsername);
		params.put("password", mLastPassword);
		NBHTTP.getInstance().post("https://api.sdkvendor.example/passport/user/login",
				NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
					@Override
					public void onSuccess(JSONObject result) {
						mLoginResult = result;
						// mStartCheckLogin is true only if the timer already fired while the
						// result was still missing, so the response itself must finish the check.
						if (mStartCheckLogin) {
							checkLoginResult();
						}
					}

					@Override
					public void onFailed(JSONObject result) {
						mLoginResult = result;
						if (mStartCheckLogin) {
							checkLoginResult();
						}
					}
				});
	}

	private void checkLoginResult() {
		if (mLoginResult == null) {
			mStartCheckLogin = true;
		} else {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			// A missing code defaults to 999. That path clears the saved user and replaces the
			// server message with a fixed one, while 406 clears only this user's stored password.
			int code = mLoginResult.optInt("code", 999);
			String msg = mLoginResult.optString("msg");
			if (code == 200 && mLoginResult.optJSONObject("data") != null) {
				// 成功
				JSONObject jsonData = mLoginResult.optJSONObject("data");
				String uid = jsonData.optString("uid");
				String token = jsonData.optString("token");
				Passport.getInstance().loginSuccess(uid, token, false);
			} else {
				// 出错
				if (code == 999) {
					// 登录出错
					Passport.getInstance().clearLastUser();
					msg = "自动登录失败(999)";
				} else if (code == 406) {
					// 清除密码
					Passport.getInstance().clearPwd(mLastUsername);
				}
				Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				Passport.getInstance().showLoginView();
			}
		}
	}

	private View.OnClickListener switchUsername() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag and cancelling the timer means that a login response arriving
				// later is stored but never acted on.
				mStartCheckLogin = false;
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				Passport.getInstance().clearLastUser();
				Passport.getInstance().showLoginView();
			}
		};
	}

}
