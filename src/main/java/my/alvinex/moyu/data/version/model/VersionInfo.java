/*
 * One version record: the local one in VersionFile.json (apkVersion, androidAssestVersion,
 * specialResVersion, unzipcount, isOriginalAPKUnziped) or an entry of the server's version list,
 * which adds what the update chain downloads (see the keys below).
 */
package my.alvinex.moyu.data.version.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
    /** APK version of a server entry ("default" or a version). */
    public String version;
    /** "path#url" of the server's APK. */
    public String apkUrl;
    public String apkVersion;
    public String assetsVersion;
    public String specialResVersion;
    public int unzippedCount;
    public boolean originalApkUnzipped;
    public String configVersion;
    /** SpecialRes version the APK carries, if the record names one. */
    public String defaultVersion;
    public boolean showProgress;
    /** Whether the original APK unzip shows its progress. */
    public boolean sourceApk;
    public String soVersion, soUrl, dexVersion, dexUrl, assetsUrl;
    /** Size of the resource archive in bytes. */
    public float assetsSize;
    /** SpecialRes archive: base URL and file name. */
    public String url, fileName;

    public VersionInfo() {
    }

    public VersionInfo(JSONObject json) throws JSONException {
        if (json == null) throw new JSONException("no version entry");
        version = json.optString("version", null);
        apkUrl = json.optString("apkUrl", null);
        apkVersion = json.optString("apkVersion", null);
        assetsVersion = json.optString("androidAssestVersion", null);
        specialResVersion = json.optString("specialResVersion", null);
        unzippedCount = json.optInt("unzipcount", 0);
        originalApkUnzipped = json.optBoolean("isOriginalAPKUnziped", false);
        configVersion = json.optString("configVersion", null);
        defaultVersion = json.optString("defaultVersion", null);
        sourceApk = json.optBoolean("sourceApk", false);
        soVersion = json.optString("soVersion", null);
        soUrl = json.optString("soUrl", null);
        dexVersion = json.optString("dexVersion", null);
        dexUrl = json.optString("dexUrl", null);
        assetsUrl = json.optString("assetsUrl", null);
        assetsSize = (float) json.optDouble("assetsSize", 0);
        url = json.optString("url", null);
        fileName = json.optString("fileName", null);
    }
}
