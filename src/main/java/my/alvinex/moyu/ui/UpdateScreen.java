/*
 * Drives the native update screen as a single shared instance whose view fields are bound by init,
 * which must run before any other method. Update stages report through onProgress; it keeps a
 * queue of failing steps so only one step's progress shows at a time. showError raises the error
 * panel, and its button calls retryFailedStep, which clears that state and restarts the stage
 * matching GameConfig.versionState. Other methods toggle the first, update-tip, updating, restart
 * and error panels with scale and fade animations, and forward button taps to HotUpdateMgr or the
 * init handler.
 */
package my.alvinex.moyu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.commonlib.R;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.moyu.version.ApkVersionManager;
import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.ResourceUtils;
import my.alvinex.moyu.config.StateFlags;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.manager.DexUpdateManager;
import my.alvinex.moyu.update.manager.NecessaryResUpdater;
import my.alvinex.moyu.update.manager.ResourceUpdateManager;
import my.alvinex.moyu.update.manager.SoLibUpdater;
import my.alvinex.moyu.update.manager.UnzipManager;
import my.alvinex.moyu.update.manager.UpdateProgressDialog;
import my.alvinex.moyu.update.manager.engine.UpdateEngine;

public class UpdateScreen {
    public ImageView logoImage;
    public RelativeLayout firstWnd;
    public ProgressBar progressBar;
    public TextView progressLabel;
    public TextView descLabel;
    public ImageView loadingRotateImage;
    public RelativeLayout updateTipWnd;
    public RelativeLayout updatingWnd;
    public RelativeLayout restartTipWnd;
    public Button restartButton;
    public Button restartLaterButton;
    public TextView errorCodeText;
    public TextView errorDescText;
    public Button errorButton;
    public RelativeLayout errorTipWnd;
    public TextView updateDescText;
    public Button updateButton;

    Activity activity;
    Context context;
    Handler handler;

    /**
     * Steps that reported progress below 100 are queued in arrival order, and currentError is the
     * step whose progress is on screen. Any value of 0 or less means no step owns the display, so
     * the next reporting step takes it over.
     */
    private final List<Integer> pendingErrors = new LinkedList<Integer>();
    private Integer currentError = -1;

    private static UpdateScreen instance;

    /**
     * Lazily created on first call; every caller shares this one object and the views bound to it.
     */
    public static UpdateScreen getInstance() {
        if (instance == null) {
            instance = new UpdateScreen();
        }
        return instance;
    }

    /**
     * A progress of 100 is always shown, while a lower value is shown only by the step that owns
     * the display. For example, with currentError -1, step 3 at 40 is queued as [3], takes
     * ownership and is shown. Step 5 at 20 is then queued as [3,5] and hidden. Step 3 at 100 is
     * shown, it is dropped to leave [5], and step 5 becomes the owner.
     */
    public void onProgress(int step, int progress, String desc) {
        if (progress == 100) {
            // step 完成
            showProgress(progress, desc);
            if (pendingErrors.contains(step)) {
                // Drops the entry equal to step, and the head, or -1 when the queue is empty,
                // takes over the display.
                pendingErrors.remove((Integer) step);
                // 恢复
                currentError = pendingErrors.size() > 0 ? pendingErrors.get(0) : -1;
            }
        } else {
            // 遇到错误 或者下载进度
            boolean isCurrentStep = currentError == step;
            if (!isCurrentStep) {
                boolean isQueued = pendingErrors.contains(step);
                if (!isQueued) {
                    pendingErrors.add(step);
                    // 其他错误
                    boolean displayTaken = currentError > 0;
                    if (!displayTaken) {
                        // 第一个错误
                        currentError = step;
                    } else {
                        return;
                    }
                } else {
                    // 已经有这个错误了
                    return;
                }
            }

            showProgress(progress, desc);

        }
    }

    /**
     * The animation is cleared first because the spinner's rotation repeats forever and would
     * otherwise keep running on the hidden view.
     */
    public void hideLoading() {
        loadingRotateImage.clearAnimation();
        loadingRotateImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Set by showError from getErrorAction. Zero wires the error button to retry and any other
     * value wires it to exit.
     */
    private int errorRetryMode;

    /**
     * The spinner appears only under the conditions checked in startLoadingAnimation.
     */
    public void showFirstWnd() {
        logoImage.setVisibility(View.INVISIBLE);
        firstWnd.setVisibility(View.VISIBLE);
        startLoadingAnimation();
    }

    public void hideAllWnds() {
        firstWnd.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updatingWnd.setVisibility(View.INVISIBLE);
        loadingRotateImage.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike hideAllWnds, this shrinks the logo to zero scale and leaves the error panel
     * untouched. It is called from UnityBridge just before the Activity changes.
     */
    public void resetViews() {
        logoImage.setScaleX(0.0f);
        logoImage.setScaleY(0.0f);
        firstWnd.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updatingWnd.setVisibility(View.INVISIBLE);
        loadingRotateImage.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
    }

    /**
     * The context must be an Activity that has already inflated a layout with these ids, which are
     * resolved by name at runtime through ResourceUtils. A missing id leaves a null field, and the
     * listener calls below would then fail.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        activity = (Activity) context;
        ResourceUtils.ResType id = ResourceUtils.ResType.id;
        logoImage = (ImageView) activity.findViewById(ResourceUtils.getResId(context, "moyulogo", id));
        firstWnd = (RelativeLayout) activity.findViewById(ResourceUtils.getResId(context, "FirstActivityWnd", id));
        updatingWnd = (RelativeLayout) activity.findViewById(ResourceUtils.getResId(context, "updateloadingWnd", id));
        progressBar = (ProgressBar) activity.findViewById(ResourceUtils.getResId(context, "downProgressBar", id));
        progressLabel = (TextView) activity.findViewById(ResourceUtils.getResId(context, "downProgressLabel", id));
        descLabel = (TextView) activity.findViewById(ResourceUtils.getResId(context, "downDescLabel", id));
        loadingRotateImage = (ImageView) activity.findViewById(ResourceUtils.getResId(context, "loading_rotate", id));
        updateTipWnd = (RelativeLayout) activity.findViewById(ResourceUtils.getResId(context, "updateTipWnd", id));
        restartTipWnd = (RelativeLayout) activity.findViewById(ResourceUtils.getResId(context, "restartTipWnd", id));
        restartButton = (Button) activity.findViewById(ResourceUtils.getResId(context, "btnrestart", id));
        restartLaterButton = (Button) activity.findViewById(ResourceUtils.getResId(context, "btnrestartlater", id));

        // Killing the app's own process is the whole restart; no state is saved first.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 重启游戏
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        restartLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotUpdateMgr.getInstance().SendMessage(18);
            }
        });

        updateDescText = (TextView) activity.findViewById(ResourceUtils.getResId(context, "updateDesc", id));
        errorTipWnd = (RelativeLayout) activity.findViewById(ResourceUtils.getResId(context, "errorTipWnd", id));
        errorCodeText = (TextView) activity.findViewById(ResourceUtils.getResId(context, "errorTip_code", id));
        errorDescText = (TextView) activity.findViewById(ResourceUtils.getResId(context, "errorTip_desc", id));
        errorButton = (Button) activity.findViewById(ResourceUtils.getResId(context, "errorTip_btn", id));

        updateButton = (Button) activity.findViewById(ResourceUtils.getResId(context, "btnupdate", id));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotUpdateMgr.getInstance().SendMessage(27);
            }
        });

        // Every panel starts hidden, and later show calls reveal them one at a time.
        hideAllWnds();
    }

    /**
     * Hides the error panel and resets shared state through CommonUtils2 before anything is
     * restarted. Exactly one stage is re-run, chosen by GameConfig.versionState, and each branch
     * returns so no second stage starts.
     */
    private void retryFailedStep() {
        errorTipWnd.setVisibility(View.INVISIBLE);
        CommonUtils2.resetState();
        ApkVersionManager versionManager = HotUpdateMgr.getInstance().apkVersionManager;
        // Without a version manager the method returns with the error panel already hidden and no
        // stage restarted.
        if (versionManager == null) {
            return;
        }
        // Registered worker threads are interrupted, and the progress and error queue are cleared,
        // before a stage is restarted.
        ThreadRegistry.interruptAll();

        clearErrors();

        if (GameConfig.versionState == VersionState.Versoin_Download_Failed) {
            Logger.error("配置文件下载失败，重新下载");
            // 重新下载配置文件
            versionManager.refresh();
            return;
        }

        if (GameConfig.versionState == VersionState.sourceAPK_Unzip_Failed) {
            UpdateEngine.getInstance(ResourceUpdateManager.class).unzipOriginalApk(versionManager.serverConfig.sourceApk);
            return;
        }
        if (GameConfig.versionState == VersionState.so_Load_Failed) {
            UpdateEngine.getInstance(SoLibUpdater.class).checkSo();
            return;
        }

        if (GameConfig.versionState == VersionState.androidAssest_failed) {
            UpdateEngine.getInstance(ResourceUpdateManager.class).prepareUpdate();
            return;
        }

        if (GameConfig.versionState == VersionState.dex_Load_Failed) {
            UpdateEngine.getInstance(DexUpdateManager.class).checkDexUpdate();
            return;
        }

        if (GameConfig.versionState == VersionState.NecessaryRes_Load_Failed) {
            UpdateEngine.getInstance(NecessaryResUpdater.class).recheck();
            return;
        }

        if (GameConfig.versionState == VersionState.apkInstallFailed) {
            UpdateEngine.getInstance(UpdateProgressDialog.class).reset();
            return;
        }

        if (GameConfig.versionState == VersionState.unzip_reszip_failed) {
            UpdateEngine.getInstance(UnzipManager.class).resumeUnzip();
            return;
        }

        // Any state without a matching retry branch ends the process.
        System.exit(0);

    }

    /**
     * Maps a numeric code to a localized string and falls back to error_tips for unlisted codes;
     * for example, 9999 yields error_tips alone. Codes 7001 and 7002 get their own new-APK
     * messages.
     */
    public String getErrorMessage(int errorCode, String message) {
        int res = R.string.error_tips;

        switch (errorCode) {
            case 1003:
            case 3005:
            case 4004:
            case 5005:
            case 6004:
                res = R.string.COMMON_NET_ERROR;
                break;
            case 7001:
                res = R.string.NEWAPK_NONEXIST;
                break;
            case 7002:
                res = R.string.NEWAPK_INVALID;
                break;
            case 2001:
            case 3002:
            case 3003:
            case 4002:
            case 4003:
            case 5002:
            case 5003:
            case 6002:
            case 6003:
                Logger.error("内存剩余：" + FileUtils.getFreeMemory(this.context));
                // FileUtils.getFreeMemory is called once for the log and once for the test. For
                // example, code 4003 with a value of 5 yields LOW_MEMORY, and a value of 10 yields
                // UNKNOWN_IO_ERROR.
                if (FileUtils.getFreeMemory(this.context) < 10) {
                    res = R.string.LOW_MEMORY;
                } else {
                    res = R.string.UNKNOWN_IO_ERROR;
                }
                break;
            // These codes return at once with the generic error_tips text, a newline and the
            // caller's message, skipping the shared return below.
            case 3006:
            case 4005:
            case 5006:
            case 6005:
                // 通用错误提示后附带详细信息
                return context.getResources().getString(res) + "\n" + message;
        }

        return context.getResources().getString(res);
    }

    /**
     * Returns 0 for every code, so showError always wires the retry action.
     */
    public int getErrorAction(int errorCode) {
        return 0;
    }

    /**
     * With ok true, only the restart button shows and it is centered. With ok false, the
     * restart-later button is shown too.
     */
    public void showRestartTip(boolean ok) {
        if (restartTipWnd == null) {
            Log.e("Android", "界面未加载");
        }

        loadingRotateImage.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.VISIBLE);

        restartLaterButton.setVisibility(ok ? View.INVISIBLE : View.VISIBLE);
        if (ok) {
            // The rule is added to the button's existing layout params and nothing here removes
            // it, so the button stays centered after a later call with ok false.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) restartButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            restartButton.setLayoutParams(layoutParams);
        }

        // The panel grows from zero to full size around its own center while fading in. Both
        // animations share the 300 ms duration and one interpolator.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(300);
        restartTipWnd.startAnimation(animationSet);
    }

    // 热更新提示
    public void showDllUpdate(float size) {
        // Hides the spinner and shows the update-tip panel, whose button sends message 27 to
        // HotUpdateMgr.
        Logger.info("提示dll更新");
        if (loadingRotateImage == null) {
            Log.e("Android", "界面未加载");
        }

        loadingRotateImage.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.VISIBLE);

        // Appends to whatever text the label already holds, so each call adds another suffix. A
        // size of 3.5 adds "(3.50MB)", and the decimal separator follows the default locale.
        updateDescText.setText(String.format("%s(%.2fMB)", updateDescText.getText(), size));

        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(300);
        updateTipWnd.startAnimation(animationSet);
    }

    /**
     * Returns at once if the error panel is already visible, so the first error stays on screen
     * until retryFailedStep hides it.
     */
    public void showError(int errorCode, Object description) {
        if (errorTipWnd.getVisibility() == View.VISIBLE) return;

        hideLoading();

        errorTipWnd.setVisibility(View.VISIBLE);
        if (description == null) {
            errorDescText.setText(getErrorMessage(errorCode, null));
        } else {
            errorDescText.setText(getErrorMessage(errorCode, description.toString()));
        }
        // Code 1003 produces the error_code string followed by " (1003)".
        errorCodeText.setText(String.format("%s (%d)", context.getResources().getString(R.string.error_code), errorCode));
        errorRetryMode = getErrorAction(errorCode);

        if (errorRetryMode == 0) {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryFailedStep();
                }
            });
        } else {
            errorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.exit(0);
                }
            });
        }

        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(300);
        errorTipWnd.startAnimation(animationSet);
    }

    /**
     * Null or empty text is ignored and the previous text stays, so clearErrors' empty description
     * keeps the last message.
     */
    public void setDescText(String desc) {
        if (descLabel != null && desc != null && !desc.isEmpty()) {
            descLabel.setText(desc);
        }
    }

    /**
     * Values above 100 are dropped without any change, and anything else is shown as is; for
     * example, 40 sets the bar and the label "40%".
     */
    public void setProgress(int percent) {
        if (percent <= 100) {
            progressBar.setProgress(percent);
            progressLabel.setText(percent + "%");
        }
    }

    /**
     * The spinner and the update tip are hidden only on the first switch to the updating panel;
     * later calls do nothing.
     */
    public void showLoadingWnd() {
        if (updatingWnd.getVisibility() != View.VISIBLE) {
            Logger.info("显示加载界面");
            loadingRotateImage.setVisibility(View.INVISIBLE);
            updateTipWnd.setVisibility(View.INVISIBLE);
            updatingWnd.setVisibility(View.VISIBLE);
        }
    }

    public void showProgress(int percent, String desc) {
        showLoadingWnd();
        setProgress(percent);
        setDescText(desc);
    }

    // 配置文件不存在提示，确认后退出
    public void showExitDialog() {
        // The message and button texts are looked up by resource name at runtime. Any failure,
        // such as a missing string, is swallowed and no dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(context.getResources()
                    .getIdentifier("config_file_no_exit", "string", context.getPackageName())));
            builder.setPositiveButton(context.getString(context.getResources()
                            .getIdentifier("confirm", "string", context.getPackageName()))
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            System.exit(0);
                        }
                    });
            final Dialog exitDialog = builder.create();
            // Because the dialog cannot be cancelled, the confirm button, which exits the process,
            // is the only way to close it.
            exitDialog.setCancelable(false);
            exitDialog.show();
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * Resets the bar to 0% while keeping the current description, and empties the queue.
     * currentError ends at 0, which like -1 lets the next reporting step take the display.
     */
    void clearErrors() {
        // 清空所有进度
        showProgress(0, "");
        pendingErrors.clear();
        currentError = 0;
    }

    /**
     * Runs only when GameConfig.showLoadingAnim is set and StateFlags.progress is 0 or less. The
     * spinner then turns once per second around its center, at constant speed and without end,
     * until hideLoading clears it.
     */
    public void startLoadingAnimation() {
        if (GameConfig.showLoadingAnim) {
            // 当前进度为0
            if (StateFlags.progress <= 0) {
                loadingRotateImage.setVisibility(View.VISIBLE);
                Animation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setFillAfter(true);
                loadingRotateImage.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * The logo fades in over 3 seconds. After 4 seconds, one second after the fade ends, empty
     * message 12 is sent to the handler given to init.
     */
    public void showLogoFadeIn() {
        logoImage.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(3000);
        logoImage.startAnimation(animationSet);

        // This Handler binds to the calling thread's Looper, so the method must run on a thread
        // that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                UpdateScreen.this.handler.sendEmptyMessage(12);
            }
        }, 4000);

    }
}
