/*
 * Callbacks an Unzipper uses to report extraction: repeated progress updates, then exactly one of
 * success, onError or onNoInput, all run on the extracting thread.
 */
package my.alvinex.moyu.unzip;

public interface UnzipListener {

    /**
     * 汇报解压进度的接口
     *
     * @param cur   current progress
     * @param total total progress
     */
    void onProgress(int cur, int total);

    /**
     * should take appropriate actions after the errors occurred
     *
     * @param e the possible IOException
     */
    void onError(Exception e);

    /**
     * called when there is no input stream or zip path to unzip
     */
    void onNoInput();

    /**
     * do something if unzip successfully
     */
    void success();

}
