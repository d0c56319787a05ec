/*
 * Bridges the native launcher and the Unity player. It holds the Unity callback target and method
 * names, moves from the current Activity to another one, and forwards string messages into Unity.
 * Before switching Activities it can start resource unzipping through UpdateEngine and resets the
 * UpdateScreen panels.
 */
package my.alvinex.moyu.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.commonlib.R;
import com.unity3d.player.UnityPlayer;

import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.update.manager.UnzipManager;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;
import my.alvinex.moyu.ui.UpdateScreen;

public class UnityBridge {
    /**
     * Name of the Unity GameObject that UnitySendMessage looks up; the method-name strings below
     * are invoked by name on that object, so they must match its receivers exactly.
     */
    public static String callbackObjectName = "(Android_Callback)";
    public static String onInitSucMethod = "OnInitSuc";
    public static String onAndroidLoginSucMethod = "OnAndroidLoginSuc";
    public static String onAndroidLogoutAccountMethod = "OnAndroidLogoutAccount";
    public static String onPaySucMethod = "OnPaySuc";

    // 退游戏
    public static String quitGameMethod = "QuitGame";

    // 下载
    public static String downLoadingMethod = "DownLoading";
    // 搬移文件

    public static String onMovingFileMethod = "OnMovingFile";
    // 文件拷贝

    public static String copyFileCompleteMethod = "CopyFileComplete";
    // 电量变化

    public static String actionBatteryChanged = "ACTION_BATTERY_CHANGED";
    // 检查解压是否完成
    public static String onUnZipFinishMethod = "OnUnZIPFinish";
    // 打开语音权限
    public static String onVoicePermissionSucMethod = "OnVoicePermesionSuc";

    public static void startActivity(Context context, Class<?> activityClass) {
        startActivityAndFinish(context, activityClass, true);
    }

    /**
     * Starts the new Activity before finishing the current one, then applies the fade transition.
     * The context must be an Activity, because the cast runs after startActivity. When isLogin is
     * true, unzipping is started through UnzipManager first; startActivity always passes true.
     */
    public static void startActivityAndFinish(Context context, Class<?> activityClass, boolean isLogin) {
        if (isLogin) {
            UpdateEngine.getInstance(UnzipManager.class).startUnzip(false);
        }
        UpdateScreen.getInstance().resetViews();
        Intent intent = new Intent(context, activityClass);
        context.startActivity(intent);
        Activity activity = (Activity) context;
        activity.finish();
        activity.overridePendingTransition(R.anim.fade_in, R.anim.normal);
    }

    /**
     * A null msg is sent as an empty string. Any exception from the send is caught and logged, so
     * callers never see a failure.
     */
    public static void sendCallback(String methodName, String msg) {
        try {
            if (msg == null) {
                msg = "";
            }
            UnityPlayer.UnitySendMessage(callbackObjectName, methodName, msg);
            Logger.info("发送消息给Unity 回调方法:" + methodName + " 参数:" + msg);
        } catch (Exception e) {
            Logger.error("sendCallback " + methodName + " error : " + msg);
        }
    }

}
