/*
 * Downloads a resource package, merges it into an APK and loads that APK as an asset patch, and
 * separately unzips the installed original APK. startUpdate stores the URL, target version and
 * progress flag, then calls prepareUpdate. prepareUpdate stops with message 20 when the recorded
 * assets version is not older; otherwise it clears the temp directory and calls downloadResources.
 * A successful download starts mergeApk, and a successful merge records targetVersion, saves it,
 * loads the patch and sends message 20. The download, the merge input and unzipOriginalApk all use
 * the unzip directory, so the merge reads files from both sources.
 */
package my.alvinex.moyu.update.manager;

import android.content.Context;

import com.example.commonlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.ApkMergeListener;
import my.alvinex.moyu.unzip.ApkMergeTask;
import my.alvinex.moyu.unzip.DownloadListener2;
import my.alvinex.moyu.unzip.DownloadTask2;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.unzip.UnzipListener;
import my.alvinex.moyu.unzip.Unzipper;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.update.loader.PatchLoader;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;

public class ResourceUpdateManager extends UpdateEngine {

    //下载地址
    public String resourceUrl;
    //版本信息
    public String targetVersion;
    /**
     * When false, no loading window or progress bar is shown, but the same messages and error
     * codes are still sent.
     */
    private boolean showProgress=false;

    public void prepareUpdate(){
        //资源文件最新版是否下载
        if(CommonUtils2.compareVersion(UpdateChecker.wbVersionManager.assetsInfo.version,targetVersion)!=-1){
            HotUpdateMgr.getInstance().SendMessage(20);
            return;
        }
        //清空临时目录
        FileUtils.delete(new File(PathUtil.getTempDir(context)),true);
        downloadResources(null);
    }

    void mergeApk(){
        Logger.info("开始合并生成APK");
        // Reads the unzip directory and writes to the merged APK path that loadAssetPatch later
        // opens.
        ApkMergeTask mergeTask = new ApkMergeTask(new File(PathUtil.getUnzipDir(context)), PathUtil.getMergedApkPath(context), new ApkMergeListener() {
            @Override
            public void onProgress(int cur, int total) {
                if(showProgress)
                    CommonUtils2.showProgress(context, 60, cur, total,R.string.soft_update_zipapk);
            }

            @Override
            public void onError() {
                // Only error code 3004 is sent here; message 20 is not sent, so the chain does not
                // reach its final step after a failed merge.
                CommonUtils2.reportError(3004, null);
            }
            @Override
            public void success() {
                Logger.info("apk生成完成");
                if(showProgress)
                    CommonUtils2.showProgress(context, 60, 1, 1,R.string.soft_update_zipapkfinish);
                // The version is recorded only after the merge succeeds, so a failed download or
                // merge leaves the old version and a later prepareUpdate tries again.
                UpdateChecker.wbVersionManager.assetsInfo.version=targetVersion;
                UpdateChecker.wbVersionManager.saveIfChanged();
                //加载资源补丁
                loadAssetPatch();
                HotUpdateMgr.getInstance().SendMessage(20);
            }
        });
        ThreadRegistry.register(mergeTask);
        mergeTask.start();
    }

    /**
     * context is inherited from UpdateEngine and every path here is built from it, so this must
     * run before any other method.
     */
    public void setContext(Context c){
        context = c;
        Logger.info("AssestEngine");
    }

    public void loadAssetPatch() {
        Logger.info("加载AssestPatcher");
        // Loads only while the installed app version is older than the recorded assets version;
        // once the app reaches or passes it, the merged APK is ignored.
        if (CommonUtils2.compareVersion(CommonUtils2.getLocalVersion(context),UpdateChecker.wbVersionManager.assetsInfo.version) == -1) {
            File apkFile = new File(PathUtil.getMergedApkPath(context));
            if (apkFile.exists()) {
                try {
                    PatchLoader.prepare(context);
                    PatchLoader.loadPatch(context, apkFile.getAbsolutePath());
                } catch (Throwable e) {
                    Logger.warn(e.getMessage());
                }
            }
        }
    }

    public void unzipOriginalApk(final boolean showLoading) {
        //直接sassets要复制资源更新不需要解压
        if(!HotUpdateMgr.getInstance().apkVersionManager.needsAssetsUnzip()){
            HotUpdateMgr.getInstance().SendMessage(22);
            return;
        }
        Logger.info("UNZIPAPK进行解压原始资源APK"+UpdateChecker.originalApkPath);
        try {
            if(showLoading)
                UpdateScreen.getInstance().showLoadingWnd();
            File originApk = new File(UpdateChecker.originalApkPath);
            //检查原始apk是否存在
            new FileInputStream(originApk).close();
            Unzipper originalApkUnzipper = new Unzipper(UpdateChecker.originalApkPath, PathUtil.getUnzipDir(context), new UnzipListener() {
                @Override
                public void onProgress(int cur, int total) {
                    if(showLoading)
                        CommonUtils2.showProgress(context, 50, cur, total,R.string.soft_update_unzipapk);
                }

                @Override
                public void onError(Exception e) {
                    GameConfig.versionState = VersionState.sourceAPK_Unzip_Failed;
                    CommonUtils2.reportError(2001, null);
                }

                @Override
                public void onNoInput() {
                    GameConfig.versionState = VersionState.sourceAPK_Unzip_Failed;
                    CommonUtils2.reportError(2001, null);
                    // Unlike onError, an empty input also sends message 23.
                    HotUpdateMgr.getInstance().SendMessage(23);
                }

                @Override
                public void success() {
                    Logger.info("UNZIPAPK完成原始apk的解压到:" + PathUtil.getUnzipDir(context));
                    if(showLoading)
                        CommonUtils2.showProgress(context, 50, 1, 1,R.string.soft_update_unzipapkfinish);
                    // The unzipped flag and the copied server configVersion are saved together,
                    // and only after a complete unzip.
                    HotUpdateMgr.getInstance().apkVersionManager.localConfig.originalApkUnzipped = true;
                    //同步配置版本号
                    HotUpdateMgr.getInstance().apkVersionManager.localConfig.configVersion = HotUpdateMgr.getInstance().apkVersionManager.serverConfig.configVersion;
                    HotUpdateMgr.getInstance().apkVersionManager.saveLocalConfig();
                    HotUpdateMgr.getInstance().SendMessage(22);
                }
            });
            // These three archives inside the original APK are not extracted.
            List<String> excludeFiles = new ArrayList<String>();
            excludeFiles.add("First.zip");
            excludeFiles.add("Second.zip");
            excludeFiles.add("SpecialRes.zip");
            originalApkUnzipper.setExcludeNames(excludeFiles);
            ThreadRegistry.register(originalApkUnzipper);
            originalApkUnzipper.start();
        } catch (IOException e) {
            CommonUtils2.reportError(2002, null);
            Logger.error("完成,原始apk未找到",e);
        }
    }

    void downloadResources(List<String> ignoreFiles) {
        String savePath = PathUtil.getUnzipDir(context);
        if(showProgress)
            UpdateScreen.getInstance().showLoadingWnd();
        if(showProgress)
            CommonUtils2.showProgress(context, 40, 0, 1, R.string.soft_update_res);
        //开始下载
        DownloadListener2 downloadListener = new DownloadListener2() {
            @Override
            public void onProgress(int cur, int total) {
                if(showProgress)
                    CommonUtils2.showProgress(context, 40, cur, total,R.string.soft_update_res);
            }

            @Override
            public void onFailure(int code) {
                GameConfig.versionState = VersionState.androidAssest_failed;
                // The failure code is offset into the 3001000 range, so a code of 5 is sent as
                // 3001005.
                CommonUtils2.reportError(code + 3001000, null);
            }

            @Override
            public void onError(Exception e) {
                GameConfig.versionState = VersionState.androidAssest_failed;
                CommonUtils2.showToast(e.getMessage());
                Logger.warn("TOAST：：："+e.getMessage());
                // Socket, unknown-host and protocol exceptions are reported as 3005, and any other
                // exception as 3002.
                CommonUtils2.reportError(e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException ?
                        3005 : 3002, null);
            }

            @Override
            public void onVerifyFailed(String filePath) {
                GameConfig.versionState = VersionState.androidAssest_failed;
                Logger.warn("hotRes压缩包文件校验失败" + filePath);
                CommonUtils2.reportError(3006, filePath);
            }

            @Override
            public void success() {
                Logger.info("unZip  HotRes.zip下载并解压完毕");
                if(showProgress)
                    CommonUtils2.showProgress(context, 40, 1, 1,R.string.soft_update_res);
                // Merging starts only from this success callback, after the whole download has
                // finished.
                mergeApk();
            }
        };
        // Downloaded content goes into the unzip directory, not the temp directory that
        // prepareUpdate clears.
        DownloadTask2 downloadTask2 = new DownloadTask2(resourceUrl, savePath, downloadListener);
        ThreadRegistry.register(downloadTask2);
        downloadTask2.start();
    }
    /**
     * The fields are set before prepareUpdate because the download and merge callbacks read
     * resourceUrl, targetVersion and showProgress when they run.
     */
    public void startUpdate(String url,String version,boolean show){
        resourceUrl=url;
        targetVersion=version;
        this.showProgress=show;
        prepareUpdate();
    }
}
