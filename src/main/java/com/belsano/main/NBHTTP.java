/*
 * Sends SDK form POSTs on a cached pool of daemon threads and delivers each parsed JSON response
 * to an NBHTTPResult on the main looper. A response counts as success only when its "code" is 200.
 * Any network, HTTP or parse error becomes a {"code":999} object passed to onFailed, so each post
 * ends in one callback. getCommonReqParams adds the shared parameters before a post.
 */
package com.belsano.main;

import android.os.Handler;
import android.os.Looper;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * SDK 接口请求：后台线程 POST，结果回到主线程
 */
class NBHTTP {

    private static final String TAG = "NBHTTP";
    private static final NBHTTP sInstance = new NBHTTP();

    /**
     * The cached pool starts a thread for each concurrent request and reuses idle ones; daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "NBHTTP");
        t.setDaemon(true);
        return t;
    });
    /**
     * Callbacks run on the main thread, so they can show toasts and dialogs.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    static NBHTTP getInstance() {
        return sInstance;
    }

    /** 公共参数 */
    static Map<String, String> getCommonReqParams(Map<String, String> params) {
        // Works on a copy of the input. pfid is added only once init has stored it, and overrides
        // a caller's own pfid. time is in whole seconds, for example 12345678 ms gives "12345".
        Map<String, String> common = new HashMap<String, String>(params);
        NB nb = NB.getInstance();
        if (nb.mPfid != null) {
            common.put("pfid", nb.mPfid);
        }
        common.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return common;
    }

    void post(final String url, final Map<String, String> params, final NBHTTPResult result) {
        mExecutor.execute(() -> {
            JSONObject json;
            try {
                // Any failure lands here: connection errors, timeouts, an HTTP error status
                // (getInputStream throws for these) and a body that is not JSON.
                json = new JSONObject(request(url, params));
            } catch (Exception e) {
                NBUtils.log(TAG, url + " failed: " + e);
                json = new JSONObject();
                try {
                    json.put("code", 999);
                } catch (Exception ignored) {
                }
            }
            final JSONObject answer = json;
            mMainHandler.post(() -> {
                // A response with no "code" also defaults to 999 and goes to onFailed.
                if (answer.optInt("code", 999) == 200) {
                    result.onSuccess(answer);
                } else {
                    result.onFailed(answer);
                }
            });
        });
    }

    private static String request(String url, Map<String, String> params) throws Exception {
        // Keys and values are URL-encoded as UTF-8 in the map's iteration order, and a null value
        // is sent empty; for example {a=null, b=x y} can give "a=&b=x+y".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting and reading each time out after 10 seconds; a timeout throws and becomes
            // code 999.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Disconnects in finally so the connection is released after both success and failure.
            conn.disconnect();
        }
    }
}
