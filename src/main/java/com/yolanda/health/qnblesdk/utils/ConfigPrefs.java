/*
 * Lazily created singleton around the private SharedPreferences file "qn_sdk_config", offering
 * long reads and synchronous long writes.
 */
package com.yolanda.health.qnblesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {
    private static ConfigPrefs instance;

    private SharedPreferences prefs;

    public static ConfigPrefs getInstance(Context context) {
        // The first call builds the instance from the application context, so no Activity is
        // retained; later calls ignore their context argument.
        if (instance == null) {
            instance = new ConfigPrefs(context.getApplicationContext());
        }
        return instance;
    }

    private ConfigPrefs(Context context) {
        prefs = context.getSharedPreferences("qn_sdk_config", context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        // commit() writes synchronously and returns false if the write failed, and that result is
        // passed back to the caller.
        return editor.commit();
    }
}
