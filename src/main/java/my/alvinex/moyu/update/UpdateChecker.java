/*
 * Start of the hot update inside the application: init (from attachBaseContext) reads the
 * separate version records, loads the stored dex and asset patches and names the original APK;
 * createRealApplication then makes the real application on the same base context, and
 * notifyCreated (from onCreate) applies the stored native library patch. checkUpdate tells which
 * parts the server's entry has newer than the records.
 */
package my.alvinex.moyu.update;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.data.version.model.VersionInfo;
import my.alvinex.moyu.update.manager.DexUpdateManager;
import my.alvinex.moyu.update.manager.ResourceUpdateManager;
import my.alvinex.moyu.update.manager.SoLibUpdater;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.version.WbVersionManager;

public class UpdateChecker {
    public static final int UPDATE_SO = 1, UPDATE_DEX = 2, UPDATE_ASSETS = 4;

    public static WbVersionManager wbVersionManager;
    /** The installed APK, whose contents ResourceUpdateManager unzips. */
    public static String originalApkPath;
    private static Context context;
    private static String realApplicationName;

    public static void init(Context base, String realApplication) {
        context = base;
        realApplicationName = realApplication;
        CommonUtils2.appContext = base;
        originalApkPath = base.getApplicationInfo().sourceDir;
        wbVersionManager = new WbVersionManager(base);
        wbVersionManager.load();
        DexUpdateManager dex = UpdateEngine.getInstance(DexUpdateManager.class);
        dex.setContext(base);
        dex.loadDexPatch();
        ResourceUpdateManager res = UpdateEngine.getInstance(ResourceUpdateManager.class);
        res.setContext(base);
        res.loadAssetPatch();
    }

    /** The real application, on the same base context; null if it can't be made. */
    public static Application createRealApplication() {
        try {
            Application app = (Application) Class.forName(realApplicationName, true, context.getClassLoader()).newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(app, context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : context);
            return app;
        } catch (Exception e) {
            Logger.error("创建Application失败:" + realApplicationName, e);
            return null;
        }
    }

    public static void notifyCreated() {
        SoLibUpdater so = UpdateEngine.getInstance(SoLibUpdater.class);
        so.init(context);
        so.loadSo(PathUtil.getSoSourcePath(context, GameConfig.gameDir));
    }

    /** UPDATE_SO, UPDATE_DEX and UPDATE_ASSETS for each part whose server version is newer. */
    public static int checkUpdate(VersionInfo server) {
        int flag = 0;
        if (CommonUtils2.compareVersion(wbVersionManager.soInfo.version, server.soVersion) == -1) flag |= UPDATE_SO;
        if (CommonUtils2.compareVersion(wbVersionManager.dexInfo.version, server.dexVersion) == -1) flag |= UPDATE_DEX;
        if (CommonUtils2.compareVersion(wbVersionManager.assetsInfo.version, server.assetsVersion) == -1) flag |= UPDATE_ASSETS;
        return flag;
    }
}
