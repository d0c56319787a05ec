/*
 * Helpers of the update chain: version compare, the app's folders and version, and the bridge
 * from worker threads to the update screen (progress, errors, toasts run on the main thread).
 */
package my.alvinex.moyu.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import my.alvinex.moyu.config.StateFlags;
import my.alvinex.moyu.ui.UpdateScreen;

public class CommonUtils2 {
    /** The application, set by UpdateChecker.init and HotUpdateMgr.Init. */
    public static Context appContext;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Compares dotted versions part by part as numbers over the parts both have: -1, 0 or 1
     * ("1.0.0" equals "1.0.0.17"). A null or empty version counts as "0", a part that is not a
     * number ("default") as 0.
     */
    public static int compareVersion(String v1, String v2) {
        String[] a = (v1 == null || v1.isEmpty() ? "0" : v1).split("\\.");
        String[] b = (v2 == null || v2.isEmpty() ? "0" : v2).split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int x = toInt(a[i]), y = toInt(b[i]);
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int toInt(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The version name of the installed APK. */
    public static String getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Version of the running APK; dir is the version record's folder and is not read. */
    public static String readVersion(String dir) {
        return getLocalVersion(appContext);
    }

    /** The app's private data folder, ending in "/". */
    public static String getAppDataDir(Context context) {
        return context.getApplicationInfo().dataDir + "/";
    }

    /** The game's storage (external files folder, else internal). */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /** Where the SpecialRes archive is unzipped, next to its download. */
    public static String getUnzipDir(Context context) {
        return getAppDataDir(context) + "files/";
    }

    /** Where the game archives of the APK's assets are unzipped, for Unity. */
    public static String getUnzipTarget(Context context) {
        return getStoragePath(context) + "/";
    }

    public static void resetState() {
        StateFlags.errorCode = 0;
        StateFlags.progress = 0;
    }

    /** Shows the error panel with the code and its text. */
    public static void reportError(final int code, final String msg) {
        Logger.error("error code " + code + (msg == null ? "" : " " + msg));
        StateFlags.errorCode = code;
        mainHandler.post(new Runnable() {
            public void run() {
                UpdateScreen.getInstance().showError(code, msg);
            }
        });
    }

    /** Shows step's progress cur/total as a percentage with the text of resId. */
    public static void showProgress(final Context context, final int step, int cur, int total, final int resId) {
        final int percent = total > 0 ? (int) (cur * 100L / total) : 0;
        StateFlags.progress = percent;
        mainHandler.post(new Runnable() {
            public void run() {
                UpdateScreen.getInstance().onProgress(step, percent, context.getString(resId));
            }
        });
    }

    public static void showToast(final String msg) {
        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(appContext, String.valueOf(msg), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
