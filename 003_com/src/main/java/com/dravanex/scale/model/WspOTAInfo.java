/*
 * Holds four device fields: an internal model string, a numeric hardware model, the current
 * firmware version and a MAC address. It offers plain accessors for each, and Parcelable support
 * so the object can be passed between Android components.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WspOTAInfo implements Parcelable {
    private String internal_model;
    private int hardware_model;
    private int current_firmware_version;
    private String mac;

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

    public WspOTAInfo() {
    }

    @Override
    public String toString() {
        return "WspOTAInfo{" +
                "internal_model='" + internal_model + '\'' +
                ", hardware_model=" + hardware_model +
                ", current_firmware_version=" + current_firmware_version +
                ", mac='" + mac + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Two strings and two ints go out in this order, and the Parcel constructor must read them
        // back in the same order. A null string comes back as null.
        dest.writeString(this.internal_model);
        dest.writeInt(this.hardware_model);
        dest.writeInt(this.current_firmware_version);
        dest.writeString(this.mac);
    }

    /**
     * Mirrors writeToParcel field by field; any change to one side must be made on the other.
     */
    protected WspOTAInfo(Parcel in) {
        this.internal_model = in.readString();
        this.hardware_model = in.readInt();
        this.current_firmware_version = in.readInt();
        this.mac = in.readString();
    }

    /**
     * Used by Parcel readers to rebuild instances through the protected Parcel constructor;
     * newArray only allocates an array of nulls.
     */
    public static final Creator<WspOTAInfo> CREATOR = new Creator<WspOTAInfo>() {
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
