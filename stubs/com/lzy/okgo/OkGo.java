/*
 * Stand-in for the OkGo HTTP client library (com.lzy.okgo), which Maven Central does not serve.
 * Only what the SDK calls is here: OkGo.post(url) builds a request that runs on okhttp's worker
 * threads and reports back on the main thread (see request.base.Request.execute).
 */
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
