/*
 * Holds a scale's advertised category, MAC address, algorithm type and model id as a mutable bean
 * that can be passed through an Android Parcel.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 达成蓝牙秤的基础数据模型
 */
public class BleScale implements Parcelable {

    /**
     * 广播包的scaleCategory
     */
    private int scaleCategory;

    /**
     * 设备的mac地址
     */
    private String mac;

    /**
     * 算法的类型
     */
    private int algorithm;

    /**
     * 设备的modelId
     */
    private String modelId;

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Leaves the ints at 0 and the strings null until the setters are called.
     */
    public BleScale() {
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order (category, mac, algorithm, modelId), and the Parcel
        // constructor must read them back in that same order; reordering either side shifts every
        // later value.
        dest.writeInt(this.scaleCategory);
        dest.writeString(this.mac);
        dest.writeInt(this.algorithm);
        dest.writeString(this.modelId);
    }

    protected BleScale(Parcel in) {
        this.scaleCategory = in.readInt();
        this.mac = in.readString();
        this.algorithm = in.readInt();
        this.modelId = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<BleScale> CREATOR = new Parcelable.Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };
}
