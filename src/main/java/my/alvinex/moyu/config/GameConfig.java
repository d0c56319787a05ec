/*
 * The launcher's settings and the state the update chain shares between its steps.
 */
package my.alvinex.moyu.config;

import my.alvinex.moyu.state.VersionState;

public class GameConfig {
    public static String applicationId;
    /** Version of the running APK, set by ApkVersionManager.beginCheck. */
    public static String apkVersion;
    /** Stage of the update chain; a failed stage is what the error panel's button retries. */
    public static VersionState versionState;
    /** The decoded version list last loaded from the server. */
    public static String versionListJson;
    /** Set when no local version record existed and a default one was written. */
    public static boolean useDefaultConfig = false;
    /** Set when the running APK is newer than the one the local record was written by. */
    public static boolean localApkOutdated = false;
    public static boolean useErrorCode = true;
    public static boolean showLoadingAnim = true;
    /** Dex updates run only up to this API level (Android 8.1); Android 9 and later skip them. */
    public static int dexMaxSdk = 27;
    /** Folder, under the app's data, that holds the game's native libraries. */
    public static String gameDir = "game";
    /** The SpecialRes archive the APK carries, as a class-path resource. */
    public static String necessaryResPath = "/assets/SpecialRes.zip";
    /** Game archives in the APK's assets, unzipped in this order when the game starts. */
    public static String[] unzipFiles = {"First.zip", "Second.zip"};
    public static boolean skipUnzip = false;
}
