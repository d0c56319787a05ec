/*
 * The launcher's one log front: every message goes to logcat under the tag "moyu" while enabled
 * is set (HTApplication sets it at start).
 */
package my.alvinex.moyu.util;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;
    private static final String TAG = "moyu";

    public static void log(String msg) {
        debug(msg);
    }

    public static void debug(String msg) {
        if (enabled) Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        if (enabled) Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        if (enabled) Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        error(msg, null);
    }

    public static void error(String msg, Throwable t) {
        if (enabled) Log.e(TAG, String.valueOf(msg), t);
    }
}
