/*
 * Plain holder, not Parcelable, for one scale's category, Bluetooth and scale versions, advertised
 * device type and display unit.
 */
package com.dravanex.scale.model;

/**
 * 体脂秤信息
 */
public class ScaleInfo {

    /**
     * 广播包的scaleCategory
     */
    private int scaleCategory = 100;

    /**
     * 蓝牙版本号
     */
    private int bleVersion;

    /**
     * 秤的版本
     */
    private int scaleVersion;

    /**
     * 广播包中的设备类型
     */
    private int broadCastDeviceType;

    public int getBroadCastDeviceType() {
        return broadCastDeviceType;
    }

    public void setBroadCastDeviceType(int broadCastDeviceType) {
        this.broadCastDeviceType = broadCastDeviceType;
    }

    /**
     * 设置秤的显示的单位
     */
    private int scaleUnit = 1;

    /**
     * Returns 100 until setScaleCategory is called, unlike BleScale, where the category starts at
     * 0.
     */
    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    /**
     * Both version fields start at 0 until set.
     */
    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    /**
     * Returns 1 until set, the same starting unit as BleScaleConfig.
     */
    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
