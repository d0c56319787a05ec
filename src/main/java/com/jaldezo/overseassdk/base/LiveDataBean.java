/*
 * One result posted by BaseViewModle: a tag naming the operation and its outcome, and its data.
 */
package com.jaldezo.overseassdk.base;

public class LiveDataBean {

    private final String tag;

    private final Object data;

    public LiveDataBean(String tag, Object data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public Object getData() {
        return data;
    }
}
