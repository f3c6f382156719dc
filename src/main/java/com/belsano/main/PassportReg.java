/*
 * Shows the registration dialog, where the user types a username and the password twice, and a
 * single request sends all three to the server. When the response carries a data object, the
 * username and password it returns are stored through Passport and the login is completed with its
 * uid and token; otherwise a centered toast shows the server message. The back button goes back to
 * the login view through Passport.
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

public class PassportReg extends Dialog{
	private static final String TAG = "Passport";
	
	/**
	 * Static and cast from the constructor argument, so the latest dialog's Activity is used by
	 * every instance, and a non-Activity context throws ClassCastException.
	 */
	private static Activity sContext = null;
	
	private EditText mUsername;
	private EditText mPassword;
	private EditText mPasswordRepeat;
	
	public PassportReg(Context context){
		super(context);
		sContext = (Activity) context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		NBUtils.log(TAG, "PassportReg.onCreate");
		
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature only works before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        
		setContentView(NBUtilResource.getIdByName(sContext, "layout", "passport_reg"));
		
		findViewById(NBUtilResource.getIdByName(sContext, "id", "backBtn")).setOnClickListener(this.backBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "regBtn")).setOnClickListener(this.regBtnClick());
		
		mUsername = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "username"));
		mPassword = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "password"));
		mPasswordRepeat = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "password_repeat"));
	}
	
	private View.OnClickListener backBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Passport.getInstance().showLoginView();
			}
		};
	}

	private View.OnClickListener regBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				NBUtils.hiddenKeyboard(sContext);
				// Unlike login, the username is only trimmed, not lowercased; the two passwords
				// are not compared here and are both sent as typed.
				final String username = mUsername.getText().toString().trim();
				final String password = mPassword.getText().toString();
				String password_repeat = mPasswordRepeat.getText().toString();
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				params.put("password_repeat", password_repeat);
				NBLoading.getInstance().setLable("注册中...").show();
				NBHTTP.getInstance().post("https://sdk.example/passport/user/register", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result){
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
						if(jsonData == null)
							this.onFailed(result);
						else{
							// These shadow the typed values, so the stored account is what the
							// server returned.
							String username = jsonData.optString("username");
							String password = jsonData.optString("password");
							String uid = jsonData.optString("uid");
							String token = jsonData.optString("token");
							Passport.getInstance().addUser(username, password, true);
							Passport.getInstance().loginSuccess(uid, token, true);
						}
					}
					
					@Override
					public void onFailed(JSONObject result){
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						// optInt defaults to 0, so only an explicit 999 replaces the server
						// message with the generic retry text.
						if(result.optInt("code") == 999)
							msg = "注册失败，请稍候再试(999)";
						Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		};
	}
}
