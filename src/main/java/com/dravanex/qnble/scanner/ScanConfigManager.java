/*
 * Keeps one process-wide scan configuration behind a holder-class singleton and falls back to the
 * builder's defaults when none was set.
 */
package com.dravanex.qnble.scanner;

public class ScanConfigManager {

    private ScanConfig mConfig;

    private ScanConfigManager() {}

    public static ScanConfigManager getInstance() {
        return ScanConfigManager.InstanceHolder.instance;
    }

    public ScanConfig getConfig() {
        // This also rebuilds the defaults on the next call after setConfig(null).
        if (mConfig == null) {
            mConfig = new ScanConfig.ScanConfigBuilder().build();
        }
        return mConfig;
    }

    public void setConfig(ScanConfig config) {
        mConfig = config;
    }

    private static class InstanceHolder {
        private static ScanConfigManager instance = new ScanConfigManager();
    }
}
