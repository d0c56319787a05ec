/*
 * Counts nested audio interruptions so that the native pause runs only on the first pause request
 * and the native resume only once every pause has been matched by a resume. Both counter updates
 * happen under the instance lock. Pausing also stops file playback through PttManager, outside
 * that lock.
 */
package com.tencent.av.ptt;

import com.tencent.av.utils.QLog;

public class PTTInterruptionHandler {

    private static final String TAG = "PTTInterruptionHandler";

    private int pauseCount = 0;

    private static PTTInterruptionHandler mself = null;

    private PTTInterruptionHandler(){

    }

    //这里定义native函数
    private native void nativePTTInterruptPause();
    private native void nativePTTInterruptResume();

    public static PTTInterruptionHandler getInstance(){
        if (mself ==null){
            mself = new PTTInterruptionHandler();
        }
        return mself;
    }

    public void PTTinterruptPause() {

        synchronized (this) {
            QLog.i(TAG, "PTTinterruptionHandler  enter PauseAudio " + pauseCount);
            if (pauseCount < 0) pauseCount = 0;

            if (pauseCount == 0) {
                nativePTTInterruptPause();
                QLog.i(TAG, "PTTinterruptionHandler  PauseAudio");
            }

            pauseCount++;
        }
        PttManager.getInstance().stopPlayFile();
    }

    public void PTTinterruptResume() {
        synchronized (this) {
            // The count is clamped at zero so an extra resume cannot push it negative. For
            // example, pause, resume, resume still leaves 0, so the next pause makes the native
            // call again.
            pauseCount--;
            if (pauseCount < 0) pauseCount = 0;
            QLog.e(TAG, "PTTinterruptionHandler  enter ResumeAudio " + pauseCount);
            if (pauseCount == 0) {
                nativePTTInterruptResume();
                QLog.e(TAG, "PTTinterruptionHandler  ResumeAudio ");
            }
        }
    }

}
