/*
 * Process-wide holder for one ScanConfig: the holder-class singleton is created on the first
 * getInstance call, and getConfig returns null until setConfig runs.
 */
package com.dravanex.qnble.scanner;

public class ScanConfigManager {
    //内部类方式 单例
    private static class SingletonHolder {
        private static ScanConfigManager instance = new ScanConfigManager();
    }


    private ScanConfig mConfig;


    private ScanConfigManager(){

    }

    public static ScanConfigManager getInstance() {
        return SingletonHolder.instance;
    }


    public ScanConfig getConfig() {
        return mConfig;
    }

    public void setConfig(ScanConfig scanConfig) {
        this.mConfig = scanConfig;
    }


}
