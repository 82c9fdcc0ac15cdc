/*
 * Keeps one process-wide listener for real scale info. The holder class creates the manager lazily
 * on the first getInstance call.
 */
package com.dravanex.scale.config;

public class RealScaleInfoManager {

    private static class SingletonHolder {
        private static RealScaleInfoManager instance = new RealScaleInfoManager();
    }

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        return SingletonHolder.instance;
    }

    private RealScaleInfoListener realScaleInfoListener;

    public RealScaleInfoListener getRealScaleInfoListener() {
        // Null until a listener is set. Setting again replaces the earlier listener rather than
        // adding to it.
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener listener) {
        this.realScaleInfoListener = listener;
    }
}
