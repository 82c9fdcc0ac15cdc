/*
 * A process-wide holder for the current QNConfig. getInstance returns one shared manager, whose
 * config stays null until setQNConfig is called.
 */
package com.yolanda.health.qnblesdk.config;

import com.yolanda.health.qnblesdk.out.QNConfig;

public class QNConfigManager {

    /**
     * The holder class is first loaded, and the instance created, on the first getInstance call;
     * class initialization runs only once.
     */
    private static class SingletonHolder {
        private static QNConfigManager instance = new QNConfigManager();
    }

    private QNConfigManager() {
    }

    public static QNConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    private QNConfig mQNConfig;

    public QNConfig getQNConfig() {
        return mQNConfig;
    }

    public void setQNConfig(QNConfig qnConfig) {
        this.mQNConfig = qnConfig;
    }

}
