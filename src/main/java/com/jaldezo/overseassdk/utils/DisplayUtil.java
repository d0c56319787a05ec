/*
 * Keeps SDK screens at their designed text size whatever font scale the system uses.
 */
package com.jaldezo.overseassdk.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DisplayUtil {

    public static Resources getResources(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
