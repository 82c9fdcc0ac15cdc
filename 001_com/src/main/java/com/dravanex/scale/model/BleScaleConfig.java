/*
 * Carries a scale's settings (unit, indicator interval, standby value and a company identifier) as
 * an Android Parcelable. A new instance starts with unit 1 and interval 16. The Parcel constructor
 * replaces those defaults with whatever the sender wrote.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 体脂秤配置信息
 */
public class BleScaleConfig implements Parcelable {
    /**
     * 秤单位
     */
    private int scaleUnit = 1;
    /**
     * 指示灯间隔
     */
    private int lightInterval = 16;
    /**
     * Has no initializer, so it is 0 unless set; it is parceled third, between lightInterval and
     * companyId.
     */
    private int standby;
    /**
     * 厂商ID
     */
    private String companyId;

    /**
     * The field initializers run before this body and are then overwritten, so a parceled config
     * keeps the sender's values, not the defaults.
     */
    protected BleScaleConfig(Parcel in) {
        scaleUnit = in.readInt();
        lightInterval = in.readInt();
        standby = in.readInt();
        companyId = in.readString();
    }

    public static final Creator<BleScaleConfig> CREATOR = new Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel in) {
            return new BleScaleConfig(in);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };

    public BleScaleConfig() {
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getLightInterval() {
        return lightInterval;
    }

    public void setLightInterval(int lightInterval) {
        this.lightInterval = lightInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor read for read: unit, interval, standby,
        // then companyId.
        dest.writeInt(scaleUnit);
        dest.writeInt(lightInterval);
        dest.writeInt(standby);
        dest.writeString(companyId);
    }
    public int getStandby() {
        return standby;
    }
    public void setStandby(int standby) {
        this.standby = standby;
    }
}
