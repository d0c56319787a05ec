/*
 * Folders of the hot update under the app's data directory; each folder path ends in "/".
 */
package my.alvinex.moyu.config;

import android.content.Context;

import my.alvinex.moyu.util.CommonUtils2;

public class PathUtil {
    public static String getDexDir(Context context) {
        return CommonUtils2.getAppDataDir(context) + "hotupdate/dex/";
    }

    public static String getTempDir(Context context) {
        return CommonUtils2.getAppDataDir(context) + "hotupdate/temp/";
    }

    /** Original APK contents and downloaded resources, merged into one APK. */
    public static String getUnzipDir(Context context) {
        return CommonUtils2.getAppDataDir(context) + "hotupdate/unzip/";
    }

    public static String getMergedApkPath(Context context) {
        return CommonUtils2.getAppDataDir(context) + "hotupdate/merged.apk";
    }

    /** Where the downloaded native libraries are unzipped. */
    public static String getSoSourcePath(Context context, String gameDir) {
        return CommonUtils2.getAppDataDir(context) + gameDir + "/so/";
    }

    /** Where the native libraries are copied to be loaded. */
    public static String getSoTargetPath(Context context, String gameDir) {
        return CommonUtils2.getAppDataDir(context) + gameDir + "/lib/";
    }
}
