/*
 * Process-wide singleton that holds one login listener and forwards login success, failure and
 * cancel to it. The forwarding methods do nothing while no listener is registered.
 */
package com.jaldezo.overseassdk.engine;

import com.jaldezo.overseassdk.callback.UserLoginCallBack;

public class CallbackManager {

    private static volatile CallbackManager instance = null;

    /**
     * Double-checked locking on the volatile field creates the instance only once, even when
     * several threads call at the same time.
     */
    public static CallbackManager getInstance() {
        if (instance == null) {
            synchronized (CallbackManager.class) {
                if (instance == null) {
                    instance = new CallbackManager();
                }
            }
        }
        return instance;
    }

    private CallbackManager() {
    }


    private UserLoginCallBack userLoginCallBack;

    /**
     * Replaces any earlier listener, so only the most recently registered one receives events.
     */
    public void addLoginSuccessListener(UserLoginCallBack userLoginCallBack) {
        this.userLoginCallBack = userLoginCallBack;
    }


    public void userLoginSuccessBack(String userId,String token) {
        if (userLoginCallBack != null)
            userLoginCallBack.loginSuccess(userId, token);
    }
    public void userLoginFailBack() {
        if (userLoginCallBack != null)
            userLoginCallBack.loginFail();
    }

    public void userLoginCancleBack() {
        if (userLoginCallBack != null)
            userLoginCallBack.loginCancle();
    }
}
