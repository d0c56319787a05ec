/*
 * Sends analytics events to one of three back ends, chosen on each call. Adjust events go to the
 * SDK's own HTTP endpoint as a JSON body. Firebase and Facebook events are logged through their
 * client libraries, under a name looked up in a shared enum-to-name table. initApm must run once
 * before reporting: it starts Adjust, creates the Firebase and Facebook loggers and fills the
 * table. Until then the table is null, so Firebase and Facebook events are silently dropped.
 */
package com.jaldezo.overseassdk.engine.apm;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.jaldezo.overseassdk.engine.apm.adjust.AdjustEngine;
import com.jaldezo.overseassdk.http.HttpManager;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.http.callback.JsonCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApmEngine {

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a half-built instance.
     */
    private static volatile ApmEngine instance;

    /**
     * One table holds both the Firebase and the Facebook event names. It stays null until initApm
     * runs, and both logging branches check for that.
     */
    private Map<ApmEventTypeEnum, String> apmEventName;

    private FirebaseAnalytics mFirebaseAnalytics;

    private AppEventsLogger facebookEventLog;

    private ApmEngine() {
    }


    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ApmEngine getInstance() {
        if (instance == null) {
            synchronized (ApmEngine.class) {
                if (instance == null) {
                    instance = new ApmEngine();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化监听事件名称
     */
    private void initApmEventName() {
        // Each initApm call builds a new table and replaces the old one.
        apmEventName = new HashMap<ApmEventTypeEnum, String>();
        apmEventName.put(ApmEventTypeEnum.REGISTRATION, "fireb_registration");
        apmEventName.put(ApmEventTypeEnum.CHARRCTER_CREATION, "fireb_character_creation");
        apmEventName.put(ApmEventTypeEnum.LOGIN, "fireb_login");
        apmEventName.put(ApmEventTypeEnum.COMPLETE_TUTORIAL, "fireb_complete_tutorial");
        apmEventName.put(ApmEventTypeEnum.LEVEL_UP, "fireb_level_10");
        apmEventName.put(ApmEventTypeEnum.LEVEL_UP_26, "fireb_level_26");
        apmEventName.put(ApmEventTypeEnum.FIRST_TOP_UP, "fireb_first_top");
        apmEventName.put(ApmEventTypeEnum.PURCHASE, "purchase");

        apmEventName.put(ApmEventTypeEnum.FACEBOOK_REGISTRATION, "facebook_registration");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_CHARRCTER_CREATION, "facebook_character_creation");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_LOGIN, "facebook_login");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_COMPLETE_TUTORIAL, "facebook_complete_tutorial");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_LEVEL_UP, "facebook_level_10");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_LEVEL_26, "facebook_level_26");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_PURCHASE, "facebook_purchase");
        apmEventName.put(ApmEventTypeEnum.FACEBOOK_FIRST_TOP_UP, "facebook_first_top");

    }

    /**
     * 监测事件上报
     *
     * @param apmTypeEnum
     * @param eventTypeEnum
     * @param paramMap
     */
    public void apmReporting(ApmTypeEnum apmTypeEnum, ApmEventTypeEnum eventTypeEnum, Map<String, String> paramMap) {
        // The enum constant is on the left, so a null apmTypeEnum matches no branch and nothing is
        // sent. This branch ignores eventTypeEnum, so whatever identifies the event must be in
        // paramMap.
        if (ApmTypeEnum.ADJUST_APM.equals(apmTypeEnum)) {
            // 发送Adjust事件监听请求
            JsonObject postParamObject = new JsonObject();
            if (paramMap != null) {
                Set<String> keySets = paramMap.keySet();
                for (String key : keySets) {
                    // Every value is added as a JSON string; a null map sends "{}".
                    postParamObject.addProperty(key, paramMap.get(key));
                }
            }
            // Both callbacks are empty, so the result of the upload, success or error, is
            // discarded.
            HttpManager.getInstance().adjustload(postParamObject.toString(), new JsonCallBack<Object>() {
                @Override
                public void onCallBackSuccess(BaseResultBean<Object> baseResultBean) {

                }

                @Override
                public void onCallBackError(String s) {

                }
            });
        } else if (ApmTypeEnum.FIREBASE_APM.equals(apmTypeEnum)) {
            // Without an event type there is no name to log under.
            if (eventTypeEnum == null) {
                return;
            }
            // 发送Firebase事件监听请求
            if (apmEventName != null && apmEventName.containsKey(eventTypeEnum)) {
                Bundle bundle = new Bundle();
                if (paramMap != null) {
                    Set<String> keySets = paramMap.keySet();
                    for (String key : keySets) {
                        // All parameters reach Firebase as string values, so numeric values arrive
                        // as text.
                        bundle.putString(key, paramMap.get(key));
                    }
                }
                mFirebaseAnalytics.logEvent(apmEventName.get(eventTypeEnum), bundle);
                Log.d("Bundle", "apmReporting: " + bundle.toString());
            }
        } else if (ApmTypeEnum.FACEBOOK_APM.equals(apmTypeEnum)) {
            if (eventTypeEnum == null) {
                return;
            }
            // 发送Facebook事件监听请求
            if (apmEventName != null && apmEventName.containsKey(eventTypeEnum)) {
                Bundle bundle = new Bundle();
                if (paramMap != null) {
                    Set<String> keySets = paramMap.keySet();
                    for (String key : keySets) {
                        bundle.putString(key, paramMap.get(key));
                    }
                }
                facebookEventLog.logEvent(apmEventName.get(eventTypeEnum), bundle);
                Log.d("Bundle", "apmReportingfacebook: " + bundle.toString());
            }
        }
    }

    /**
     * 初始化APM
     *
     * @param application
     * @param adjustAppToken
     */
    public void initApm(Application application, String adjustAppToken) {
        // 初始化Adjust
        AdjustEngine.getInstance().initAdjust(application, adjustAppToken);
        // 初始化Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        // 初始化Facebook事件
        facebookEventLog = AppEventsLogger.newLogger(application);

        // 初始化监听事件名称
        initApmEventName();
    }
}
