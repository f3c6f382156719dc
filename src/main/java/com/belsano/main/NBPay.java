/*
 * Runs the recharge flow in one full-screen dialog. start() reads the "pay" array of the order
 * JSON into mPayMethods, shows those entries as a single-choice list through PayAdapter, and wires
 * the close and submit buttons. Submitting hands the order to NBPayAli or NBPayWx with an internal
 * callback, or reports 302 directly for the remaining method. That callback swaps the dialog
 * content to a success or failure screen, and every outcome reaches the caller through
 * mBelsaNoResult with the same three order fields. mPayMethods and mPayDialog are shared by all
 * listeners, and the failure screen can run start() again on the same instance.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtilResource;
import com.belsano.helper.NBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 整个充值流程
 */
@SuppressLint("InflateParams")
class NBPay {
    private final String TAG          = "NBPay";
    private Activity mContext;
    /**
     * Order JSON; the flow reads "pay", "sdk_order_id", "sdk_order_amount" and "pf_goods_id" from
     * it.
     */
    private JSONObject mSdkPayInfo;
    private NBPayInfo   mPayInfo;
    /**
     * Caller's callback; receives 302, 304, 305 or 306 with a map holding sdkOrderId,
     * sdkOrderAmount and sdkGoodsId.
     */
    private NBResult mBelsaNoResult;
    /**
     * Created by the first start() and reused afterwards; every screen of the flow is swapped into
     * it with setContentView.
     */
    private Dialog             mPayDialog;
    /**
     * Entries of the "pay" array whose method is not in this set are dropped, so the submit
     * handler only ever sees these three values.
     */
    private Set<String>        mSupportAllPayMethodNames = new HashSet<String>(Arrays.asList(
                                                                 new String[] { "pf", "alipay",
                                                                         "weixin" }));
    /**
     * One map per listed method, with keys method, name, intro, img (drawable id) and checked
     * (Boolean); list position is also the adapter position and item id.
     */
    private List<Map<String, Object>> mPayMethods;

    protected NBPay(Activity context, NBPayInfo payInfo, JSONObject sdkPayInfo,
            NBResult belsanoResult) {
        mPayMethods = new ArrayList<Map<String, Object>>();
        mContext = context;
        mPayInfo = payInfo;
        mSdkPayInfo = sdkPayInfo;
        mBelsaNoResult = belsanoResult;
    }

    /**
     * Builds and shows the selection screen. It can run more than once: it clears mPayMethods,
     * rebuilds every view and reuses the dialog if one exists.
     */
    protected void start() {

        NBUtils.log(TAG, "NBPay开始");

        // 解析支付配置，只保留支持的支付方式，第一项默认选中
        JSONArray payConfigs = mSdkPayInfo.optJSONArray("pay");
        // Clearing first matters when start() runs again; otherwise methods would be listed twice
        // and the first-checked rule below would not hold.
        mPayMethods.clear();
        for (int i = 0; i < payConfigs.length(); i++) {
            // A bad entry only skips itself: a non-object element makes optJSONObject return null,
            // the resulting exception is caught and logged with its index, and the loop goes on.
            try {
                // 忽略不支持的 支付配置
                JSONObject payConfig = payConfigs.optJSONObject(i);
                String method = payConfig.optString("method");
                if (!mSupportAllPayMethodNames.contains(method)) {
                    continue;
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("method", method);
                map.put("name", payConfig.optString("name"));
                map.put("intro", payConfig.optString("intro"));
                // The icon is found by naming convention, so method "alipay" resolves the drawable
                // "pay_icon_alipay".
                map.put("img", NBUtilResource.getIdByName(mContext, "drawable", "pay_icon_" + method));
                // True only for the first entry kept, because the list is still empty then. For
                // methods [bank, weixin, pf], bank is skipped, weixin is checked and pf is
                // unchecked.
                map.put("checked", mPayMethods.size() == 0);
                mPayMethods.add(map);
            }
            catch (Exception e) {
                NBUtils.log(TAG, "支付配置错误，忽略此支付项:" + i);
                e.printStackTrace();

            }

        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View dialogView = inflater.inflate(NBUtilResource.getIdByName(mContext, "layout", "nbpay"), null);

        TextView textView = (TextView) dialogView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_goods_name"));
        textView.setText(mPayInfo.getGoodsName());

        textView = (TextView) dialogView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_amount"));
        // optInt returns 0 when the field is missing, which shows "0.00元". Otherwise the value is
        // divided by 100 and shown with two decimals, so 1999 becomes "19.99元".
        textView.setText(String.format("%.2f元", mSdkPayInfo.optInt("sdk_order_amount") / 100.0));

        final ListView payMethod = (ListView) dialogView.findViewById(NBUtilResource.getIdByName(mContext, "id", "pay_method"));
        final PayAdapter adapter = new PayAdapter(mContext);
        payMethod.setAdapter(adapter);
        payMethod.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        payMethod.setDivider(new ColorDrawable(Color.GRAY));
        payMethod.setDividerHeight(1);

        // 按所有子项高度撑开列表
        int totalHeight = 0;
        // Each row is built and measured without constraints, so three 60px rows give 180. The
        // loop also runs PayAdapter.getView for every row, which sets currChecked before
        // setItemChecked below.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, payMethod);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = payMethod.getLayoutParams();
        // Adds one divider per gap between rows, e.g. 180 + 1 × (3 − 1) = 182, so every row fits
        // without the list scrolling on its own.
        params.height = totalHeight + (payMethod.getDividerHeight() * (adapter.getCount() - 1));
        payMethod.setLayoutParams(params);
        payMethod.setItemChecked(adapter.getCurrChecked(), true);

        payMethod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Only one map may hold checked=true. notifyDataSetChanged redraws the rows, and
                // drawing the checked row is what moves currChecked to the new position.
                for (int i = 0; i < mPayMethods.size(); i++) {
                    mPayMethods.get(i).put("checked", false);
                }
                mPayMethods.get(position).put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });

        dialogView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_close"))
        .setOnClickListener(new View.OnClickListener() {
            // Closing the selection screen dismisses the dialog and reports 306 with the order
            // fields; the dismiss listener set below also runs.
            public void onClick(View arg0) {
                mPayDialog.dismiss();
                Map<String, String> payData = new HashMap<String, String>();
                payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

                mBelsaNoResult.onResult(306, payData);
            }
        });

        // Callback given to the payment sub-flows. 304 swaps in the success screen, 306 leaves the
        // selection screen as it is, and any other code swaps in the failure screen.
        final NBResult nbpayResult = new NBResult() {

            @Override
            public void onResult(int nbResultCode, Map<String, String> data) {
                switch (nbResultCode) {
                    case 304:
                        showNBPaySuccess(data);
                        break;
                    case 306:
                        break;
                    default:
                        showNBPayFailed(data);
                }
            }
        };

        dialogView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_submit"))
        .setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // If the config held no supported method, submit does nothing.
                if (mPayMethods.isEmpty()) {
                    return;
                }
                // The choice comes from currChecked, which follows the checked row as PayAdapter
                // last drew it.
                String method = (String) mPayMethods.get(
                        adapter.getCurrChecked()).get("method");
                NBUtils.log(
                        TAG,
                        "NBPay:" +
                                "选择支付方式：" + method);
                if (method.equals("alipay")) {
                    // 启动支付宝支付
                    NBPayAli nbAli = new NBPayAli(mContext);
                    nbAli.start(mPayInfo, mSdkPayInfo, nbpayResult);
                } else if (method.equals("weixin")) {
                    NBPayWx nbWx = new NBPayWx(mContext);
                    nbWx.start(mPayInfo, mSdkPayInfo, nbpayResult);
                } else {
                    // Only "pf" reaches this branch, because the list holds just the three
                    // supported methods. This path closes the dialog and reports 302 directly
                    // instead of starting a sub-flow.
                    mPayDialog.dismiss();
                    Map<String, String> payData = new HashMap<String, String>();
                    payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                    payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                    payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

                    mBelsaNoResult.onResult(302, payData);
                }
            }
        });

        // The first run creates an untitled dialog sized to the full display. Later runs, such as
        // the one from the failure screen's button, only swap the content into the dialog that is
        // already showing.
        if (mPayDialog == null) {

            DisplayMetrics metric = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay()
            .getMetrics(metric);
            mPayDialog = new Dialog(mContext,
                    NBUtilResource.getIdByName(mContext, "style", "FullScreen"));
            mPayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mPayDialog.setContentView(dialogView);
            mPayDialog.getWindow().setLayout(metric.widthPixels,
                    metric.heightPixels);

            // Registered once on the dialog, so it runs on every dismissal, whichever screen or
            // button closed it.
            mPayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    NB.getInstance().setPaying(false);
                }
            });

            mPayDialog.show();
        } else {
            mPayDialog.setContentView(dialogView);
        }

        ScrollView sv = (ScrollView) dialogView
                .findViewById(NBUtilResource
                        .getIdByName(mContext, "id", "nbpay_scrollview"));
        // Scrolls the newly attached content to a vertical offset of 20 pixels.
        sv.smoothScrollTo(0, 20);
    }

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private final class ViewHolder {
        public ImageView  img;
        public TextView   name;
        public TextView   intro;
        public RadioButton radioBtn;
    }

    /**
     * Adapter over mPayMethods. Besides drawing rows, it records the index of the checked row in
     * currChecked.
     */
    private class PayAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Index of the checked row. It changes only inside getView and stays 0 until a checked row
         * is drawn.
         */
        private int            currChecked;

        public PayAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPayMethods.size();
        }

        @Override
        public Object getItem(int position) {
            return mPayMethods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(NBUtilResource
                        .getIdByName(mContext, "layout", "pay_method"),
                        null);

                holder.img = (ImageView) convertView.findViewById(NBUtilResource
                        .getIdByName(mContext, "id", "pay_method_img"));

                holder.name = (TextView) convertView.findViewById(NBUtilResource
                        .getIdByName(mContext, "id", "pay_method_name"));

                holder.intro = (TextView) convertView.findViewById(NBUtilResource
                        .getIdByName(mContext, "id", "pay_method_intro"));

                holder.radioBtn = (RadioButton) convertView
                        .findViewById(NBUtilResource
                                .getIdByName(mContext, "id",
                                        "pay_method_radio"));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The flag is unboxed directly, so every map needs a Boolean under "checked", which
            // start() always sets.
            Boolean isChecked = (Boolean) mPayMethods.get(position).get(
                    "checked");
            if (isChecked) {
                currChecked = position;
            }
            // The img entry holds the id from NBUtilResource.getIdByName and is cast back to
            // Integer here.
            holder.img.setImageResource((Integer) mPayMethods.get(position)
                    .get("img"));
            holder.name.setText((String) mPayMethods.get(position).get("name"));
            holder.intro.setText((String) mPayMethods.get(position).get(
                    "intro"));
            holder.radioBtn.setChecked(isChecked);

            return convertView;
        }

        public int getCurrChecked() {
            return this.currChecked;
        }
    }

    /**
     * Replaces the dialog content with the success screen and reports 304 to the caller at once.
     * Its close and return buttons only dismiss, so this screen sends no further result code.
     */
    private void showNBPaySuccess(Map<String, String> data) {

        View finishView = LayoutInflater.from(mContext).inflate(NBUtilResource
                .getIdByName(mContext, "layout", "nbpay_finish"), null);

        finishView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_finish_close"))
        .setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mPayDialog.dismiss();
            }
        });

        ImageView imageView = (ImageView) finishView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_icon"));
        imageView.setImageResource(NBUtilResource.getIdByName(mContext, "drawable", "icon_yes"));

        TextView textView = (TextView) finishView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_title"));
        textView.setText("充值成功");
        textView.setTextColor(0xFF00FF00);

        textView = (TextView) finishView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_finish_intro"));
        textView.setText("如超过5分钟仍未到帐，请尝试重新登录游戏");

        Button finishBtn = (Button) finishView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_btn"));
        finishBtn.setText("返回游戏");

        finishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mPayDialog.dismiss();
            }
        });

        mPayDialog.setContentView(finishView);

        Map<String, String> payData = new HashMap<String, String>();
        payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
        payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
        payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

        mBelsaNoResult.onResult(304, payData);
    }

    /**
     * Replaces the dialog content with the failure screen and reports nothing until the user acts.
     * Closing reports 305, while the bottom button calls start() again so another method can be
     * chosen in the same dialog.
     */
    private void showNBPayFailed(Map<String, String> data) {

        View failedView = LayoutInflater.from(mContext).inflate(NBUtilResource
                .getIdByName(mContext, "layout", "nbpay_finish"), null);

        failedView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_finish_close"))
        .setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mPayDialog.dismiss();
                Map<String, String> payData = new HashMap<String, String>();
                payData.put("sdkOrderId", mSdkPayInfo.optString("sdk_order_id"));
                payData.put("sdkOrderAmount", mSdkPayInfo.optString("sdk_order_amount"));
                payData.put("sdkGoodsId", mSdkPayInfo.optString("pf_goods_id"));

                mBelsaNoResult.onResult(305, payData);
            }
        });

        ImageView imageView = (ImageView) failedView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_icon"));
        imageView.setImageResource(NBUtilResource.getIdByName(mContext, "drawable", "icon_no"));

        TextView textView = (TextView) failedView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_title"));
        textView.setText("充值失败");
        textView.setTextColor(0xFFFF0000);

        textView = (TextView) failedView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_finish_intro"));
        textView.setText("如支付平台已扣费，请勿重复发起支付");

        textView = (TextView) failedView.findViewById(NBUtilResource.getIdByName(mContext, "id", "nbpay_finish_extra"));
        textView.setText("仍有问题，请联系客服");

        Button finishBtn = (Button) failedView.findViewById(NBUtilResource
                .getIdByName(mContext, "id", "nbpay_finish_btn"));
        finishBtn.setText("切换支付方式");

        finishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Rebuilds the selection screen from mSdkPayInfo. Because mPayDialog already
                // exists, start() only swaps the content and does not show the dialog again.
                start();
            }
        });

        mPayDialog.setContentView(failedView);
    }
}
