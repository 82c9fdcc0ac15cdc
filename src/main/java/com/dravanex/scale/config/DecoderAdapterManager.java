/*
 * Keeps one process-wide instance that stores three decoder adapters, which callers register and
 * read back through plain setters and getters.
 */
package com.dravanex.scale.config;

public class DecoderAdapterManager {

    /**
     * The holder class loads only when getInstance first reads it, so the instance is created
     * lazily, once, under JVM class initialization.
     */
    private static class SingletonHolder {
        private static DecoderAdapterManager instance = new DecoderAdapterManager();
    }

    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return DecoderAdapterManager.SingletonHolder.instance;
    }

    /**
     * Each adapter stays null until its setter runs, so getters may return null; a later set
     * replaces the earlier value.
     */
    private DoubleDecoderAdapter doubleDecoderAdapter;
    private DecoderConfigAdapter configAdapter;
    private DoubleWspDecoderAdapter doubleWspDecoderAdapter;

    public void setDoubleDecoderAdapter(DoubleDecoderAdapter adapter) {
        this.doubleDecoderAdapter = adapter;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public DecoderConfigAdapter getConfigAdapter() {
        return configAdapter;
    }

    public void setConfigAdapter(DecoderConfigAdapter configAdapter) {
        this.configAdapter = configAdapter;
    }

    public DoubleWspDecoderAdapter getDoubleWspDecoderAdapter() {
        return doubleWspDecoderAdapter;
    }

    public void setDoubleWspDecoderAdapter(DoubleWspDecoderAdapter adapter) {
        this.doubleWspDecoderAdapter = adapter;
    }
}
