/*
 * Stores three device switches (fat measurement off, setting persists, baby mode) and packs them
 * into two bit-flag integers, one with the first two switches and one with baby mode. The flags
 * also cross process boundaries as a Parcelable, one byte per flag.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VaCustomConfig implements Parcelable {

    private boolean closeMeasureFat;// 是否关闭脂肪称重量 true关闭 false开启
    private boolean effectDurable;// 是否持久生效 true是 false否
    private boolean babyMeasure;// 是否是婴儿模式

    public boolean isCloseMeasureFat() {
        return closeMeasureFat;
    }

    public void setCloseMeasureFat(boolean closeMeasureFat) {
        this.closeMeasureFat = closeMeasureFat;
    }

    public boolean isEffectDurable() {
        return effectDurable;
    }

    public void setEffectDurable(boolean effectDurable) {
        this.effectDurable = effectDurable;
    }

    public boolean isBabyMeasure() {
        return babyMeasure;
    }

    public void setBabyMeasure(boolean babyMeasure) {
        this.babyMeasure = babyMeasure;
    }

    /**
     * Bit 0 carries closeMeasureFat and bit 1 effectDurable, so both true gives 3, only
     * effectDurable gives 2, and neither gives 0.
     */
    public int getValue3HexIntByBit() {
        int hexInt = 0;
//        低位
        if (closeMeasureFat) {
            hexInt = hexInt | (1 << 0);
        }
        if (effectDurable) {
            hexInt = hexInt | (1 << 1);
        }
        return hexInt;
    }

    /**
     * Only bit 0 is used, so the result is 1 in baby mode and 0 otherwise.
     */
    public int getValue4HexIntByBit() {
        int hexInt = 0;
//        低位
        if (babyMeasure) {
            hexInt = hexInt | (1 << 0);
        }
        return hexInt;
    }

    @Override
    public String toString() {
        return "{\"VaCustomConfig\":" +
                "{\"closeMeasureFat\":" + closeMeasureFat +
                ", \"effectDurable\":" + effectDurable +
                ", \"babyMeasure\":" + babyMeasure +
                "}}";
    }

    public VaCustomConfig() {}
    /**
     * Any non-zero byte reads as true; order must match writeToParcel().
     */
    protected VaCustomConfig(Parcel in) {
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
        babyMeasure = in.readByte() != 0;
    }

    public static final Creator<VaCustomConfig> CREATOR = new Creator<VaCustomConfig>() {
        @Override
        public VaCustomConfig createFromParcel(Parcel in) {
            return new VaCustomConfig(in);
        }

        @Override
        public VaCustomConfig[] newArray(int size) {
            return new VaCustomConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 or 0, written in the same order the constructor and
        // readFromParcel() read them.
        dest.writeByte((byte) (closeMeasureFat ? 1 : 0));
        dest.writeByte((byte) (effectDurable ? 1 : 0));
        dest.writeByte((byte) (babyMeasure ? 1 : 0));
    }

    public void readFromParcel(Parcel source) {
        closeMeasureFat = source.readByte() != 0;
        effectDurable = source.readByte() != 0;
        babyMeasure = source.readByte() != 0;
    }
}
