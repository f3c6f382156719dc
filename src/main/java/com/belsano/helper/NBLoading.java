/*
 * Process-wide loading dialog: non-cancelable, untitled, with a spinner and a text label, shown on
 * NB's current activity. The dialog is built lazily and rebuilt whenever that activity changes.
 * The label text is kept in mText, so it survives a rebuild.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsano.main.NB;

/**
 * 模态加载框
 */
public class NBLoading {

    private static final NBLoading sInstance = new NBLoading();

    private Activity mActivity;
    private Dialog mDialog;
    private TextView mLable;
    private String mText = "";

    public static NBLoading getInstance() {
        return sInstance;
    }

    /**
     * The text is stored first so that a later show() applies it even to a dialog not yet built;
     * returning this allows setLable(...).show().
     */
    public NBLoading setLable(String text) {
        mText = text;
        if (mLable != null) {
            mLable.setText(text);
        }
        return this;
    }

    public void show() {
        Activity activity = NB.getInstance().getActivity();
        // Rebuilt when no dialog exists yet or NB now holds a different activity, because a Dialog
        // stays bound to the activity it was created with.
        if (mDialog == null || mActivity != activity) {
            mActivity = activity;
            LinearLayout layout = new LinearLayout(activity);
            layout.setPadding(40, 40, 40, 40);
            layout.addView(new ProgressBar(activity));
            mLable = new TextView(activity);
            layout.addView(mLable);
            mDialog = new Dialog(activity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCancelable(false);
            mDialog.setContentView(layout);
        }
        mLable.setText(mText);
        mDialog.show();
    }

    public void hide() {
        // Does nothing when the dialog was never built or is already dismissed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
