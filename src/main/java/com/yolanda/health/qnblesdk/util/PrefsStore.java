/*
 * Keeps one lazily created instance wrapping the app-private preferences file "qn_sdk_config", so
 * every caller shares the same store. Getters read one key with a fallback default, and putters
 * write one key each and commit before returning. getInstance(Context) must run once before the
 * no-argument overload gives a usable instance.
 */
package com.yolanda.health.qnblesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsStore {
    private static PrefsStore instance;
    /**
     * Opened once in the constructor; all getters and putters go through it.
     */
    private SharedPreferences sharedPrefs;

    /**
     * Created on the first call from the application context; later calls ignore appContext.
     */
    public static PrefsStore getInstance(Context appContext) {
        if (instance == null) {
            instance = new PrefsStore(appContext.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns null until the Context overload has run once.
     */
    public static PrefsStore getInstance() {
        return instance;
    }

    private PrefsStore(Context appContext) {
        this.sharedPrefs = appContext.getSharedPreferences("qn_sdk_config", Context.MODE_PRIVATE);
    }

    public Editor getEditor() {
        // Each call returns a fresh Editor, so changes made on it are only saved when that editor
        // is committed or applied.
        return this.sharedPrefs.edit();
    }

    /**
     * If the key holds a value of another type, this throws ClassCastException instead of
     * returning defValue.
     */
    public int getInt(String prefName, int defValue) {
        return this.sharedPrefs.getInt(prefName, defValue);
    }

    public boolean putInt(String prefName, int prefValue) {
        Editor editor = this.getEditor();
        editor.putInt(prefName, prefValue);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public long getLong(String prefName, long defValue) {
        return this.sharedPrefs.getLong(prefName, defValue);
    }

    public boolean putLong(String prefName, long prefValue) {
        Editor editor = this.getEditor();
        editor.putLong(prefName, prefValue);
        return editor.commit();
    }

    public String getString(String prefName, String defValue) {
        return this.sharedPrefs.getString(prefName, defValue);
    }

    /**
     * A null prefValue removes the key, so a later getString returns defValue.
     */
    public boolean putString(String prefName, String prefValue) {
        Editor editor = this.getEditor();
        editor.putString(prefName, prefValue);
        return editor.commit();
    }
}
