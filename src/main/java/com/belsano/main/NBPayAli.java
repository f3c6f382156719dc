/*
 * Runs the Alipay step of the flow inside a full-screen WebView dialog and reports the outcome
 * through the NBResult passed to start(). start() loads a payment page whose query carries the
 * order id, the encoded goods name and description, and the amount. The WebViewClient then checks
 * each navigation: it passes "alipay" scheme links to another app, and it ends the dialog when a
 * URL carries the success or failure suffix. Closing the page reports 306, and a loading indicator
 * stays up until the page finishes or fails.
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

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 支付宝相关操作
 */
@SuppressLint("SetJavaScriptEnabled")
class NBPayAli {

    private final String TAG = "NBAliPay";
    private Activity mContext;
    /**
     * Created by the first start() call on this instance; NBPay makes a new NBPayAli on each
     * submit.
     */
    private Dialog mPayDialog;

    protected NBPayAli(Activity context) {
        mContext = context;
    }

    protected void start(NBPayInfo payInfo, JSONObject sdkPayInfo,
            final NBResult nbpayResult) {

        NBUtils.log(TAG, this.getClass().getName() + "开始:" + sdkPayInfo.optString("sdk_order_id"));

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(
                NBUtilResource.getIdByName(mContext, "layout", "nbpay_webview"), null);
        final WebView webview = (WebView) view
                .findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_webview"));

        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never follows a link by itself. http and https
            // URLs are loaded again explicitly, and any other scheme is not loaded here.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 支付宝协议链接交给外部应用打开
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        // If the external app cannot be started, for example because no activity
                        // handles the scheme, the exception is ignored and the page stays open.
                        mContext.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                    }
                }

                // Checked on every intercepted URL, even one already handed to an external app. A
                // success suffix dismisses the dialog and reports 304, a failure suffix reports
                // 305, and NBPay's callback turns these into its result screens.
                if (url.endsWith("belsano_e9jGvY8C_success")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(304, NBResult.DEFAULT_RESULT);

                } else if (url.endsWith("belsano_e9jGvY8C_fail")) {
                    mPayDialog.dismiss();
                    nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
                }

                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }

            // 加载网页出错
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Hides the loading indicator so a failed load does not leave it on screen; the
                // dialog stays open for the user to close.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });

        // 关闭
        view.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_webview_close"))
        .setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mPayDialog.dismiss();
                nbpayResult.onResult(306, NBResult.DEFAULT_RESULT);
            }
        });

        if (mPayDialog == null) {
            DisplayMetrics metric = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay()
            .getMetrics(metric);
            mPayDialog = new Dialog(mContext, NBUtilResource.getIdByName(mContext, "style",
                    "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mPayDialog.setContentView(view);
            mPayDialog.getWindow().setLayout(metric.widthPixels,
                    metric.heightPixels);
            mPayDialog.show();
        } else {
            mPayDialog.setContentView(view);
            mPayDialog.show();
        }

        try {
            // 支付宝支付
            String alipayUrl = String.format(
                    "%s%s?sdk_order_id=%s&goods_name=%s&goods_desc=%s&order_amount=%s",
                    "https://pay.example", "/pf/alipay-new/", sdkPayInfo.optString("sdk_order_id"),
                    URLEncoder.encode(payInfo.getGoodsName(), "UTF-8"),
                    URLEncoder.encode(payInfo.getGoodsDesc(), "UTF-8"),
                    ConstNB.DEBUG ? "1" : sdkPayInfo.optString("sdk_order_amount"));

            // Shown before loading starts; onPageFinished or onReceivedError hides it again.
            NBLoading.getInstance().setLable("加载中...").show();

            webview.loadUrl(alipayUrl);
        } catch (Exception e) {
            // Any exception while building the URL or starting the load closes the dialog and
            // reports 305, which NBPay shows as its failure screen.
            mPayDialog.dismiss();
            nbpayResult.onResult(305, NBResult.DEFAULT_RESULT);
        }
    }
}
