/*
 * Lazily created single instance around the private preferences file "qn_sdk_config". It reads and
 * writes long values there.
 */
package com.yolanda.health.qnblesdk.support;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {

    private SharedPreferences prefs;

    /**
     * 获取SharedPreferences
     */
    private ConfigStore(Context context) {
        prefs = context.getSharedPreferences("qn_sdk_config", Context.MODE_PRIVATE);
    }

    private static ConfigStore instance;

    /**
     * 获取实例
     */
    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so keeping the instance does not hold an
            // Activity. Only the context from the first call is ever used.
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean saveLong(String key, long value) {
        SharedPreferences.Editor editor = edit();
        editor.putLong(key, value);
        boolean commited = editor.commit();
        return commited;
    }

}
