/*
 * Holds one optional resistance adjuster for the whole process, with the single instance built in
 * a holder class on first getInstance call. The scale service reads it on every measurement and
 * skips adjustment while it is null.
 */
package com.dravanex.scale.adapter;

public class ResistanceAdjustManager {

    private ResistanceAdjustManager() {
    }

    private static class SingletonHolder {
        private static ResistanceAdjustManager instance = new ResistanceAdjustManager();
    }

    public static ResistanceAdjustManager getInstance() {
        return SingletonHolder.instance;
    }

    private ResistanceAdjustAdapter resistanceAdapter;

    /**
     * 设置电阻调整器
     */
    public void setResistanceAdapter(ResistanceAdjustAdapter adapter) {
        // Replaces any earlier adapter, and passing null turns adjustment off.
        resistanceAdapter = adapter;
    }

    /**
     * 获取电阻调整器
     */
    public ResistanceAdjustAdapter getAdjustAdapter() {
        return resistanceAdapter;
    }

}
