/*
 * Plain mutable holder for a scale's category, BLE and scale versions, unit, broadcast device type
 * and MAC, with no logic and no Parcelable support.
 */
package com.dravanex.scale.model;

import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_DEFAULT;

public class ScaleInfo {
    /**
     * New instances start in the SCALE_BLE_DEFAULT category until setScaleCategory changes it; the
     * other ints start at 0 and mac at null.
     */
    private int scaleCategory = SCALE_BLE_DEFAULT;
    private int bleVersion;
    private int scaleVersion;
    private int scaleUnit;

    private int broadCastDeviceType; // 广播包设备类型
    private String mac;

    public int getBroadCastDeviceType() {
        return broadCastDeviceType;
    }

    public void setBroadCastDeviceType(int broadCastDeviceType) {
        this.broadCastDeviceType = broadCastDeviceType;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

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

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
