/*
 * Carries the display unit and light-interval settings for a scale, starting from 1 and 16 unless
 * changed, and can be passed through a Parcel.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 蓝牙秤配置数据、包括单位设置以及灯光间隔
 */
public class BleScaleConfig implements Parcelable {

    /**
     * 设置秤的显示的单位
     */
    private int scaleUnit = 1;

    /**
     * 熄灭的灯光间隔；默认16
     */
    private int lightInterval = 16;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    /**
     * A new instance keeps the field defaults; only the Parcel constructor replaces both from
     * data.
     */
    public BleScaleConfig() {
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
        // The unit is written before the interval and read back in the same order, so the two int
        // slots must not be swapped on only one side.
        dest.writeInt(this.scaleUnit);
        dest.writeInt(this.lightInterval);
    }

    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readInt();
        this.lightInterval = in.readInt();
    }

    public static final Parcelable.Creator<BleScaleConfig> CREATOR = new Parcelable.Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel source) {
            return new BleScaleConfig(source);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };
}
