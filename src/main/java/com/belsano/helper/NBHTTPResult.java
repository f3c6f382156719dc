/*
 * Outcome of an SDK request: NBHTTP.post calls onSuccess when the response's code is 200 and
 * onFailed for any other response, including its own error object.
 */
package com.belsano.helper;

import org.json.JSONObject;

public interface NBHTTPResult {

    void onSuccess(JSONObject result);

    void onFailed(JSONObject result);
}
