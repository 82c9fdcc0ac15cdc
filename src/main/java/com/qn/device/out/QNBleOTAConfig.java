/*
 * Holds firmware bytes and a version number for an upgrade and travels between Android components
 * as a Parcelable; writeToParcel and the Parcel constructor must keep the same field order, bytes
 * first, then the int version.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通过蓝牙升级秤固件时使用的固件数据与版本
 */
public class QNBleOTAConfig implements Parcelable {
    private byte[] OTAData;
    private int OTAVer;

    public QNBleOTAConfig() {
    }

    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The byte array is written first and read back first with createByteArray; swapping it
        // with the int on one side only would misalign every read.
        dest.writeByteArray(OTAData);
        dest.writeInt(OTAVer);
    }

    protected QNBleOTAConfig(Parcel in) {
        OTAData = in.createByteArray();
        OTAVer = in.readInt();
    }

    /**
     * Required by Parcelable: Android uses CREATOR to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<QNBleOTAConfig> CREATOR = new Creator<QNBleOTAConfig>() {
        @Override
        public QNBleOTAConfig createFromParcel(Parcel source) {
            return new QNBleOTAConfig(source);
        }

        @Override
        public QNBleOTAConfig[] newArray(int size) {
            return new QNBleOTAConfig[size];
        }
    };
}
