/*
 * Process-wide holder for one RefResistanceFix; the nested holder class creates the single
 * instance when getInstance is first called. The adapter is null until setResistanceAdapter runs,
 * and a later call replaces it.
 */
package com.yolanda.health.qnblesdk.resistance;

public class RefResistanceFixManager {
    private RefResistanceFix mResistanceAdapter;

    private static class SingletonHolder {
        private static RefResistanceFixManager instance = new RefResistanceFixManager();
    }

    private RefResistanceFixManager() {
    }

    public static RefResistanceFixManager getInstance() {
        return SingletonHolder.instance;
    }

    public RefResistanceFix getResistanceAdapter() {
        return mResistanceAdapter;
    }

    public void setResistanceAdapter(RefResistanceFix resistanceAdapter) {
        mResistanceAdapter = resistanceAdapter;
    }
}
