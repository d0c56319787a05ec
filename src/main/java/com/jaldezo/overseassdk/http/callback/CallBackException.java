/*
 * Thrown by JsonCallBack when the server answers with a failure; its message is the server's.
 */
package com.jaldezo.overseassdk.http.callback;

public class CallBackException extends Exception {

    public CallBackException(String message) {
        super(message);
    }
}
