/*
 * Eagerly created singleton holding one ProductionConfig; getProductionConfig returns null until
 * setProductionConfig is called, and each later set replaces the previous value.
 */
package com.dravanex.scale.config;

public class ProductionManager {
    private static final ProductionManager ourInstance = new ProductionManager();
    private ProductionConfig productionConfig;

    public static ProductionManager getInstance() {
        return ourInstance;
    }

    private ProductionManager() {
    }

    public ProductionConfig getProductionConfig() {
        return productionConfig;
    }

    public void setProductionConfig(ProductionConfig productionConfig) {
        this.productionConfig = productionConfig;
    }
}
