/*
 * Callbacks of an ApkMergeTask, run on its thread: progress per packed file, then success or
 * onError.
 */
package my.alvinex.moyu.unzip;

public interface ApkMergeListener {

    void onProgress(int cur, int total);

    void onError();

    void success();
}
