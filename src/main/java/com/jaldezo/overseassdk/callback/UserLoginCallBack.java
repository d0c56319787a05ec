/*
 * The game's login listener: the user id and token on success, or a failure or cancel.
 */
package com.jaldezo.overseassdk.callback;

public interface UserLoginCallBack {

    void loginSuccess(String userId, String token);

    void loginFail();

    void loginCancle();
}
