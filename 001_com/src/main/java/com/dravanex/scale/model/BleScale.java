/*
 * Holds the identity and capability settings of one Bluetooth scale and passes them between
 * Android components as a Parcelable. Callers fill it through plain setters. writeToParcel and the
 * Parcel constructor walk the same eighteen fields in one fixed order, so the two must always be
 * edited together. The CREATOR is what the platform calls to rebuild an instance. No field is
 * checked or given a value beyond Java's zero, false and null, and toString prints every field for
 * logging.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BleScale implements Parcelable {
    /**
     * 体脂秤类型
     */
    private int scaleCategory;
    /**
     * 蓝牙mac地址
     */
    private String mac;
    /**
     * 对应算法ID
     */
    private int algorithm;
    /**
     * 蓝牙广播中modelId
     */
    private String modelId;
    /**
     * 是否需要测试阻抗中断
     */
    private boolean isResistanceDisrupt;
    /**
     * 是否支持 WSP 支持8电极新协议
     */
    private boolean isSupportWSPEight;
    /**
     * 是否需要读取设备SN
     */
    private boolean isReadSN;
    /**
     * 是否需要延迟灭屏
     */
    private boolean isDelayScreenOff;
    /**
     * 是否需要开始Wi-Fi扫描
     */
    private boolean isStartWifiScan;
    /**
     * 是否支持读取设备信息
     */
    private boolean isSupportWSPReadDeviceInfo;
    /**
     * 是否支持读取SN, 该SN为总SN，要和WSPWiFIInfo中的SN区分开
     */
    private boolean isSupportWSPReadSN;
    /**
     * 是否是CP30A设备
     */
    private boolean isCP30A;
    /**
     * WSP 固件信息
     */
    private byte[] firmwareData;

    /**
     * WSP 是否支持弓身协议
     */
    private boolean isSupportBow;
    /**
     * 经度
     */
    private String longitude;

    /**
     * Kept as text, like longitude, and parceled right after it; no format or range is checked.
     */
    private String latitude;
    /**
     * WSP WiFi信息
     */
    private WSPWiFIInfo wspWiFIInfo;

    /**
     * WSP OTA信息
     */
    private WspOTAInfo wspOTAInfo;

    /**
     * Leaves every field at its Java default: numbers 0, flags false, strings, array and nested
     * objects null.
     */
    public BleScale() {
    }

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

    public boolean isResistanceDisrupt() {
        return isResistanceDisrupt;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.isResistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportWSPEight() {
        return isSupportWSPEight;
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes to it show up in
     * this object and in toString.
     */
    public byte[] getFirmwareData() {
        return firmwareData;
    }

    /**
     * Stores the caller's array reference as is; later changes to that array change this object
     * too.
     */
    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        isSupportWSPEight = supportWSPEight;
    }

    public boolean isSupportBow() {
        return isSupportBow;
    }

    public void setSupportBow(boolean supportBow) {
        isSupportBow = supportBow;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public boolean isReadSN() {
        return isReadSN;
    }

    public void setReadSN(boolean readSN) {
        isReadSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return isDelayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        isDelayScreenOff = delayScreenOff;
    }

    public boolean isStartWifiScan() {
        return isStartWifiScan;
    }

    public void setStartWifiScan(boolean startWifiScan) {
        isStartWifiScan = startWifiScan;
    }

    @Override
    public String toString() {
        // Arrays.toString prints firmwareData element by element, or the text null when unset.
        // isStartWifiScan is printed under the label isSupportWifiScan, so searches in logs must
        // use that label.
        return "BleScale{" +
                "scaleCategory=" + scaleCategory +
                ", mac='" + mac + '\'' +
                ", algorithm=" + algorithm +
                ", modelId='" + modelId + '\'' +
                ", isResistanceDisrupt=" + isResistanceDisrupt +
                ", isSupportWSPEight=" + isSupportWSPEight +
                ", firmwareData=" + Arrays.toString(firmwareData) +
                ", isSupportBow=" + isSupportBow +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", wspWiFIInfo=" + wspWiFIInfo +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                ", isSupportWifiScan=" + isStartWifiScan +
                ", isSupportWSPReadDeviceInfo=" + isSupportWSPReadDeviceInfo +
                ", isSupportWSPReadSN=" + isSupportWSPReadSN +
                ", isCP30A=" + isCP30A +
                ", wspOTAInfo=" + wspOTAInfo +
                '}';
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so any mismatch shifts every later value. Each boolean comes back from a single byte,
     * where any non-zero value means true.
     */
    protected BleScale(Parcel in) {
        scaleCategory = in.readInt();
        mac = in.readString();
        algorithm = in.readInt();
        modelId = in.readString();
        isResistanceDisrupt = in.readByte() != 0;
        isSupportWSPEight = in.readByte() != 0;
        // createByteArray returns null when writeByteArray was given null, so an unset firmware
        // array stays unset after the round trip.
        firmwareData = in.createByteArray();
        isSupportBow = in.readByte() != 0;
        longitude = in.readString();
        latitude = in.readString();
        // Each nested Parcelable is resolved with its own class's loader; a null written by
        // writeParcelable reads back as null.
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        wspOTAInfo = in.readParcelable(WspOTAInfo.class.getClassLoader());
        isReadSN = in.readByte() != 0;
        isDelayScreenOff = in.readByte() != 0;
        isStartWifiScan = in.readByte() != 0;
        isSupportWSPReadDeviceInfo = in.readByte() != 0;
        isSupportWSPReadSN = in.readByte() != 0;
        isCP30A = in.readByte() != 0;
    }

    /**
     * Platform hook that rebuilds instances from a Parcel and sizes typed arrays when a list is
     * unparceled.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel in) {
            return new BleScale(in);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parceled form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 or 0, and nested objects are written through their own
        // writeToParcel with the same flags. A new field must be added at the same position here
        // and in the Parcel constructor.
        dest.writeInt(scaleCategory);
        dest.writeString(mac);
        dest.writeInt(algorithm);
        dest.writeString(modelId);
        dest.writeByte((byte) (isResistanceDisrupt ? 1 : 0));
        dest.writeByte((byte) (isSupportWSPEight ? 1 : 0));
        dest.writeByteArray(firmwareData);
        dest.writeByte((byte) (isSupportBow ? 1 : 0));
        dest.writeString(longitude);
        dest.writeString(latitude);
        // The two nested objects sit between latitude and isReadSN in the layout, so the reader
        // must read them at that exact point.
        dest.writeParcelable(wspWiFIInfo, flags);
        dest.writeParcelable(wspOTAInfo, flags);
        dest.writeByte((byte) (isReadSN ? 1 : 0));
        dest.writeByte((byte) (isDelayScreenOff ? 1 : 0));
        dest.writeByte((byte) (isStartWifiScan ? 1 : 0));
        dest.writeByte((byte) (isSupportWSPReadDeviceInfo ? 1 : 0));
        dest.writeByte((byte) (isSupportWSPReadSN ? 1 : 0));
        dest.writeByte((byte) (isCP30A ? 1 : 0));
    }

    public boolean isSupportWSPReadDeviceInfo() {
        return isSupportWSPReadDeviceInfo;
    }

    public boolean isSupportWSPReadSN() {
        return isSupportWSPReadSN;
    }

    public void setSupportWSPReadSN(boolean supportWSPReadSN) {
        isSupportWSPReadSN = supportWSPReadSN;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        isSupportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    public boolean isCP30A() {
        return isCP30A;
    }

    public void setCP30A(boolean CP30A) {
        isCP30A = CP30A;
    }

    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }
}
