/*
 * Stores accounts in the private "belsano_passport" preferences. "users" is a JSON array of
 * usernames with the most recent first, "pwd_<name>" holds a saved password, and "last_user" names
 * the account used for automatic login. login chooses between auto-login and the login screen.
 * show() swaps the displayed dialog so that at most one dialog opened through it is showing.
 * loginSuccess reports code 200 with the uid and token to the game's NBResult.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

/**
 * 账号：已保存的账号（最新在前）及其密码、自动登录的上次用户、当前显示的界面
 */
class Passport {

    private static final String TAG = "Passport";
    private static final Passport sInstance = new Passport();

    private Dialog mDialog;

    static Passport getInstance() {
        return sInstance;
    }

    /**
     * Every preference read goes through NB's current activity, so NB.init must have set it first.
     */
    private Activity activity() {
        return NB.getInstance().getActivity();
    }

    private SharedPreferences prefs() {
        return activity().getSharedPreferences("belsano_passport", Context.MODE_PRIVATE);
    }

    LinkedList<String> getUsers() {
        LinkedList<String> users = new LinkedList<String>();
        JSONArray array = new JSONArray();
        try {
            // A missing key reads as "[]"; corrupt JSON is logged and treated as an empty list.
            array = new JSONArray(prefs().getString("users", "[]"));
        } catch (Exception e) {
            NBUtils.log(TAG, "账号列表损坏：" + e);
        }
        for (int i = 0; i < array.length(); i++) {
            users.add(array.optString(i));
        }
        return users;
    }

    String getPwd(String username) {
        return prefs().getString("pwd_" + username, "");
    }

    void addUser(String username, String password, boolean savePwd) {
        LinkedList<String> users = getUsers();
        // Removing and then adding first moves an existing name to the front without a duplicate;
        // for example [b, a] plus a gives [a, b].
        users.remove(username);
        users.addFirst(username);
        SharedPreferences.Editor editor = prefs().edit().putString("users", new JSONArray(users).toString());
        // When savePwd is false, any earlier password is deleted so that it can no longer be used
        // for auto-login.
        if (savePwd) {
            editor.putString("pwd_" + username, password);
        } else {
            editor.remove("pwd_" + username);
        }
        // The list and the password change are written together in one apply().
        editor.apply();
    }

    void clearPwd(String username) {
        prefs().edit().remove("pwd_" + username).apply();
    }

    void clearLastUser() {
        prefs().edit().remove("last_user").apply();
    }

    /** 有上次登录的账号和密码时自动登录，否则显示登录界面 */
    void login() {
        String lastUser = prefs().getString("last_user", null);
        // Either no last user or an empty saved password leads to the login screen.
        String password = lastUser == null ? "" : getPwd(lastUser);
        if (password.isEmpty()) {
            showLoginView();
        } else {
            show(new PassportAutoLogin(activity(), lastUser, password));
        }
    }

    void loginSuccess(String uid, String token, boolean isReg) {
        NBUtils.log(TAG, (isReg ? "注册并登录：" : "登录成功：") + uid);
        LinkedList<String> users = getUsers();
        if (!users.isEmpty()) {
            // last_user comes from the head of the saved list, not from uid, so it depends on
            // addUser having put this account first.
            prefs().edit().putString("last_user", users.getFirst()).apply();
        }
        // The current Passport dialog is dismissed before the game is told about the login.
        show(null);
        Map<String, String> values = new HashMap<String, String>();
        values.put("pfUid", uid);
        values.put("pfToken", token);
        NB.getInstance().mResult.onResult(200, values);
    }

    void showLoginView() {
        show(new PassportLogin(activity()));
    }

    void showRegView() {
        show(new PassportReg(activity()));
    }

    void showEditPwdView(String username, String password) {
        show(new PassportEditPwd(activity(), username, password));
    }

    /** 新密码已由 addUser 保存在首位，登录界面据此填好 */
    void editPwdSuccess(String username, String password) {
        showLoginView();
    }

    private void show(Dialog dialog) {
        // The previous dialog is dismissed before the reference is replaced; passing null just
        // closes it.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = dialog;
        if (dialog != null) {
            dialog.show();
        }
    }
}
