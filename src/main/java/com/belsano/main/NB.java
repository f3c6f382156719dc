/*
 * Holds the SDK's shared state and runs its flows: the activity, the game's NBResult listener, and
 * the pfid and parent URL returned by init. init must run first, because the other flows read
 * mActivity and mResult. Its success stores pfid, which getCommonReqParams then adds to each later
 * request, and reports code 100. pay blocks overlapping orders with mPaying, creates the order on
 * the server, hands it to NBPay, and turns NBPay's 304 into code 300 for the game. Login goes
 * through Passport; exit reports 500 after a confirmation dialog.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK 状态与流程，对外由 BELSANO 提供
 */
public class NB {

    private static final String TAG = "NB";
    private static final String API = "https://api.sdkvendor.example";

    /**
     * Package-private so that Passport and NBHTTP can read these fields directly; they stay null
     * until init.
     */
    Activity mActivity;
    NBResult mResult;
    String mPfid;
    String mParentUrl;
    /**
     * Set by pay(); in this class only a failed order request clears it, and setPaying lets other
     * classes in the package reset it.
     */
    private boolean mPaying = false;

    /**
     * Package-private; the only instance is the BELSANO singleton.
     */
    NB() {
    }

    public static NB getInstance() {
        return BELSANO.getInstance();
    }

    public Activity getActivity() {
        return mActivity;
    }

    void setPaying(boolean paying) {
        mPaying = paying;
    }

    public void init(Activity activity, NBResult result) {
        mActivity = activity;
        mResult = result;
        NBHTTP.getInstance().post(API + "/sdk/init", NBHTTP.getCommonReqParams(new HashMap<String, String>()),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject data = result.optJSONObject("data");
                        // optString gives "" when pfid or parent_url is missing from the response.
                        mPfid = data.optString("pfid");
                        mParentUrl = data.optString("parent_url");
                        Map<String, String> values = new HashMap<String, String>();
                        values.put("pfid", mPfid);
                        // Code 100 is reported only on success; a failed init is only logged, and
                        // the game gets no callback.
                        mResult.onResult(100, values);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBUtils.log(TAG, "初始化失败：" + result);
                    }
                });
    }

    public void login() {
        Passport.getInstance().login();
    }

    public void logout() {
        Passport.getInstance().clearLastUser();
    }

    public boolean isExitGame() {
        return true;
    }

    /**
     * Code 500 is reported only from the confirm button; cancel just closes the dialog.
     */
    public void exit() {
        new AlertDialog.Builder(mActivity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> mResult.onResult(500, NBResult.DEFAULT_RESULT))
                .setNegativeButton("取消", null)
                .show();
    }

    public void pay(final NBPayInfo payInfo) {
        // A second pay while one is in progress is logged and dropped, with no callback to the
        // game.
        if (mPaying) {
            NBUtils.log(TAG, "支付进行中，忽略：" + payInfo.getCpOrderId());
            return;
        }
        mPaying = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("cp_order_id", payInfo.getCpOrderId());
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("goods_desc", payInfo.getGoodsDesc());
        // Numbers go out as decimal strings; an amount of 600, for example, is sent as "600".
        params.put("order_amount", String.valueOf(payInfo.getOrderAmount()));
        params.put("unit_name", payInfo.getUnitName());
        params.put("goods_num", String.valueOf(payInfo.getGoodsNum()));
        params.put("cp_extra", payInfo.getCpExtra());
        // The loading dialog opens before the request and is hidden in both callbacks.
        NBLoading.getInstance().setLable("下单中...").show();
        NBHTTP.getInstance().post(API + "/pf/order/create", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBLoading.getInstance().hide();
                // On success mPaying stays true; this class clears it only on failure.
                new NBPay(mActivity, payInfo, result.optJSONObject("data"), new NBResult() {
                    @Override
                    public void onResult(int code, Map<String, String> values) {
                        NBUtils.log(TAG, "支付结果：" + code + " " + values);
                        // Only code 304 reaches the game, re-sent as 300 on a copied map with
                        // cpOrderId added; NBPay's own map is left unchanged, and other codes are
                        // only logged.
                        if (code == 304) {
                            Map<String, String> paid = new HashMap<String, String>(values);
                            paid.put("cpOrderId", payInfo.getCpOrderId());
                            mResult.onResult(300, paid);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailed(JSONObject result) {
                NBLoading.getInstance().hide();
                mPaying = false;
                String msg = result.optString("msg");
                // 999 is the code NBHTTP.post gives when the request or JSON parsing failed, so a
                // fixed message replaces the missing server text.
                if (result.optInt("code") == 999) {
                    msg = "下单失败，请稍候再试(999)";
                }
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void submitServerAndRole(final NBServerRoleSubmitTypes type, Map<String, String> info) {
        // Copied so that the caller's map is not modified by the added "type" entry.
        Map<String, String> params = new HashMap<String, String>(info);
        params.put("type", type.name());
        // Both outcomes are only logged; the game receives no result.
        NBHTTP.getInstance().post(API + "/sdk/role/submit", NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBUtils.log(TAG, "角色信息已提交 " + type + "：" + result);
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "角色信息提交失败 " + type + "：" + result);
            }
        });
    }

    /**
     * These lifecycle hooks only write a debug log line.
     */
    public void onStart() {
        NBUtils.log(TAG, "onStart");
    }

    public void onResume() {
        NBUtils.log(TAG, "onResume");
    }

    public void onRestart() {
        NBUtils.log(TAG, "onRestart");
    }

    public void onPause() {
        NBUtils.log(TAG, "onPause");
    }

    public void onStop() {
        NBUtils.log(TAG, "onStop");
    }

    public void onDestory() {
        NBUtils.log(TAG, "onDestory");
    }

    public void onNewIntent(Intent intent) {
        NBUtils.log(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NBUtils.log(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
