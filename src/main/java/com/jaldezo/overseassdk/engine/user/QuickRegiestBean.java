/*
 * The account and password the server made for a quick registration.
 */
package com.jaldezo.overseassdk.engine.user;

public class QuickRegiestBean {

    private String account;

    private String password;

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
