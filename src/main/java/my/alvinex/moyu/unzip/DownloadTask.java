/*
 * Fetches one URL on its own thread and hands the response body to the DownloadListener: a 200
 * reply goes to onSuccess, any other status to onFailure, and an exception (no connection, unknown
 * host, timeout) to onException.
 */
package my.alvinex.moyu.unzip;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import my.alvinex.moyu.util.Logger;

public class DownloadTask extends Thread {

    static final int TIMEOUT = 15000;

    String url;
    DownloadListener listener;

    public DownloadTask(String url, DownloadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        int code = 0;
        InputStream body = null;
        try {
            Logger.info("下载:" + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                body = conn.getInputStream();
            }
        } catch (Exception e) {
            Logger.warn("下载异常:" + url + " " + e);
            listener.onException(e);
            return;
        }
        if (body == null) {
            conn.disconnect();
            listener.onFailure(code);
            return;
        }
        listener.onSuccess(body);
    }
}
