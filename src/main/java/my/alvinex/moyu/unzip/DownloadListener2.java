/*
 * Callbacks of a DownloadTask2, run on its thread: progress updates while the archive downloads,
 * then exactly one of success, onFailure, onError or onVerifyFailed.
 */
package my.alvinex.moyu.unzip;

public interface DownloadListener2 {

    void onProgress(int cur, int total);

    /**
     * @param code the HTTP status of a reply other than 200
     */
    void onFailure(int code);

    void onError(Exception e);

    /**
     * @param filePath the downloaded archive whose MD5 or zip content did not check out
     */
    void onVerifyFailed(String filePath);

    /**
     * the archive is downloaded, verified and unzipped into the save folder
     */
    void success();
}
