/*
 * Reports whether the system-wide configuration is landscape, independent of any activity's own
 * resources.
 */
package com.jaldezo.overseassdk.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class ScreenUtils {

    public static boolean isLandscape() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
