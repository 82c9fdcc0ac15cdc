/*
 * Parcelable holder for one scale's update details: internal model, hardware and current firmware
 * numbers, MAC, protocol version, and an update image with its version. getWspOTAInfo fills the
 * first four from an advertisement; the other three are set only through setters. writeToParcel
 * and the Parcel constructor must share one field order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WspOTAInfo implements Parcelable {
    //内部型号
    private String internal_model;

    //硬件版本号
    private int hardware_model;

    //当前版本号
    private int current_firmware_version;

    //mac地址
    private String mac;

    //秤协议版本
    private int scaleVersion;

    //升级固件的内容与版本
    private byte[] OTAData;
    /**
     * Like scaleVersion and OTAData, this is left out of toString.
     */
    private int OTAVer;

    public WspOTAInfo() {

    }

    public String getInternal_model() {
        return internal_model;
    }

    public void setInternal_model(String internal_model) {
        this.internal_model = internal_model;
    }

    public int getHardware_model() {
        return hardware_model;
    }

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public int getCurrent_firmware_version() {
        return current_firmware_version;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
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
    public String toString() {
        // Leaves out scaleVersion, OTAData and OTAVer, so log output never includes the image
        // bytes.
        return "WspOTAInfo{" +
                "internal_model='" + internal_model + '\'' +
                ", hardware_model=" + hardware_model +
                ", current_firmware_version=" + current_firmware_version +
                ", mac='" + mac + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding a field means writing it here and reading it in the constructor at the same
        // position. writeByteArray records a null OTAData, which createByteArray reads back as
        // null.
        dest.writeString(this.internal_model);
        dest.writeInt(this.hardware_model);
        dest.writeInt(this.current_firmware_version);
        dest.writeString(this.mac);
        dest.writeInt(this.scaleVersion);
        dest.writeByteArray(this.OTAData);
        dest.writeInt(this.OTAVer);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: model string, hardware int,
     * firmware int, mac string, then the scale protocol version, the update image and its version.
     */
    protected WspOTAInfo(Parcel in) {
        this.internal_model = in.readString();
        this.hardware_model = in.readInt();
        this.current_firmware_version = in.readInt();
        this.mac = in.readString();
        this.scaleVersion = in.readInt();
        this.OTAData = in.createByteArray();
        this.OTAVer = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR when unparceling, so it must keep
     * that name.
     */
    public static final Parcelable.Creator<WspOTAInfo> CREATOR = new Parcelable.Creator<WspOTAInfo>() {
        @Override
        public WspOTAInfo createFromParcel(Parcel source) {
            return new WspOTAInfo(source);
        }

        @Override
        public WspOTAInfo[] newArray(int size) {
            return new WspOTAInfo[size];
        }
    };
}
