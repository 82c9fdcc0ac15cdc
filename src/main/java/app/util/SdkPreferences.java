/*
 * Lazily created singleton over a private SharedPreferences file. It keeps the application
 * context, so callers may pass any Context.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK配置文件
 */
public class SdkPreferences {
    private SharedPreferences sharedPref;

    private static SdkPreferences instance;

    public static SdkPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPreferences(context.getApplicationContext());
        }
        return instance;
    }

    private SdkPreferences(Context context) {
        sharedPref = context.getSharedPreferences("qn_sdk_config", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return sharedPref.edit();
    }

    public long getLong(String key, long value) {
        return sharedPref.getLong(key, value);
    }

    public boolean putLong(String key, long value) {
        SharedPreferences.Editor e = edit();
        e.putLong(key, value);
        // commit writes synchronously and returns whether the value was stored.
        return e.commit();
    }
}
