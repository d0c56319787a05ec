/*
 * Told whether the role upload was accepted by the server.
 */
package com.jaldezo.overseassdk.callback;

public interface UploadGameUserInfoCallback {

    void onSuccess();

    void onFail();
}
