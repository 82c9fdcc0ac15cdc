/*
 * Keeps one process-wide scale configuration that callers replace or read, with the manager
 * created lazily through the holder class.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

public class ScaleConfigManager {

    private static class SingletonHolder {
        private static ScaleConfigManager instance = new ScaleConfigManager();
    }

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return ScaleConfigManager.SingletonHolder.instance;
    }

    private BleScaleConfig mConfig;

    public void setScaleConfig(BleScaleConfig config) {
        this.mConfig = config;
    }

    public BleScaleConfig getScaleConfig() {
        // Creates a default config on first read, so this getter never returns null. Calling
        // setScaleConfig(null) leads to a fresh default on the next read.
        if (null == mConfig) {
            mConfig = new BleScaleConfig();
        }
        return mConfig;
    }
}
