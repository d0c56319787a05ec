/*
 * The server's answer to the auto-login toggle: the new flag, 1 = on, 0 = off.
 */
package com.jaldezo.overseassdk.engine.user;

public class AutoLoginBean {

    private int auto_login;

    public int getAuto_login() {
        return auto_login;
    }
}
