/*
 * Keeps one process-wide resistance adjuster, created lazily through the holder class on the first
 * getInstance call.
 */
package com.dravanex.scale.config;

public class ResistanceAdjustManager {

    private static class SingletonHolder {
        private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
    }

    private ResistanceAdjustManager() {
    }

    public static ResistanceAdjustManager getInstance() {
        return ResistanceAdjustManager.SingletonHolder.instance;
    }

    private ResistanceAdjust resistanceAdapter;

    public void setResistanceAdapter(ResistanceAdjust adapter) {
        this.resistanceAdapter = adapter;
    }

    public ResistanceAdjust getAdjustAdapter() {
        // Returns whatever setResistanceAdapter stored despite the different name, or null if
        // nothing was set.
        return resistanceAdapter;
    }
}
