/*
 * Callbacks of a DownloadTask, run on its thread: exactly one of onSuccess, onFailure or
 * onException.
 */
package my.alvinex.moyu.unzip;

import java.io.InputStream;

public interface DownloadListener {

    /**
     * @param ins the response body; the listener reads and closes it
     */
    void onSuccess(InputStream ins);

    /**
     * @param code the HTTP status of a reply other than 200
     */
    void onFailure(int code);

    void onException(Exception ex);
}
