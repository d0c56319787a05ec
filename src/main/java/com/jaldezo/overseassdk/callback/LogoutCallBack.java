/*
 * The game's logout listener.
 */
package com.jaldezo.overseassdk.callback;

public interface LogoutCallBack {

    void logoutSuccess();

    void logoutFail();
}
