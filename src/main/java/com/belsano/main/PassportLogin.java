/*
 * Shows the account login dialog. It fills the fields from the first stored account, gives each
 * button a listener built by a factory method, and sends login or quick-registration requests
 * through the shared HTTP helper. When a response carries a data object, the account is stored
 * through Passport and Passport is told of the login with the returned uid and token; otherwise a
 * centered toast shows the server message. The account dropdown is a scroll view filled with one
 * button per stored username, and picking one fills both fields and closes it.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class PassportLogin extends Dialog{
	private static final String TAG = "Passport";
	
	/**
	 * Static, so each new dialog replaces the Activity that every instance uses; the constructor
	 * casts its Context, so passing a non-Activity throws ClassCastException.
	 */
	private static Activity sContext = null;
	
	private EditText mUsername;
	private EditText mPassword;
	private ImageButton mMoreUserBtn;
	private ScrollView mMoreUserLayout;
	
	/**
	 * Copied into the fields in onCreate; both stay empty when no account is stored.
	 */
	private String mLastUsername = "";
	private String mLastPassword = "";
	
	PopupWindow popupWindow;
	
	public PassportLogin(Context context){
		super(context);
		
		sContext = (Activity) context;
		
		try{
			// LinkedList.getFirst throws on an empty list, so with no stored accounts the catch
			// resets both values to empty; any other exception from Passport ends up there too.
			mLastUsername = Passport.getInstance().getUsers().getFirst();
			mLastPassword = Passport.getInstance().getPwd(mLastUsername);
		}catch(Exception e){
			mLastUsername = mLastPassword = "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The transparent background lets the layout draw its own frame, and setCancelable(false)
		// stops back or an outside tap from closing the dialog, so it closes only through the
		// buttons.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature only works before setContentView, so it has to stay above that
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        
		// Layouts and ids are looked up by name at runtime, so each name here must exactly match a
		// resource in the package.
		setContentView(NBUtilResource.getIdByName(sContext, "layout", "passport_login"));
		((TextView)findViewById(NBUtilResource.getIdByName(sContext, "id", "version"))).setText("v3.6.3");
		String parentUrl = NB.getInstance().mParentUrl;
		// With no parent URL configured the minors button is removed from the layout; otherwise it
		// opens that URL.
		if(parentUrl == null || parentUrl.equals(""))
			findViewById(NBUtilResource.getIdByName(sContext, "id", "minorsBtn")).setVisibility(View.GONE);
		else
			findViewById(NBUtilResource.getIdByName(sContext, "id", "minorsBtn")).setOnClickListener(this.minorsBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "editPwdBtn")).setOnClickListener(this.editPwdBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "regBtn")).setOnClickListener(this.regBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "loginBtn")).setOnClickListener(this.loginBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "qregBtn")).setOnClickListener(this.qregBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "moreUserBtn")).setOnClickListener(this.moreUserBtnClick());
		findViewById(NBUtilResource.getIdByName(sContext, "id", "pwdToggleBtn")).setOnClickListener(this.pwdToggleBtnClick());
		
		mUsername = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "username"));
		mPassword = (EditText) findViewById(NBUtilResource.getIdByName(sContext, "id", "password"));
		mMoreUserBtn = (ImageButton) findViewById(NBUtilResource.getIdByName(sContext, "id", "moreUserBtn"));
		mMoreUserLayout = (ScrollView) findViewById(NBUtilResource.getIdByName(sContext, "id", "moreUserLayout"));
		
		mUsername.setText(mLastUsername);
		mPassword.setText(mLastPassword);
		
		// Emptying the dropdown makes its first opening after each onCreate rebuild the button
		// list from the current stored users.
		mMoreUserLayout.removeAllViews();
		mMoreUserLayout.setVisibility(View.INVISIBLE);
		// With no stored accounts there is nothing to pick, so the dropdown button is hidden.
		if(Passport.getInstance().getUsers().size()<1)
			mMoreUserBtn.setVisibility(View.INVISIBLE);
	}
	
	private View.OnClickListener editPwdBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Passes whatever is currently typed, possibly empty, to the edit-password view.
				Passport.getInstance().showEditPwdView(mUsername.getText().toString(),mPassword.getText().toString());
			}
		};
	}
	
	private View.OnClickListener regBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Passport.getInstance().showRegView();
			}
		};
	}
	
	private View.OnClickListener loginBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				NBUtils.hiddenKeyboard(sContext);
				// " Alice " becomes "alice"; this normalized name is what gets stored on success
				// and whose password is cleared on a 406.
				final String username = mUsername.getText().toString().trim().toLowerCase();
				final String password = mPassword.getText().toString();
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				NBLoading.getInstance().setLable("登录中...").show();
				NBHTTP.getInstance().post("https://sdk.example/passport/user/login", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result){
						NBLoading.getInstance().hide();
						// A reply without a data object is handled as a failure, so onFailed shows
						// its message.
						JSONObject jsonData = result.optJSONObject("data");
						if(jsonData == null)
							this.onFailed(result);
						else{
							Passport.getInstance().addUser(username, password, true);
							String uid = jsonData.optString("uid");
							String token = jsonData.optString("token");
							Passport.getInstance().loginSuccess(uid, token, false);
						}
					}
					
					@Override
					public void onFailed(JSONObject result){
						NBLoading.getInstance().hide();
						// A missing code defaults to 999, which replaces the server message with a
						// generic retry text ending in "(999)".
						int code = result.optInt("code", 999);
						String msg = result.optString("msg");
						if(code == 999)
							msg = "登录失败，请稍候再试("+code+")";
						// On code 406 the saved password for this username is cleared through
						// Passport.
						if(code==406)
							Passport.getInstance().clearPwd(username);
						Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				
			}
		};
	}
	
	private View.OnClickListener minorsBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// The parent URL is read again at click time, not taken from onCreate.
				Uri content_url = Uri.parse(NB.getInstance().mParentUrl);
				intent.setData(content_url);
				sContext.startActivity(intent);
			}
		};
	}
	
	private View.OnClickListener qregBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				NBLoading.getInstance().setLable("快速注册中...").show();
				// No own parameters; only the common request parameters are posted.
				Map<String, String> params = new HashMap<String, String>();
				NBHTTP.getInstance().post("https://sdk.example/passport/user/register-quick", NBHTTP.getCommonReqParams(params), new NBHTTPResult(){
					@Override
					public void onSuccess(JSONObject result){
						NBLoading.getInstance().hide();
						JSONObject jsonData = result.optJSONObject("data");
						if(jsonData == null)
							this.onFailed(result);
						else{
							// The username and password come from the server and are stored like a
							// manually entered login.
							String username = jsonData.optString("username");
							String password = jsonData.optString("password");
							String uid = jsonData.optString("uid");
							String token = jsonData.optString("token");
							Passport.getInstance().addUser(username, password, true);
							
							NBUtils.log(TAG, "快速注册成功："+username+" ("+uid+")");
							Passport.getInstance().loginSuccess(uid, token, true);
						}
					}
					
					@Override
					public void onFailed(JSONObject result){
						NBLoading.getInstance().hide();
						String msg = result.optString("msg");
						// optInt defaults to 0 here, so the generic text replaces the message only
						// when the server explicitly sends 999; a missing code shows the server
						// message, which may be empty.
						if(result.optInt("code") == 999)
							msg = "快速注册失败，请稍候再试(999)";
						Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
			}
		};
	}
	
	private View.OnClickListener moreUserBtnClick(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Open list: hide it and turn the arrow back with rotate_r180. Closed list: build
				// it if needed, show it and turn the arrow with rotate_180.
				if(mMoreUserLayout.getVisibility()==View.VISIBLE){
					Animation ani = AnimationUtils.loadAnimation(sContext, NBUtilResource.getIdByName(sContext, "drawable", "rotate_r180"));
					mMoreUserLayout.setVisibility(View.INVISIBLE);
					mMoreUserBtn.startAnimation(ani);
				}
				else{
					// Built only when empty, that is on the first opening after onCreate; later
					// openings reuse the same buttons.
					if(mMoreUserLayout.getChildCount()<=0){
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
								);
						
						LinearLayout linear = new LinearLayout(sContext);
						linear.setLayoutParams(layoutParams);
						linear.setOrientation(LinearLayout.VERTICAL);
						
						// One listener serves all user buttons and reads the username from the
						// button's own text.
						View.OnClickListener uBtnClick = new View.OnClickListener(){
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {
								Button btn = (Button) v;
								String username = btn.getText().toString();
								mUsername.setText(username);
								mPassword.setText(Passport.getInstance().getPwd(username));
								// Runs this same toggle listener while the list is visible, so it
								// closes the list and turns the arrow back.
								mMoreUserBtn.callOnClick();
							}
						};
						
						LinkedList<String> users = Passport.getInstance().getUsers();
						for(int i=0;i<users.size();i++){
							// The four-argument constructor applies the ButtonDefault style
							// resource as the default style.
							Button uBtn = new Button(sContext, null, 0, NBUtilResource.getIdByName(sContext, "style", "ButtonDefault"));
							uBtn.setLayoutParams(layoutParams);
							uBtn.setGravity(Gravity.START);
							uBtn.setText(users.get(i));
							uBtn.setTextColor(sContext.getResources().getColor(NBUtilResource.getIdByName(sContext, "color", "black")));
							uBtn.setBackgroundResource(NBUtilResource.getIdByName(sContext, "drawable", "bg_more_user_item_btn"));
							uBtn.setOnClickListener(uBtnClick);
							linear.addView(uBtn);
						}
						mMoreUserLayout.addView(linear);
					}
					
					Animation ani = AnimationUtils.loadAnimation(sContext, NBUtilResource.getIdByName(sContext, "drawable", "rotate_180"));
					mMoreUserLayout.setVisibility(View.VISIBLE);
					mMoreUserBtn.startAnimation(ani);
				}
			}
		};
	}
	
	private View.OnClickListener pwdToggleBtnClick(){
		return new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ImageButton btn = (ImageButton)findViewById(NBUtilResource.getIdByName(sContext, "id", "pwdToggleBtn"));
				// 129: text password (hidden), 145: visible password
				if(mPassword.getInputType() == 129){
					mPassword.setInputType(145);
					btn.setImageDrawable(sContext.getResources().getDrawable(NBUtilResource.getIdByName(sContext, "drawable", "btn_hide")));
				}
				else{
					mPassword.setInputType(129);
					btn.setImageDrawable(sContext.getResources().getDrawable(NBUtilResource.getIdByName(sContext, "drawable", "btn_show")));
				}
			}
		};
	}
}
