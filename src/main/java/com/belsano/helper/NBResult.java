package com.belsano.helper;

import java.util.Collections;
import java.util.Map;

/**
 * SDK 结果回调：100 初始化，200 登录，300 支付，500 退出；支付界面 302/304/305/306
 */
public interface NBResult {

    Map<String, String> DEFAULT_RESULT = Collections.emptyMap();

    void onResult(int code, Map<String, String> values);
}
