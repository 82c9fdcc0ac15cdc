/*
 * A process-wide singleton holding one replaceable EightVisitorAdjust, which callers read on each
 * use.
 */
package com.dravanex.scale.config;

/**
 * Holds the app's {@link EightVisitorAdjust}; null means visitors' data is not adjusted.
 */
public class EightVisitorAdjustManager {

    /**
     * The instance is built when getInstance first loads this holder, and the JVM's class
     * initialization makes that happen exactly once.
     */
    private static class SingletonHolder {
        private static EightVisitorAdjustManager instance = new EightVisitorAdjustManager();
    }

    private EightVisitorAdjustManager() {
    }

    public static EightVisitorAdjustManager getInstance() {
        return EightVisitorAdjustManager.SingletonHolder.instance;
    }

    private EightVisitorAdjust eightVisitorAdjustor;

    public EightVisitorAdjust getEightVisitorAdjustor() {
        return eightVisitorAdjustor;
    }

    public void setEightVisitorAdjustor(EightVisitorAdjust adjustor) {
        this.eightVisitorAdjustor = adjustor;
    }
}
