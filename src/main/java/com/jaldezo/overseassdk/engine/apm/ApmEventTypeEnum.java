/*
 * The events reported through ApmEngine. The Firebase and the FACEBOOK_ ones each have their logged
 * name in ApmEngine's table.
 */
package com.jaldezo.overseassdk.engine.apm;

public enum ApmEventTypeEnum {
    REGISTRATION,
    CHARRCTER_CREATION,
    LOGIN,
    COMPLETE_TUTORIAL,
    LEVEL_UP,
    LEVEL_UP_26,
    FIRST_TOP_UP,
    PURCHASE,
    FACEBOOK_REGISTRATION,
    FACEBOOK_CHARRCTER_CREATION,
    FACEBOOK_LOGIN,
    FACEBOOK_COMPLETE_TUTORIAL,
    FACEBOOK_LEVEL_UP,
    FACEBOOK_LEVEL_26,
    FACEBOOK_PURCHASE,
    FACEBOOK_FIRST_TOP_UP,
}
