/*
 * Callback pair through which a login attempt reports either its session data or an error message.
 */
package com.almevia;

public interface LoginCallback {

    void loginSuccess(String loginId, String loginSession, String loginType);

    void loginFail(String errorMsg);
}
