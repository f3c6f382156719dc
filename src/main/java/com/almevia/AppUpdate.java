/*
 * Shows an update prompt on the UI thread and, when the player accepts, does one of two things.
 * For type "apk" it copies the URL to a fixed file under the app's external downloads directory on
 * a new thread, then starts the package installer on the UI thread. For any other type it opens
 * the URL with an ACTION_VIEW intent. Because the file name never changes, each download
 * overwrites the previous one, and delDownloadFile removes it.
 */
package com.almevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 整包更新：apk 下载后交给安装器，web 等用浏览器打开
 */
public class AppUpdate {

    private static final String TAG = "AppUpdate";
    private final Activity mActivity;

    public AppUpdate(Activity activity) {
        mActivity = activity;
    }

    /**
     * Single place that names the package file, "update.apk" in
     * getExternalFilesDir(DIRECTORY_DOWNLOADS); download writes it and delDownloadFile deletes it,
     * so both must keep going through this method.
     */
    private File getDownloadFile() {
        return new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
    }

    /** 删除上次更新下载的安装包 */
    public void delDownloadFile() {
        File file = getDownloadFile();
        // Deletion is only tried when the file exists, and the log line only appears when it
        // succeeded; a failed delete is silent.
        if (file.exists() && file.delete()) {
            Log.i(TAG, "deleted " + file);
        }
    }

    /** force 为 1 时玩家不能跳过更新；title、message 为空时用默认文字 */
    public void callUpdate(final String url, final String type, final String title, final int force, final String message) {
        // Callers may be on any thread, but the dialog must be built and shown on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only force exactly 1 makes the dialog non-cancelable; force 0 or 2, for example,
                // still lets the back button dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(title == null ? "发现新版本" : title)
                        .setMessage(message == null ? "请更新到最新版本" : message)
                        .setCancelable(force != 1)
                        .setPositiveButton("更新", (dialog, which) -> {
                            // The comparison is exact, so only "apk" downloads; every other value,
                            // such as "web", opens the URL in a viewer.
                            if (type.equals("apk")) {
                                download(url);
                            } else {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        });
                // The skip button is added under the same force != 1 condition, so a forced prompt
                // offers only the update button.
                if (force != 1) {
                    builder.setNegativeButton("跳过", null);
                }
                builder.show();
            }
        });
    }

    private void download(final String url) {
        // The network copy runs on its own thread so the UI thread never blocks on the read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = getDownloadFile();
                // FileOutputStream truncates any earlier update.apk, and try-with-resources closes
                // both streams even when the copy fails.
                try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = is.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // On failure the installer is never launched; a partly written file can stay
                    // behind until delDownloadFile runs.
                    Log.e(TAG, "download failed: " + url, e);
                    return;
                }
                // The install intent is only started after both streams have closed, so the
                // installer receives the complete file.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    }
                });
            }
        }).start();
    }
}
