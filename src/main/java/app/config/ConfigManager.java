/*
 * Holds one process-wide QNConfig in a lazily created holder singleton. setConfig must run before
 * DeviceScanReceiver is constructed, because that constructor reads the value only once.
 */
package app.config;

import com.qn.device.out.QNConfig;

public class ConfigManager {

    private QNConfig config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }

    private static class InstanceHolder {
        private static ConfigManager INSTANCE = new ConfigManager();
    }
}
