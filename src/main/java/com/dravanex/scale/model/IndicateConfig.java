/*
 * Carries ten on/off flags for a scale's screen items and sound, all starting true, and moves them
 * across Android components through Parcelable. writeToParcel writes the flags as one byte each in
 * a fixed order, and the Parcel constructor reads them back in that same order. The two lists must
 * stay aligned: adding a flag to one side but not the other shifts every later value. CREATOR is
 * what the Android framework calls to rebuild an instance from a Parcel.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which items a Wi-Fi scale shows on its screen for a user, and whether it sounds; everything
 * is on until set otherwise (as in the facade's QNIndicateConfig, which the facade copies in).
 */
public class IndicateConfig implements Parcelable {

    /**
     * The true defaults apply only to objects made with the public constructor. The Parcel
     * constructor overwrites every flag from the stream.
     */
    private boolean showUserName = true;
    private boolean showBmi = true;
    private boolean showBone = true;
    private boolean showFat = true;
    private boolean showMuscle = true;
    private boolean showWater = true;
    private boolean showHeartRate = true;
    private boolean showWeather = true;
    /**
     * weightExtend keeps the same true default as the display flags and is the ninth byte in the
     * Parcel, just before sound.
     */
    private boolean weightExtend = true;
    private boolean sound = true;

    public IndicateConfig() {
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowBone() {
        return showBone;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    /**
     * Reads exactly ten bytes. Any nonzero byte counts as true, so only an exact 0 gives false.
     * The order must match writeToParcel; a Parcel laid out differently would leave every flag
     * after the first mismatch misassigned.
     */
    protected IndicateConfig(Parcel in) {
        showUserName = in.readByte() != 0;
        showBmi = in.readByte() != 0;
        showBone = in.readByte() != 0;
        showFat = in.readByte() != 0;
        showMuscle = in.readByte() != 0;
        showWater = in.readByte() != 0;
        showHeartRate = in.readByte() != 0;
        showWeather = in.readByte() != 0;
        weightExtend = in.readByte() != 0;
        sound = in.readByte() != 0;
    }

    /**
     * The Parcelable framework looks up this public static field by the name CREATOR, so renaming
     * it or making it non-static breaks unparcelling.
     */
    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel in) {
            return new IndicateConfig(in);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            // Only allocates the array; every element stays null until the framework fills it.
            return new IndicateConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only bytes are written and no file descriptors are included.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes byte 1 or 0, which the Parcel constructor turns back into true or
        // false. The flags argument is not used.
        dest.writeByte(showUserName ? (byte) 1 : (byte) 0);
        dest.writeByte(showBmi ? (byte) 1 : (byte) 0);
        dest.writeByte(showBone ? (byte) 1 : (byte) 0);
        dest.writeByte(showFat ? (byte) 1 : (byte) 0);
        dest.writeByte(showMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(showWater ? (byte) 1 : (byte) 0);
        dest.writeByte(showHeartRate ? (byte) 1 : (byte) 0);
        dest.writeByte(showWeather ? (byte) 1 : (byte) 0);
        dest.writeByte(weightExtend ? (byte) 1 : (byte) 0);
        dest.writeByte(sound ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        // Prints the ten flags in the same order they are parcelled, which helps line up a logged
        // object against the byte stream.
        return "IndicateConfig{" +
                "showUserName=" + showUserName +
                ", showBmi=" + showBmi +
                ", showBone=" + showBone +
                ", showFat=" + showFat +
                ", showMuscle=" + showMuscle +
                ", showWater=" + showWater +
                ", showHeartRate=" + showHeartRate +
                ", showWeather=" + showWeather +
                ", weightExtend=" + weightExtend +
                ", sound=" + sound +
                "}";
    }
}
