/*
 * Dialog form for changing a password, prefilled with the username and old password passed to its
 * constructor. The submit button posts the trimmed, lowercased username and all three password
 * fields as typed. The new and repeated passwords are not compared here. On success the new
 * credentials go to Passport.addUser and then editPwdSuccess. On failure a centered toast shows
 * the message and the form stays open for another try. The back button returns to Passport's login
 * view without sending anything.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PassportEditPwd extends Dialog {

	private static final String TAG = "Passport";
	/**
	 * Static, so it holds the Activity from the most recent construction; it is used for resource
	 * lookups, hiding the keyboard and toasts.
	 */
	private static Activity sContext;

	private EditText mUsername;
	private EditText mPasswordOld;
	private EditText mPassword;
	private EditText mPasswordRepeat;

	/**
	 * The constructor's username and password are used only to prefill the form in onCreate.
	 */
	private String mLastUsername;
	private String mLastPassword;

	public PassportEditPwd(Context context, String username, String password) {
		super(context);
		sContext = (Activity) context;
		this.mLastUsername = username;
		this.mLastPassword = password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBUtils.log(TAG, "PassportEditPwd.onCreate");
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(NBUtilResource.getIdByName(sContext, "layout", "passport_editpwd"));

		findViewById(NBUtilResource.getIdByName(sContext, "id", "backBtn"))
				.setOnClickListener(backBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "editPwdBtn")).setOnClickListener(
				editPwdBtnClick());

		// These lookups must follow setContentView, because findViewById searches the content that
		// was just set.
		mUsername = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "username"));
		mPasswordOld = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id",
				"password_old"));
		mPassword = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "password"));
		mPasswordRepeat = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id",
				"password_repeat"));

		mUsername.setText(mLastUsername);
		mPasswordOld.setText(mLastPassword);
	}

	private View.OnClickListener backBtnClick() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Passport.getInstance().showLoginView();
			}
		};
	}

	private View.OnClickListener editPwdBtnClick() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBUtils.hiddenKeyboard(sContext);
				// The username is normalized, for example " Player1 " becomes "player1", and
				// declared final so the success callback stores that same normalized name.
				final String username = mUsername.getText().toString().trim().toLowerCase();
				// Passwords are not trimmed, so leading or trailing spaces count as part of them.
				String password_old = mPasswordOld.getText().toString();
				final String password = mPassword.getText().toString();
				String password_repeat = mPasswordRepeat.getText().toString();

				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password_old", password_old);
				params.put("password", password);
				params.put("password_repeat", password_repeat);

				NBLoading.getInstance().setLable("修改中...").show();

				NBHTTP.getInstance().post("https://api.sdkvendor.example/passport/user/edit-password",
						NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
							@Override
							public void onSuccess(JSONObject result) {
								NBLoading.getInstance().hide();
								// The new credentials are stored before editPwdSuccess runs, using
								// the normalized username and the new password exactly as typed.
								Passport.getInstance().addUser(username, password, true);
								Toast toast = Toast.makeText(sContext, result.optString("msg"),
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								Passport.getInstance().editPwdSuccess(username, password);
							}

							@Override
							public void onFailed(JSONObject result) {
								NBLoading.getInstance().hide();

								String msg = result.optString("msg");

								// optInt returns 0 when code is absent, so only an explicit 999
								// replaces the server's message; any other failure shows msg as
								// given, which is empty if absent.
								if (result.optInt("code") == 999) {
									msg = "密码修改失败，请稍候再试(999)";
								}

								Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
			}
		};
	}

}
