/*
 * Lazily created singleton that holds an optional FatBmiLevelProvider. ScaleBleService reads it on
 * each level request and uses DefaultFatBmiLevelProvider when it returns null.
 */
package com.dravanex.scale.adapter;

/**
 * 持有体脂与bmi等级提供者
 * <p>
 * {@link FatBmiLevelProvider}
 */
public class FatBmiLevelManager {
    private FatBmiLevelProvider levelProvider;

    private FatBmiLevelManager() {
    }

    @SuppressWarnings("unused")
    public static FatBmiLevelManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static FatBmiLevelManager instance = new FatBmiLevelManager();
    }

    public FatBmiLevelProvider getLevelProvider() {
        return levelProvider;
    }
}
