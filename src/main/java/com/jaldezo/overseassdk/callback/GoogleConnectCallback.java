/*
 * Told whether the billing client connected.
 */
package com.jaldezo.overseassdk.callback;

public interface GoogleConnectCallback {

    void success();

    void fail();
}
