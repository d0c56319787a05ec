/*
 * Reads the call counters kept by the voice engine's native stand-in (stubs/native/pttengine.c).
 * Load the library first with System.loadLibrary("pttengine").
 */
package com.tencent.av.ptt;

public class PttEngineStats {
    public static native int pauseCount();

    public static native int resumeCount();
}
