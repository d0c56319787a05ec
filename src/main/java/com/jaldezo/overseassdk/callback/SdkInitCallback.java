/*
 * Told whether the SDK start-up check (and an error report) reached the server and was accepted.
 */
package com.jaldezo.overseassdk.callback;

public interface SdkInitCallback {

    void sdkInitSuccess();

    void sdkInitFail();
}
