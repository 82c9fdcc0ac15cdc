/*
 * Holds one process-wide level adapter that callers set and read. The holder class creates the
 * instance on the first getInstance call.
 */
package com.dravanex.scale.adapter;

public class LevelAdapterManager {

    private static class SingletonHolder {
        private static LevelAdapterManager instance = new LevelAdapterManager();
    }

    private LevelAdapterManager() {
    }

    public static LevelAdapterManager getInstance() {
        return LevelAdapterManager.SingletonHolder.instance;
    }

    private FatAndBmiLevelAdapter mLevelAdapter;

    public FatAndBmiLevelAdapter getLevelAdapter() {
        // Returns null until setLevelAdapter has been called, and each later set replaces the
        // stored adapter.
        return mLevelAdapter;
    }

    public void setLevelAdapter(FatAndBmiLevelAdapter mLevelAdapter) {
        this.mLevelAdapter = mLevelAdapter;
    }
}
