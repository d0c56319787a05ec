/*
 * Marker shared by the SDK's view model and screens.
 */
package com.jaldezo.overseassdk.constant;

public interface ModleControlConstant {
}
