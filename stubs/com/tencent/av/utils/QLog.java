/*
 * Stand-in for the voice engine's logger: writes through android.util.Log.
 */
package com.tencent.av.utils;

import android.util.Log;

public class QLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
