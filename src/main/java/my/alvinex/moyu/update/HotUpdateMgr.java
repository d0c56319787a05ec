/*
 * Runs the update chain from the launcher's activity to the game. Init binds the update screen and
 * fades in the logo (12), then each step's sender reports back by message and the handler starts
 * the next one: version list (2, or 3 on failure), APK update check, original APK unzip (22/23),
 * native library (24), dex (26), restart tip after a native or dex update (18), resource update
 * tip (27) and download (20), necessary resources (14, or 15 on failure), then the game's
 * activity. A failed step shows the error panel, whose button retries it.
 */
package my.alvinex.moyu.update;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import my.alvinex.moyu.bridge.UnityBridge;
import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.data.version.model.VersionInfo;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.update.manager.DexUpdateManager;
import my.alvinex.moyu.update.manager.NecessaryResUpdater;
import my.alvinex.moyu.update.manager.ResourceUpdateManager;
import my.alvinex.moyu.update.manager.SoLibUpdater;
import my.alvinex.moyu.update.manager.UnzipManager;
import my.alvinex.moyu.update.manager.UpdateProgressDialog;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.version.ApkVersionManager;

public class HotUpdateMgr {
    private static HotUpdateMgr instance;

    public ApkVersionManager apkVersionManager;
    private Activity activity;
    private Class<?> gameActivity;
    private String versionUrl;
    private boolean showProgress;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg.what);
        }
    };

    public static synchronized HotUpdateMgr getInstance() {
        if (instance == null) {
            instance = new HotUpdateMgr();
        }
        return instance;
    }

    /**
     * Starts the chain on activity, which shows the update layout; gameActivity is opened at its
     * end. url is the version list; showProgress shows each download's progress.
     */
    public void Init(Activity activity, Class<?> gameActivity, String url, boolean showProgress) {
        this.activity = activity;
        this.gameActivity = gameActivity;
        this.versionUrl = url;
        this.showProgress = showProgress;
        CommonUtils2.appContext = activity.getApplicationContext();
        UpdateScreen.getInstance().init(activity, handler);
        apkVersionManager = new ApkVersionManager(activity);
        UpdateEngine.getInstance(SoLibUpdater.class).init(activity);
        UpdateEngine.getInstance(NecessaryResUpdater.class).init(activity);
        UpdateEngine.getInstance(DexUpdateManager.class).setContext(activity);
        UpdateEngine.getInstance(ResourceUpdateManager.class).setContext(activity);
        UpdateEngine.getInstance(UpdateProgressDialog.class).setContext(activity);
        UpdateScreen.getInstance().showLogoFadeIn();
    }

    public void SendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    void onMessage(int what) {
        Logger.info("HotUpdateMgr message " + what);
        VersionInfo server = apkVersionManager.serverConfig;
        int flag = apkVersionManager.updateFlag;
        switch (what) {
            case 12: // logo shown
                UpdateScreen.getInstance().showFirstWnd();
                apkVersionManager.beginCheck(versionUrl);
                break;
            case 2: // version list loaded
                if (apkVersionManager.needsApkUpdate()) {
                    UpdateEngine.getInstance(UpdateProgressDialog.class).parseUpdateInfo(server.apkUrl);
                } else {
                    UpdateEngine.getInstance(ResourceUpdateManager.class).unzipOriginalApk(server.sourceApk);
                }
                break;
            case 3: // version list failed: the error panel's button loads it again
                GameConfig.versionState = VersionState.Versoin_Download_Failed;
                break;
            case 22: // original APK unzipped
            case 23: // no original APK
                UpdateEngine.getInstance(SoLibUpdater.class).start(server.soUrl, server.soVersion, showProgress);
                break;
            case 24: // native library done
                if ((flag & UpdateChecker.UPDATE_DEX) != 0 && Build.VERSION.SDK_INT <= GameConfig.dexMaxSdk) {
                    UpdateEngine.getInstance(DexUpdateManager.class).startDexUpdate(server.dexUrl, server.dexVersion, showProgress);
                } else {
                    SendMessage(26);
                }
                break;
            case 26: // dex done: a new native library or dex takes effect after a restart
                if ((flag & UpdateChecker.UPDATE_SO) != 0 || ((flag & UpdateChecker.UPDATE_DEX) != 0 && Build.VERSION.SDK_INT <= GameConfig.dexMaxSdk)) {
                    UpdateScreen.getInstance().showRestartTip(false);
                } else {
                    SendMessage(18);
                }
                break;
            case 18: // restart later
                UpdateScreen.getInstance().restartTipWnd.setVisibility(View.INVISIBLE);
                if ((flag & UpdateChecker.UPDATE_ASSETS) != 0) {
                    UpdateScreen.getInstance().showDllUpdate(server.assetsSize / (1024 * 1024));
                } else {
                    SendMessage(20);
                }
                break;
            case 27: // update tip accepted
                UpdateScreen.getInstance().updateTipWnd.setVisibility(View.INVISIBLE);
                UpdateEngine.getInstance(ResourceUpdateManager.class).startUpdate(server.assetsUrl, server.assetsVersion, showProgress);
                break;
            case 20: // resources done
                apkVersionManager.localConfig.showProgress = showProgress;
                UpdateEngine.getInstance(NecessaryResUpdater.class).checkNecessaryRes(showProgress);
                break;
            case 15: // necessary resources failed: the error panel's button checks them again
                GameConfig.versionState = VersionState.NecessaryRes_Load_Failed;
                break;
            case 14: // necessary resources done: into the game
                UpdateEngine.getInstance(UnzipManager.class).setContext(activity);
                UnityBridge.startActivity(activity, gameActivity);
                break;
        }
    }
}
