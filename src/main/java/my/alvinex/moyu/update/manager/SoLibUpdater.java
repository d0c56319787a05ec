/*
 * Keeps the game's native library current. start stores the server URL, version and progress flag,
 * then checkSo compares the stored library version with the server's and either sends message 24
 * to HotUpdateMgr or starts a download. The download and the later copy each run on their own
 * thread, registered with ThreadRegistry, and their listeners chain the steps: a finished download
 * calls moveSoFiles, and a finished copy saves the new version and calls loadSo. Every failure
 * sets GameConfig.versionState to so_Load_Failed and reports an error code instead of sending a
 * message. init must supply the context before start is called.
 */
package my.alvinex.moyu.update.manager;

import android.content.Context;

import com.example.commonlib.R;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.version.WbVersionManager;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.DownloadListener2;
import my.alvinex.moyu.unzip.DownloadTask2;
import my.alvinex.moyu.unzip.SoCopyListener;
import my.alvinex.moyu.unzip.SoCopyTask;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.update.patch.SoPatcher;

public class SoLibUpdater extends UpdateEngine {
    public String soUrl;
    public String soVersion;
    /**
     * Set only by start; when false the loading window and progress updates are skipped, and a
     * successful copy sends no completion message.
     */
    private boolean showProgress = false;

    public void checkSo() {
        String curSoVersion = UpdateChecker.wbVersionManager.soInfo.version;
        // A result of -1 means the stored version is older; equal or newer skips the download, so
        // stored 1.2.0 against server 1.2.0 sends message 24 at once.
        if (CommonUtils2.compareVersion(curSoVersion, soVersion) != -1) {
            /**
             * 如果原.so为最新版本
             */
            HotUpdateMgr.getInstance().SendMessage(24);
        } else {
            /**
             * 下载新的.so
             */
            GameConfig.versionState = VersionState.so_Loading;
            // versionState is set before the download thread starts; downloadSo never reads its
            // argument, so null is passed.
            downloadSo(null);
        }
    }

    @Override
    public void init(Context context) {
        this.context = context;
        Logger.info("SoEngine");
    }


    /**
     * 移动So文件至目标目录
     */
    public void moveSoFiles() {
        Logger.info("移动So文件，从" + PathUtil.getSoSourcePath(context, GameConfig.gameDir) + "移动至" + PathUtil.getSoTargetPath(context, GameConfig.gameDir));
        // Downloaded files sit under the source path; SoCopyTask copies them to the target path on
        // a separate thread.
        File from = new File(PathUtil.getSoSourcePath(context, GameConfig.gameDir));
        File to = new File(PathUtil.getSoTargetPath(context, GameConfig.gameDir));

        Thread moveTask = new SoCopyTask(from, to, new SoCopyListener() {
            @Override
            public void onCopied(File file) {
                //So拷贝完毕，准备加载
                Logger.info("So移动完成，准备加载");
                WbVersionManager manager = UpdateChecker.wbVersionManager;
                // The new version is saved only after a successful copy, so after a failed copy
                // the next checkSo still sees the old version and downloads again.
                manager.soInfo.version = soVersion;
                manager.saveIfChanged();
                // Runs on the copy thread; loadSo applies the patch only if the APK version is
                // older than the version just saved.
                loadSo(PathUtil.getSoSourcePath(context, GameConfig.gameDir));
                if (showProgress) {
                    HotUpdateMgr.getInstance().SendMessage(24);
                }
            }

            @Override
            public void onCopyError(Exception e) {
                // A copy failure reports 5004 and sends nothing to HotUpdateMgr.
                GameConfig.versionState = VersionState.so_Load_Failed;
                CommonUtils2.reportError(5004, null);
            }
        });
        ThreadRegistry.register(moveTask);
        moveTask.start();
    }

    /**
     * 加载Patch包
     *
     * @param path 补丁路径
     */
    public void loadSo(String path) {
        WbVersionManager manager = UpdateChecker.wbVersionManager;
        // onCopied updates soInfo.version before calling this, so the check uses the new version:
        // APK 1.0.5 with library version 1.0.6 applies the patch, while APK 1.0.6 skips it.
        if (CommonUtils2.compareVersion(CommonUtils2.getLocalVersion(context), manager.soInfo.version) == -1) {
            /**
             * 当前APK版本 < so版本 才加载补丁
             */
            Logger.info("加载SoPatcher,路径：" + path);
            // Any Throwable from SoPatcher.apply is logged and swallowed, so the calling thread
            // continues and the caller receives no failure signal.
            try {
                SoPatcher.apply(context, path);
            } catch (Throwable throwable) {
                Logger.error("加载So异常", throwable);
            }

        }
    }

    /**
     * @param dirs 未使用
     */
    void downloadSo(List<String> dirs) {
        String soDir = PathUtil.getSoSourcePath(context, GameConfig.gameDir);

        // The loading window depends on showProgress, but the starting notification at 0 of 1
        // below is always posted, with the same first argument 10 that the later updates use.
        if (showProgress) {
            UpdateScreen.getInstance().showLoadingWnd();
        }
        /**
         * 创建下载通知
         */
        CommonUtils2.showProgress(context, 10,
                0, 1, R.string.soft_update_libso);

        Thread downloadTask = new DownloadTask2(soUrl, soDir,
                new DownloadListener2() {
                    @Override
                    public void onProgress(int cur, int max) {
                        if (showProgress) {
                            CommonUtils2.showProgress(
                                    context, 10, cur, max, R.string.soft_update_libso);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        GameConfig.versionState = VersionState.so_Load_Failed;
                        // The listener's code is folded into one report number: code 404 gives
                        // 5001 * 1000 + 404 = 5001404.
                        CommonUtils2.reportError(5001 * 1000 + code, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        GameConfig.versionState = VersionState.so_Load_Failed;
                        CommonUtils2.showToast(e.getMessage());
                        Logger.warn("TOAST：：：" + e.getMessage());
                        // Socket, unknown-host and protocol exceptions are reported as 5005, all
                        // others as 5002; in both cases the message is also shown as a toast.
                        if (e instanceof SocketException ||
                                e instanceof UnknownHostException ||
                                e instanceof ProtocolException) {
                            CommonUtils2.reportError(5005, null);
                        } else
                            CommonUtils2.reportError(5002, null);
                    }

                    @Override
                    public void onVerifyFailed(String filePath) {
                        GameConfig.versionState = VersionState.so_Load_Failed;
                        Logger.warn("lib压缩包文件校验失败" + filePath);
                        CommonUtils2.reportError(5006, filePath);
                    }

                    @Override
                    public void success() {

                        Logger.info("So文件下载完成,准备移动至对应目录");
                        if (showProgress) {
                            CommonUtils2.showProgress(context,
                                    10, 1, 1, R.string.soft_update_libso);
                        }
                        /**
                         * 移动至对应目录
                         */
                        moveSoFiles();
                    }

                });
        ThreadRegistry.register(downloadTask);
        downloadTask.start();

    }

    public void start(String url, String version, boolean showProgress) {
        this.soUrl = url;
        this.soVersion = version;
        // All three fields must be set before checkSo, because it and the listeners it creates
        // read them.
        this.showProgress = showProgress;
        checkSo();
    }
}
