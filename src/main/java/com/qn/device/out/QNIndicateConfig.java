/*
 * Holds ten on/off flags, all true by default, for what a scale shows (user name, BMI, bone, fat,
 * muscle, water, heart rate, weather) plus weight extension and sound. It implements Parcelable so
 * the settings can pass between Android components inside a Parcel, one byte per flag.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

public class QNIndicateConfig implements Parcelable {

    private boolean showUserName = true;
    private boolean showBmi = true;
    private boolean showBone = true;
    private boolean showFat = true;
    private boolean showMuscle = true;
    private boolean showWater = true;
    private boolean showHeartRate = true;
    private boolean showWeather = true;
    private boolean weightExtend = true;
    private boolean sound = true;

    /**
     * Leaves every flag at its default of true.
     */
    public QNIndicateConfig() {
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

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    /**
     * Sits apart from isWeightExtend but sets the same flag, which writeToParcel stores in ninth
     * position.
     */
    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    /**
     * The sound flag is printed under the label showVoice.
     */
    @Override
    public String toString() {
        return "QNIndicateConfig{" +
                "showUserName=" + showUserName +
                ", showBmi=" + showBmi +
                ", showBone=" + showBone +
                ", showFat=" + showFat +
                ", showMuscle=" + showMuscle +
                ", showWater=" + showWater +
                ", showHeartRate=" + showHeartRate +
                ", showWeather=" + showWeather +
                ", weightExtend=" + weightExtend +
                ", showVoice=" + sound +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte per flag, 1 for true and 0 for false, in a fixed order that the Parcel
        // constructor reads back the same way; adding or reordering a field means changing both in
        // step, or every later flag shifts.
        dest.writeByte(this.showUserName ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBmi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showWater ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showHeartRate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showWeather ? (byte) 1 : (byte) 0);
        dest.writeByte(this.weightExtend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sound ? (byte) 1 : (byte) 0);
    }

    /**
     * Any nonzero byte reads as true. Fields are read in the exact order writeToParcel wrote them,
     * and sound comes last.
     */
    protected QNIndicateConfig(Parcel in) {
        this.showUserName = in.readByte() != 0;
        this.showBmi = in.readByte() != 0;
        this.showBone = in.readByte() != 0;
        this.showFat = in.readByte() != 0;
        this.showMuscle = in.readByte() != 0;
        this.showWater = in.readByte() != 0;
        this.showHeartRate = in.readByte() != 0;
        this.showWeather = in.readByte() != 0;
        this.weightExtend = in.readByte() != 0;
        this.sound = in.readByte() != 0;
    }

    /**
     * The static CREATOR field that Parcelable requires. createFromParcel delegates to the
     * protected Parcel constructor, and newArray only allocates an array of nulls for the given
     * size.
     */
    public static final Parcelable.Creator<QNIndicateConfig> CREATOR = new Parcelable.Creator<QNIndicateConfig>() {
        @Override
        public QNIndicateConfig createFromParcel(Parcel source) {
            return new QNIndicateConfig(source);
        }

        @Override
        public QNIndicateConfig[] newArray(int size) {
            return new QNIndicateConfig[size];
        }
    };
}
