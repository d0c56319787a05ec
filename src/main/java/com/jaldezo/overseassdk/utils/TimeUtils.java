/*
 * Guards the payment start: a payment begun less than PAY_INTERVAL ms ago is still in progress.
 */
package com.jaldezo.overseassdk.utils;

import android.os.SystemClock;

public class TimeUtils {

    private static final long PAY_INTERVAL = 3000;

    private static long lastPayTime;

    /**
     * @return true when a payment is still in progress (the caller refuses the new one); otherwise
     * records this payment's start and returns false.
     */
    public static synchronized boolean timeCount() {
        long now = SystemClock.elapsedRealtime();
        if (lastPayTime > 0 && now - lastPayTime < PAY_INTERVAL) {
            return true;
        }
        lastPayTime = now;
        return false;
    }
}
