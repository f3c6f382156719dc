/*
 * Requests a payment page for an order from the server, then shows it in a full-screen dialog
 * WebView and reports the outcome to the caller's NBResult as a numeric code. start() posts the
 * order fields and, on success, passes the returned pay_url to webviewShow. The WebView's link
 * handler sends weixin: links to other apps as view intents. It also watches each URL for the
 * success and fail suffixes, reporting 304 or 305, and the close button reports 306. The dialog is
 * built on the first call and reused with fresh content on later calls. The shared NBLoading
 * indicator covers both the order request and the page load.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
class NBPayWx {

    private final String TAG = "NBAliWx";

    private Activity mContext;

    /**
     * Null until the first webviewShow call; after that the same Dialog is reused and only its
     * content view is replaced.
     */
    private Dialog mPayDialog;

    protected NBPayWx(Activity context) {
        mContext = context;
    }

    protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo, final NBResult nbpayResult) {
        NBUtils.log(TAG, getClass().getName() + "开始:" + sdkPayInfo.optString("sdk_order_id"));

        NBLoading.getInstance()
                .setLable("加载中...")
                .show();
        // When ConstNB.DEBUG is set, the server receives the fixed amount "1" whatever the order's
        // sdk_order_amount is.
        Map<String, String> params = new HashMap<String, String>();
        params.put("sdk_order_id", sdkPayInfo.optString("sdk_order_id"));
        params.put("goods_name", payInfo.getGoodsName());
        params.put("order_amount", ConstNB.DEBUG ? "1" : sdkPayInfo.optString("sdk_order_amount"));
        NBHTTP.getInstance().post(
                "https://api.sdkvendor.example/pf/weixin/order-info",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();
                        // Hiding the indicator here matters because webviewShow shows it again for
                        // the page load, and only page finish or error hides it after that.
                        String url = result.optJSONObject("data").optString("pay_url");
                        webviewShow(url, nbpayResult);
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();
                        Toast.makeText(mContext, "下单失败，请稍候再试", Toast.LENGTH_SHORT).show();
                        // Failing to create the order reports 305, the same code as the page's
                        // fail suffix, so the caller sees both failures alike.
                        nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                    }
                }
        );
    }

    private void webviewShow(String url, final NBResult nbpayResult) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View payView = inflater.inflate(NBUtilResource.getIdByName(
                mContext, "layout", "nbpay_webview"), null);

        final WebView webview = (WebView) payView.findViewById(NBUtilResource.getIdByName(
                mContext, "id", "nbpay_webview"));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Launching the external app may throw if nothing handles the scheme; that
                // exception is ignored and the dialog stays open on the current page.
                if (url.startsWith("weixin:")) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                    }
                }

                // the pay page reports its result through the URL suffix
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    NBUtils.log(TAG, "belsano_e9jGvY8C_success");
                    // The dialog is dismissed before the callback runs, and control then falls
                    // through, so an http(s) marker URL is still loaded into the hidden WebView.
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);
                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                }

                // Only http and https URLs are loaded here. Returning true marks every navigation
                // as handled, so weixin: and other schemes never load in the WebView itself.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                NBLoading.getInstance().hide();
            }

            // This still overrides WebViewClient.onPageFinished without @Override, because the
            // signature matches.
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }

        });

        // Closing by hand dismisses the dialog and reports 306, separate from the page's own
        // success and fail results.
        payView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_webview_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        mPayDialog.dismiss();
                        nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
                    }
                });
        // Dialog
        if (mPayDialog == null) {
            // Only the first dialog is sized to the display's full pixel width and height; later
            // calls keep that window and just swap in the newly inflated view.
            DisplayMetrics metric = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mPayDialog = new Dialog(mContext,
                    NBUtilResource.getIdByName(mContext, "style", "FullScreen"));
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(payView);
            mPayDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(payView);
            mPayDialog.show();
        }

        NBLoading.getInstance()
                .setLable("加载中...")
                .show();
        webview.loadUrl(url);
    }

}
