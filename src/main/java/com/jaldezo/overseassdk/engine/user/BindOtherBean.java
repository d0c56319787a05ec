/*
 * The server's answer to binding a Google or Facebook login: which one ("google" or "facebook")
 * and the ids now bound to the user.
 */
package com.jaldezo.overseassdk.engine.user;

public class BindOtherBean {

    private String bind_type;

    private String google_id;

    private String facebook_id;

    public String getBind_type() {
        return bind_type;
    }

    public String getGoogle_id() {
        return google_id;
    }

    public String getFacebook_id() {
        return facebook_id;
    }
}
