/*
 * An immutable value object: the constructor fixes all six settings, and they are only read back
 * through getters.
 */
package com.dravanex.scale.config;

/**
 * Factory settings written into a scale on the production line (model, weight range, battery,
 * heart rate); set on {@link ProductionManager}, null in normal use.
 */
public class ProductionConfig {

    private String internalModel;
    /**
     * The three weight limits are kept as the strings passed in; nothing here parses them, orders
     * them or checks them against each other.
     */
    private String maxWeight;
    private String minWeight;
    private String overWeight;
    /**
     * batteryType and heartRateFlag are stored exactly as given, and their values are not checked
     * here.
     */
    private int batteryType;
    private int heartRateFlag;

    public ProductionConfig(String internalModel, String maxWeight, String minWeight, String overWeight,
                            int batteryType, int heartRateFlag) {
        this.internalModel = internalModel;
        this.maxWeight = maxWeight;
        this.minWeight = minWeight;
        this.overWeight = overWeight;
        this.batteryType = batteryType;
        this.heartRateFlag = heartRateFlag;
    }

    public String getInternalModel() {
        return internalModel;
    }

    public String getMaxWeight() {
        return maxWeight;
    }

    public String getMinWeight() {
        return minWeight;
    }

    public String getOverWeight() {
        return overWeight;
    }

    public int getBatteryType() {
        return batteryType;
    }

    public int getHeartRateFlag() {
        return heartRateFlag;
    }
}
