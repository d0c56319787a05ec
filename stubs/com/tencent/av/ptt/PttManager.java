/*
 * Stand-in for the voice engine's player (not rebuilt here). It plays nothing, so stopPlayFile
 * only counts its calls in stopCount.
 */
package com.tencent.av.ptt;

public class PttManager {
    private static final PttManager instance = new PttManager();

    public int stopCount;

    public static PttManager getInstance() {
        return instance;
    }

    public synchronized void stopPlayFile() {
        stopCount++;
    }
}
