/*
 * The envelope of every SDK server answer: a code (200 for success), a message and the typed data.
 */
package com.jaldezo.overseassdk.http.basebean;

public class BaseResultBean<T> {

    private int code;

    private String msg;

    private T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
