/*
 * Downloads a dex package and loads the dex files stored on the device, doing nothing at all when
 * Build.VERSION.SDK_INT is above GameConfig.dexMaxSdk. startDexUpdate stores the URL, version and
 * force flag and calls checkDexUpdate. checkDexUpdate clears the temp directory and calls
 * downloadDex only when the recorded dex version is older. downloadDex writes into the dex
 * directory; on success it records the new version in UpdateChecker.wbVersionManager.dexInfo and
 * sends message 26. loadDexPatch later loads every dex file from that same directory.
 */
package my.alvinex.moyu.update.manager;

import android.content.Context;
import android.os.Build;

import com.example.commonlib.R;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.DownloadListener2;
import my.alvinex.moyu.unzip.DownloadTask2;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.update.loader.DexLoader;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;

public class DexUpdateManager extends UpdateEngine {
    public String dexUrl;
    public String dexVersion;
    /**
     * Passed to downloadDex as its showProgress argument, so it only decides whether the loading
     * window and progress bar appear.
     */
    private boolean forceLoad=false;

    public void setContext(Context c){
        context = c;
    }
    /**
     * Load your patch.
     */

    public void loadDexPatch(){
        // Every entry point repeats this SDK check, so no path downloads or loads dex above
        // dexMaxSdk.
        if(Build.VERSION.SDK_INT>GameConfig.dexMaxSdk){
            Logger.info("安卓9及以上跳过Dex更新");

            return;
        }
        // Loads only while the installed app version is older than the recorded dex version; once
        // the app reaches that version, the stored dex files are no longer loaded.
        if(CommonUtils2.compareVersion(CommonUtils2.getLocalVersion(context), UpdateChecker.wbVersionManager.dexInfo.version)==-1){
            loadLocalDex(PathUtil.getDexDir(context));
        }
    }

    public void checkDexUpdate(){
        if(Build.VERSION.SDK_INT>GameConfig.dexMaxSdk){
            Logger.info("安卓9及以上跳过Dex更新");
            return;
        }
        //版本是否是最新
        if(CommonUtils2.compareVersion(UpdateChecker.wbVersionManager.dexInfo.version,dexVersion)==-1){
            //清空临时目录
            FileUtils.delete(new File(PathUtil.getTempDir(context)),true);
            // When the recorded dex version is not older, this method returns without downloading
            // and without sending message 26.
            downloadDex(dexUrl,dexVersion,forceLoad);
        }
    }

    private void loadLocalDex(String path){
        if(Build.VERSION.SDK_INT>GameConfig.dexMaxSdk){
            Logger.info("安卓9及以上跳过Dex更新");
            return;
        }
        File filedir = new File(path);
        Logger.info("开始遍历加载本地dex目录:"+filedir.getPath());
        if (filedir.exists()){
            // listFiles gives no guaranteed order, so the dex files load in whatever order the
            // file system returns them.
            for (File file:filedir.listFiles()
            ) {
                // Only the path suffix is checked: classes.dex and a name such as index both
                // match, while notes.txt does not.
                if (file.getAbsolutePath().endsWith("dex")){
                    //发现本地dex加载
                    Logger.info("加载本地dex:"+ file);
                    DexLoader.loadDex(context, file);
                }
            }
        }
    }
    void downloadDex(final String url, final String version, final boolean showProgress){
        if(Build.VERSION.SDK_INT>GameConfig.dexMaxSdk){
            Logger.info("安卓9及以上跳过Dex更新");
            return;
        }
        // A missing context, URL or version sends message 26 without downloading, the same message
        // as a finished update, so the caller moves on either way.
        if (context==null||version==null||version.isEmpty()||url==null||url.isEmpty()){
            HotUpdateMgr.getInstance().SendMessage(26);
            return;
        }
        //版本是否是最新
        if(CommonUtils2.compareVersion(UpdateChecker.wbVersionManager.dexInfo.version,version)==-1){
            if(showProgress)
                UpdateScreen.getInstance().showLoadingWnd();
            String savePath = PathUtil.getDexDir(context);
            if(showProgress)
                CommonUtils2.showProgress(context, 30, 0, 1, R.string.soft_update_dex);
            //开始下载
            DownloadListener2 downloadListener = new DownloadListener2() {
                @Override
                public void onProgress(int cur, int total) {
                    if(showProgress)
                        CommonUtils2.showProgress(context, 30, cur, total,R.string.soft_update_dex);
                }

                @Override
                public void onFailure(int code) {
                    GameConfig.versionState = VersionState.dex_Load_Failed;
                    // The failure code is offset into the 4001000 range, so code 5 becomes
                    // 4001005.
                    CommonUtils2.reportError(code + 4001000, null);
                }

                @Override
                public void onError(Exception e) {
                    GameConfig.versionState = VersionState.dex_Load_Failed;
                    CommonUtils2.showToast(e.getMessage());
                    Logger.warn("TOAST：：："+e.getMessage());
                    // Network-type exceptions map to 4004, and all other exceptions to 4002.
                    CommonUtils2.reportError(e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException ?
                            4004 : 4002, null);
                }

                @Override
                public void onVerifyFailed(String filePath) {
                    GameConfig.versionState = VersionState.dex_Load_Failed;
                    Logger.warn("Dex压缩包文件校验失败" + filePath);
                    CommonUtils2.reportError(4005, filePath);
                }

                @Override
                public void success() {
                    Logger.info("Dex资源下载完成");
                    if(showProgress)
                        CommonUtils2.showProgress(context, 30, 1, 1,R.string.soft_update_dex);
                    //更新完成
                    UpdateChecker.wbVersionManager.dexInfo.version = version;
                    UpdateChecker.wbVersionManager.saveIfChanged();
                    HotUpdateMgr.getInstance().SendMessage(26);
                }
            };
            DownloadTask2 downloadTask2 = new DownloadTask2(url, savePath, downloadListener);
            ThreadRegistry.register(downloadTask2);
            downloadTask2.start();
        }else{
            HotUpdateMgr.getInstance().SendMessage(26);
        }
    }
    /**
     * 在有新版本下载时重用于下载新版
     */
    public void startDexUpdate(String url,String version,boolean force){
        if(Build.VERSION.SDK_INT>GameConfig.dexMaxSdk){
            Logger.info("安卓9及以上跳过Dex更新");
            return;
        }
        dexUrl=url;
        dexVersion=version;
        forceLoad=force;
        checkDexUpdate();
    }
}
