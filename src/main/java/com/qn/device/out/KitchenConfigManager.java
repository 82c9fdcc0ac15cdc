/*
 * Process-wide singleton, created on first getInstance call through a nested holder class, that
 * keeps the latest QNBleKitchenConfig given to setConfig, replacing any earlier one.
 */
package com.qn.device.out;

public class KitchenConfigManager {

    private QNBleKitchenConfig config;

    private KitchenConfigManager() {
    }

    public static KitchenConfigManager getInstance() {
        return KitchenConfigHolder.instance;
    }

    private static class KitchenConfigHolder {
        private static KitchenConfigManager instance = new KitchenConfigManager();
    }

    public void setConfig(QNBleKitchenConfig config) {
        this.config = config;
    }


}
