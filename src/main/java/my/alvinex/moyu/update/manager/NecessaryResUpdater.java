/*
 * Makes sure the Unity resources bundled with the APK are unpacked and then kept current with the
 * server. checkNecessaryRes compares the stored resource version with GameConfig.apkVersion: if
 * the stored version is older it unzips the bundled archive on an Unzipper thread; otherwise, and
 * also after a successful unzip, downloadSpecialRes fetches SpecialRes.zip when the server version
 * is newer. The paths end by sending message 14 on success, or 15 on failure, to
 * HotUpdateMgr. Each successful step writes the new version into versionManager.localConfig and
 * saves it. init must run first, because it supplies context2 and versionManager.
 */
package my.alvinex.moyu.update.manager;

import android.content.Context;

import com.example.commonlib.R;

import java.io.InputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.version.ApkVersionManager;
import my.alvinex.moyu.data.version.model.VersionInfo;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.DownloadListener2;
import my.alvinex.moyu.unzip.DownloadTask2;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.unzip.UnzipListener;
import my.alvinex.moyu.unzip.Unzipper;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;

/**
 * Unity必要资源的解压与更新
 */
public class NecessaryResUpdater extends UpdateEngine {

    /**
     * Taken from HotUpdateMgr in init; localConfig holds the saved local resource version and
     * serverConfig the server's, and the listeners read and write both.
     */
    ApkVersionManager versionManager;
    /**
     * Kept so recheck can repeat the check with the same progress setting.
     */
    boolean showUnzipProgress;
    /**
     * Set on every check; a repeated check is logged but still runs in full.
     */
    boolean checked = false;

    /**
     * Used by this class instead of the inherited context; set only in init.
     */
    private Context context2;

    public void downloadSpecialRes() {
        // Only a result of -1 starts a download; any other result sends 14 straight away.
        if (versionManager.compareSpecialVersion() == -1) {
            Logger.info("开始下载SpecialRes.zip");
            String saveDir = CommonUtils2.getAppDataDir(context2) + "files/";
            // The file name is appended directly to the server URL with no separator added; the
            // archive is saved under the app data directory plus "files/".
            Thread downloadTask = new DownloadTask2(versionManager.serverConfig.url + versionManager.serverConfig.fileName,
                    saveDir,
                    new DownloadListener2() {
                        public void onProgress(int cur, int max) {
                            if (versionManager.localConfig.showProgress) {
                                CommonUtils2.showProgress(context2, 70, cur, max, R.string.Update_SpecialRes);
                            }
                        }

                        public void onFailure(int errCode) {
                            HotUpdateMgr.getInstance().SendMessage(15);
                            // Message 15 is sent first, then the code is folded in, e.g. 6001 *
                            // 1000 + 404 = 6001404.
                            CommonUtils2.reportError(6001 * 1000 + errCode, null);
                        }

                        public void onError(Exception e) {
                            // Besides marking versionState as failed and showing a toast,
                            // network-level exceptions report 6004 and all others 6002.
                            GameConfig.versionState = VersionState.NecessaryRes_Load_Failed;
                            CommonUtils2.showToast(e.getMessage());
                            Logger.warn("TOAST：：：" + e.getMessage());
                            if (e instanceof SocketException ||
                                    e instanceof UnknownHostException ||
                                    e instanceof ProtocolException) {
                                CommonUtils2.reportError(6004, null);
                            } else {
                                CommonUtils2.reportError(6002, null);
                            }
                            HotUpdateMgr.getInstance().SendMessage(15);
                        }

                        public void onVerifyFailed(String filePath) {
                            // Marks failure, reports 6005 with the message and sends 15.
                            GameConfig.versionState = VersionState.NecessaryRes_Load_Failed;
                            Logger.warn("SpecialRes压缩包文件校验失败" + filePath);
                            CommonUtils2.reportError(6005, filePath);
                            HotUpdateMgr.getInstance().SendMessage(15);
                        }

                        public void success() {
                            Logger.info("SpecialRes.zip下载并解压完成");
                            // The server version is copied into the local one only after success,
                            // so an interrupted download is attempted again on the next check.
                            versionManager.localConfig.specialResVersion = versionManager.serverConfig.specialResVersion;
                            versionManager.saveLocalConfig();
                            GameConfig.versionState = VersionState.NecessaryRes_Load_Success;
                            HotUpdateMgr.getInstance().SendMessage(14);
                        }
                    });
            ThreadRegistry.register(downloadTask);
            downloadTask.start();
        } else {
            Logger.info("unity必要资源无需更新");
            HotUpdateMgr.getInstance().SendMessage(14);
        }
    }

    public void recheck() {
        // Repeats the whole check with the progress flag from the previous call.
        checkNecessaryRes(this.showUnzipProgress);
    }

    public void checkNecessaryRes(boolean showProgress) {
        if (this.checked) {
            Logger.info("NecessaryResources already been checked,will not check once more");
        }
        this.checked = true;
        this.showUnzipProgress = showProgress;
        VersionInfo versionInfo;

        versionInfo = HotUpdateMgr.getInstance().apkVersionManager.localConfig;


        Logger.info("SpecialRes本地必要资源版本:" + versionInfo.specialResVersion + "   APK版本:" + GameConfig.apkVersion);
        // A stored version older than the APK version, e.g. stored 1.0.0 with APK 1.1.0 after an
        // over-install, triggers a fresh unzip; equal or newer goes straight to the download
        // check.
        if (CommonUtils2.compareVersion(versionInfo.specialResVersion, GameConfig.apkVersion) == -1) {
            Logger.info("SpecialRes需要解压必要资源");
            this.unzipNecessaryRes();
        } else {
            Logger.info("SpecialRes不需要重新解压unity必要资源,检查是否需要更新");
            this.downloadSpecialRes();
        }

    }

    public void unzipNecessaryRes() {
        Logger.info("首次安装/覆盖安装重新解压unity必要资源");
        // The path is resolved through the class's resource lookup; a null stream means no such
        // resource was found.
        InputStream ins = NecessaryResUpdater.class.getResourceAsStream(GameConfig.necessaryResPath);
        if (ins == null) {
            String nowVersion = CommonUtils2.getLocalVersion(context2);
            String apkVersion = HotUpdateMgr.getInstance().apkVersionManager.localConfig.defaultVersion;
            // With no bundled archive and an installed version newer than
            // localConfig.defaultVersion, e.g. 1.2.0 against 1.0.0, 1.2.0 is recorded and the
            // unzip is skipped. In every other case execution continues with ins possibly still
            // null.
            if (CommonUtils2.compareVersion(nowVersion, apkVersion) == 1) {
                //当前游戏版本高于安装包预带的必要资源版本，无需解压
                versionManager.localConfig.specialResVersion = nowVersion;
                versionManager.saveLocalConfig();
                Logger.info("覆盖安装，跳过解压SpecialRes,直接检查是否更新,SpecialRes版本" + nowVersion);
                downloadSpecialRes();
                return;
            }
        }

        // Extracts into getUnzipDir on its own thread, registered with ThreadRegistry before it
        // starts.
        Thread unzipNecessary = new Unzipper(ins,
                CommonUtils2.getUnzipDir(context2),
                new UnzipListener() {
                    public void onProgress(int cur, int max) {
                        if (NecessaryResUpdater.this.showUnzipProgress) {
                            CommonUtils2.showProgress(context2, 3, cur, max, R.string.Unzip_SpecialRes);
                        }
                    }

                    public void onError(Exception e) {
                        Logger.warn("必要资源解压失败");
                        // Extraction errors and a missing input both report 6003 and send 15, so
                        // the download step is never reached.
                        GameConfig.versionState = VersionState.NecessaryRes_Load_Failed;
                        CommonUtils2.showToast(e.getMessage());
                        Logger.warn("TOAST：：：" + e.getMessage());
                        CommonUtils2.reportError(6003, null);
                        HotUpdateMgr.getInstance().SendMessage(15);
                    }

                    public void onNoInput() {
                        Logger.warn("没有获得到资源:" + GameConfig.necessaryResPath);
                        GameConfig.versionState = VersionState.NecessaryRes_Load_Failed;
                        CommonUtils2.reportError(6003, null);
                        HotUpdateMgr.getInstance().SendMessage(15);
                    }

                    public void success() {
                        // Recording the APK version means the next checkNecessaryRes skips the
                        // unzip and goes to the download check.
                        versionManager.localConfig.specialResVersion = GameConfig.apkVersion;
                        versionManager.saveLocalConfig();

                        Logger.info("完成unity必要资源解压,当前本地必要资源版本为:" + versionManager.localConfig.specialResVersion);
                        downloadSpecialRes();
                    }
                });
        ThreadRegistry.register(unzipNecessary);
        unzipNecessary.start();
    }

    @Override
    public void init(Context context) {
        this.context2 = context;
        // The same object that checkNecessaryRes reads through HotUpdateMgr, so changes made
        // through either reference are seen by both.
        versionManager = HotUpdateMgr.getInstance().apkVersionManager;
    }
}
