/*
 * Unzips the game archives listed in GameConfig.unzipFiles from the app's assets one at a time,
 * tracking progress in unzippedCount of the APK version manager's persisted local config. Each
 * Unzipper callback posts a message to the handler: 6 for success, 8 for error. The handler then
 * advances to the next archive or retries, and message 19 reports status. startUnzip decides
 * whether to restart from zero, resume, or only report. onUnzipSuccess saves the count, sends it
 * to Unity and starts the next archive. setContext must run first because it binds unzipState.
 */
package my.alvinex.moyu.update.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.commonlib.R;

import java.io.IOException;
import java.io.InputStream;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.bridge.UnityBridge;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.unzip.UnzipListener;
import my.alvinex.moyu.unzip.Unzipper;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.version.ApkVersionManager;
import my.alvinex.moyu.data.version.model.VersionInfo;

public class UnzipManager extends UpdateEngine {

    ApkVersionManager versionManager;
    /**
     * This is the same object as versionManager.localConfig, so saveLocalConfig persists
     * unzippedCount.
     */
    VersionInfo unzipState;
    Unzipper unzipThread;
    /**
     * Counts failures of the current archive; reset by startUnzip and by each success.
     */
    int retryCount = 0;
    /**
     * Copied from startUnzip's showLoading; it enables progress bars and makes the no-work paths
     * still send message 30.
     */
    boolean force = false;

    public int getUnzippedCount()
    {
        return unzipState.unzippedCount;
    }

    public boolean isFirstRun()
    {
        Logger.info("是否第一次打开游戏:"+GameConfig.useDefaultConfig+"是否覆盖安装 :"+GameConfig.localApkOutdated);
        return GameConfig.useDefaultConfig || GameConfig.localApkOutdated;
    }

    public void interruptUnzip()
    {
        if (unzipThread != null)
        {
            unzipThread.interrupt();
        }
    }

    public void reportStatus()
    {
        // -2 is sent to Unity on the paths where no archive is unzipped.
        UnityBridge.sendCallback(UnityBridge.onUnZipFinishMethod, "-2");
    }

    public void unzipAsset(final String assetName)
    {
        // Any running Unzipper is interrupted first, so only the newest one keeps writing.
        interruptUnzip();
        InputStream assetStream = null;

        try{
            assetStream = context.getAssets().open(assetName);
        }catch (IOException e){
            Logger.info("没有获得到资源:"+assetName);
        }

        if (assetStream == null)
        {
            Logger.warn("没有获取到文件，跳过解压"+assetName);
            // A missing asset posts message 6, so it is counted as unzipped and the chain moves on
            // to the next archive.
            handler.sendEmptyMessage(6);
            return;
        }

        unzipThread = new Unzipper(assetStream, CommonUtils2.getUnzipTarget(context), new UnzipListener() {
            @Override
            public void onProgress(int cur, int total) {
                if (force) {
                    // The Unzip_Second label is used while the second archive (count 1) runs, and
                    // Unzip_First otherwise.
                    CommonUtils2.showProgress(context, (unzipState.unzippedCount == 1 ? 2 : 1), cur, total, (unzipState.unzippedCount == 1 ? R.string.Unzip_Second : R.string.Unzip_First));
                }
            }

            @Override
            public void onError(Exception e) {
                handler.sendEmptyMessage(8);
                CommonUtils2.showToast(retryCount+"  "+e.getMessage());
            }

            @Override
            public void onNoInput() {
                // Only logs; no message is posted, so no next archive is started from here.
                Logger.info("没有拿到压缩资源");
            }

            @Override
            public void success() {
                handler.sendEmptyMessage(6);
            }
        });
        ThreadRegistry.register(unzipThread);
        unzipThread.start();
    }

    public void resumeUnzip()
    {
        startUnzip(force);
    }

    public void startUnzip(boolean showLoading)
    {
        this.force = showLoading;
        retryCount = 0;

        if (GameConfig.skipUnzip)
        {
            handler.sendEmptyMessage(19);
            // When force is set, execution falls through to message 30 below instead of returning.
            if (!force)
            {
                return;
            }
        }
        else
        {
            // A first run or an overwrite install restarts from the first archive even if a saved
            // count exists.
            if (isFirstRun())
            {
                Logger.info("首次进入游戏或者覆盖安装，需要重新解压压缩包");
                unzipState.unzippedCount = 0;
                unzipNext();
                return;
            }

            if (unzipState.unzippedCount >= GameConfig.unzipFiles.length)
            {
                handler.sendEmptyMessage(19);
                if (!force)
                {
                    return;
                }
            }
            else
            {
                Logger.info("当前解压完成个数为:" + unzipState.unzippedCount+"    总共个数为:"+ GameConfig.unzipFiles.length+"  继续解压未完成压缩包");
                // With three archives, a saved count of 1 resumes with unzipFiles[1]; a negative
                // count is first set to 0.
                if (unzipState.unzippedCount < 0)
                    unzipState.unzippedCount = 0;
                unzipNext();
                return;
            }
        }

        // 强制解压直接报告新版本install状态
        HotUpdateMgr.getInstance().SendMessage(30);
    }

    public void retryUnzip()
    {
        retryCount++;
        if (retryCount >= 3)
        {
            // Sends 8002 if at least one archive has finished and 8001 if none, and stops on the
            // third failure; the error panel's button resumes with the same archive.
            int errorCode = unzipState.unzippedCount > 0 ? 8002 : 8001;
            GameConfig.versionState = VersionState.unzip_reszip_failed;
            CommonUtils2.reportError(errorCode, null);
            return;
        }
        unzipNext();
    }

    public void onUnzipSuccess()
    {
        retryCount = 0;
        unzipState.unzippedCount++;
        Logger.info("当前解压完成个数为:"+ unzipState.unzippedCount);
        // Message 30 is sent only in forced mode, once two archives are done.
        if (force && unzipState.unzippedCount==2) {
            //发送消息表示第一次解压完成
            HotUpdateMgr.getInstance().SendMessage(30);
        }

        // The count is saved before the next archive starts, so a restart resumes after the last
        // finished one.
        versionManager.saveLocalConfig();
        UnityBridge.sendCallback(UnityBridge.onUnZipFinishMethod, String.valueOf(unzipState.unzippedCount));

        // This returns only when the count was -2 or lower before the increment.
        if (unzipState.unzippedCount < 0)
        {
            return;
        }

        if (unzipState.unzippedCount < GameConfig.unzipFiles.length)
        {
            unzipNext();
        }
        else
        {
            Logger.info("全部游戏资源解压完成");
            // With three archives, the third success leaves the count at 3 and the chain ends.
            unzipState.unzippedCount = GameConfig.unzipFiles.length;
        }
    }

    public void setContext(Context c){
        context =c;
        versionManager = HotUpdateMgr.getInstance().apkVersionManager;
        unzipState = versionManager.localConfig;
    }

    void unzipNext()
    {
        // The middle test is implied by the last, so this reduces to 0 <= count < length; a count
        // outside that range does nothing.
        if (unzipState.unzippedCount >= 0 && unzipState.unzippedCount <= GameConfig.unzipFiles.length && unzipState.unzippedCount < GameConfig.unzipFiles.length)
        {
            String assetName = GameConfig.unzipFiles[unzipState.unzippedCount];
            Logger.info("开始解压游戏资源压缩包:"+assetName);
            unzipAsset(assetName);
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs UnzipManager, so that thread
     * must have a Looper. All follow-up work from the Unzipper callbacks then runs on that thread.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 6:
                    onUnzipSuccess();
                    break;
                case 8:
                    retryUnzip();
                    break;
                case 19:
                    reportStatus();
                    break;
            }
        }
    };
}
