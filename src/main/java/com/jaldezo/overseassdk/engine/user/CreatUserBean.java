/*
 * The server's answer to giving a bound user an account name and password.
 */
package com.jaldezo.overseassdk.engine.user;

public class CreatUserBean {

    private String account;

    public String getAccount() {
        return account;
    }
}
