/*
 * Starts the Adjust SDK, then polls for two device identifiers: the Adjust ID and the Google
 * advertising ID. Each one is handed to HttpManager as a request header once a non-empty value
 * arrives. Each poll retries at a fixed interval and gives up after HANDLER_MAX_COUNT empty
 * answers. After initAdjust is called once, the two loops run independently on the looper of the
 * thread that first created the instance.
 */
package com.jaldezo.overseassdk.engine.apm.adjust;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeviceIdsRead;
import com.jaldezo.overseassdk.http.HttpManager;

public class AdjustEngine {

    private final static long ADID_INTERVAL_TIME =  1000;

    private final static long GOOGLEADID_INTERVAL_TIME = 2000;

    private static volatile AdjustEngine instance;

    /**
     * These counters are static and shared. They count empty answers, not attempts, and the
     * constructor resets them to zero.
     */
    private static int currentGetAdidCount = 0;

    private static int currentGetGoogleAdidCount = 0;

    /**
     * With the intervals above, the Adjust ID poll gives up after about 50 × 1 s = 50 s. The
     * Google ID poll gives up after about 50 × 2 s = 100 s, plus the time each callback takes.
     */
    private static final long HANDLER_MAX_COUNT = 50;

    private Application application;

    /**
     * A no-argument Handler binds to the Looper of the constructing thread. The first getInstance
     * call must therefore come from a thread that has a Looper, such as the main thread.
     */
    private final Handler adjusthandler = new Handler();

    private AdjustEngine() {
        currentGetAdidCount = 0;
        currentGetGoogleAdidCount = 0;
    }

    public static AdjustEngine getInstance() {
        if (instance == null) {
            synchronized (AdjustEngine.class) {
                if (instance == null) {
                    instance = new AdjustEngine();
                }
            }
        }
        return instance;
    }

    Runnable getAdidRunnable = new Runnable() {
        public void run() {
            // The limit is checked before fetching. After the 50th empty answer the count is 50,
            // so the 51st run stops without asking again.
            if (currentGetAdidCount == HANDLER_MAX_COUNT) {
                adjusthandler.removeCallbacks(this);
            } else {
                String mAdid = Adjust.getAdid();
                // 判断数据是否获取成功，继续循环，或结束。
                if (TextUtils.isEmpty(mAdid)) {
                    currentGetAdidCount++;
                    // The loop continues only by posting itself again; returning without a post
                    // ends it.
                    adjusthandler.postDelayed(this, ADID_INTERVAL_TIME);
                } else {
                    HttpManager.getInstance().addAdjustAdidHeader(mAdid);
                    adjusthandler.removeCallbacks(this);
                }
            }
        }
    };

    Runnable getGoogleAdIdRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentGetGoogleAdidCount == HANDLER_MAX_COUNT) {
                adjusthandler.removeCallbacks(this);
            } else {
                // 获取GoogleAdId
                Adjust.getGoogleAdId(application, new OnDeviceIdsRead() {
                    @Override
                    public void onGoogleAdIdRead(final String googleId) {
                        if (TextUtils.isEmpty(googleId)) {
                            currentGetGoogleAdidCount++;
                            // The field is named here instead of this, because inside the callback
                            // this is the OnDeviceIdsRead object.
                            adjusthandler.postDelayed(getGoogleAdIdRunnable, GOOGLEADID_INTERVAL_TIME);
                        } else {
                            HttpManager.getInstance().addAdjustGoogleAdIdHeader(googleId);
                            adjusthandler.removeCallbacks(getGoogleAdIdRunnable);
                        }
                    }
                });
            }
        }
    };

    /**
     * 初始化Adjust
     *
     * @param application
     */
    public void initAdjust(Application application, String adjustKey) {
        // Stored for getGoogleAdIdRunnable, which needs it for every lookup.
        this.application = application;
        AdjustConfig mAdjustConfig = new AdjustConfig(application, adjustKey, AdjustConfig.ENVIRONMENT_PRODUCTION);
        mAdjustConfig.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(mAdjustConfig);
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        // 开始轮训获取AdId
        adjusthandler.postDelayed(getAdidRunnable, ADID_INTERVAL_TIME);
        // 开始轮训获取GoogleAdId
        adjusthandler.postDelayed(getGoogleAdIdRunnable, GOOGLEADID_INTERVAL_TIME);
        Log.d("AdjustKey", "AdjustKey:" + adjustKey);
    }
}
