/*
 * Lazily created, process-wide holder of a private preferences file, with long getters and
 * setters.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkConfig {

    private static SdkConfig sdkConfig;

    private SharedPreferences mPref;

    public static SdkConfig getInstance(Context cxt) {
        // The application context is kept, so a passed Activity is not retained by the static
        // instance.
        if (sdkConfig == null)
            sdkConfig = new SdkConfig(cxt.getApplicationContext());
        return sdkConfig;
    }

    private SdkConfig(Context cxt) {
        mPref = cxt.getSharedPreferences("qn_sdk_config", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit(){
        return mPref.edit();
    }

    public long getLong(String key, long defValue) {
        return mPref.getLong(key, defValue);
    }

    public boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = edit();
        editor.putLong(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

}
