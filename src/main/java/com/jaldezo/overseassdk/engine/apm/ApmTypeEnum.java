/*
 * The analytics back ends ApmEngine.apmReporting can send an event to.
 */
package com.jaldezo.overseassdk.engine.apm;

public enum ApmTypeEnum {
    ADJUST_APM,
    FIREBASE_APM,
    FACEBOOK_APM,
}
