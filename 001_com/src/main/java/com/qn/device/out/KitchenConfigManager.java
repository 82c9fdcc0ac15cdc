/*
 * Keeps one process-wide kitchen scale config in a lazily created singleton; setConfig only stores
 * the value, and nothing here reads it back.
 */
package com.qn.device.out;

public class KitchenConfigManager {
    private KitchenConfigManager() {}

    private static class InstanceHolder {
        private static KitchenConfigManager instance = new KitchenConfigManager();
    }

    public static KitchenConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    private QNBleKitchenConfig config;

    public void setConfig(QNBleKitchenConfig config) {
        this.config = config;
    }
}
