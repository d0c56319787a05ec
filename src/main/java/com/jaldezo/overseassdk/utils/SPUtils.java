/*
 * Key-value storage of the SDK in the stored Application's SharedPreferences. Each write is
 * committed to disk at once, so it survives a restart.
 */
package com.jaldezo.overseassdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldezo.overseassdk.OverseasSdkManager;

public class SPUtils {

    private static final SPUtils INSTANCE = new SPUtils();

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    private SharedPreferences sp() {
        return OverseasSdkManager.getInstance().getApplication()
                .getSharedPreferences("overseas_sdk", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public void put(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    public String getString(String key) {
        return sp().getString(key, "");
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }
}
