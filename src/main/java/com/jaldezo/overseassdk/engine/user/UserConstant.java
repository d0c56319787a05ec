/*
 * Marker for the user storage helper (UserUtils).
 */
package com.jaldezo.overseassdk.engine.user;

public interface UserConstant {
}
