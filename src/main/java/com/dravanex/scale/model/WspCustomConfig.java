/*
 * Two-flag settings object that Android can pass between components as a Parcel. Both flags start
 * false and change only through setters. Writing and reading the Parcel must follow the same
 * order: closeMeasureFat first, then effectDurable.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's own settings for a Wi-Fi scale: body fat measuring switched off, and whether the
 * setting stays in force on the scale.
 */
public class WspCustomConfig implements Parcelable {

    private boolean closeMeasureFat;
    private boolean effectDurable;

    public WspCustomConfig() {
    }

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

    protected WspCustomConfig(Parcel in) {
        // Reads back in the exact order writeToParcel writes, and any nonzero byte counts as true.
        closeMeasureFat = in.readByte() != 0;
        effectDurable = in.readByte() != 0;
    }

    public static final Creator<WspCustomConfig> CREATOR = new Creator<WspCustomConfig>() {
        @Override
        public WspCustomConfig createFromParcel(Parcel in) {
            return new WspCustomConfig(in);
        }

        @Override
        public WspCustomConfig[] newArray(int size) {
            return new WspCustomConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the object holds only booleans and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes one byte, 1 or 0, so the whole object takes two bytes in the Parcel.
        dest.writeByte(closeMeasureFat ? (byte) 1 : (byte) 0);
        dest.writeByte(effectDurable ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "WspCustomConfig{" +
                "closeMeasureFat=" + closeMeasureFat +
                ", effectDurable=" + effectDurable +
                "}";
    }
}
