/*
 * Parcelable set of capability flags for a scale that reports body data. It holds one boolean for
 * each measure or feature, such as weight, height, time, multi-user, basal metabolism, muscle,
 * water and resistance, plus two int ratios for mass and height. Setters fill it in, and
 * writeToParcel and the Parcel constructor carry it through Intents as eleven flag bytes followed
 * by two ints. The parcel follows its own fixed sequence rather than the order the fields are
 * declared in, and both methods must keep to that same sequence.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class WSPScaleBodySupportResult implements Parcelable {
    //是否支持计重
    private boolean isSupportWeight;
    //是否支持身高
    private boolean isSupportHeight;
    //是否支持时间
    private boolean isSupportTime;
    //是否支持多用户
    private boolean isSupportMultiUser;
    //是否支持基础代谢
    private boolean isSupportBasalMetabolism;
    //是否支持肌肉
    private boolean isSupportMuscle;
    //是否支持肌肉量
    private boolean isSupportMuscleMass;
    //是否支持去脂体重
    private boolean isSupportFatFreeMass;
    //是否支持软瘦组织量
    private boolean isSupportSoftLeanMass;
    //是否支持水分
    private boolean isSupportWater;
    //是否支持阻抗
    private boolean isSupportResistance;


    /**
     * Mass and height ratios are plain ints, stored and parcelled as given, and this class does no
     * arithmetic with them.
     */
    private int massRatio;
    private int heightRatio;


    public boolean isSupportTime() {
        return isSupportTime;
    }

    public void setSupportTime(boolean supportTime) {
        isSupportTime = supportTime;
    }

    public boolean isSupportMultiUser() {
        return isSupportMultiUser;
    }

    public void setSupportMultiUser(boolean supportMultiUser) {
        isSupportMultiUser = supportMultiUser;
    }

    public boolean isSupportBasalMetabolism() {
        return isSupportBasalMetabolism;
    }

    public void setSupportBasalMetabolism(boolean supportBasalMetabolism) {
        isSupportBasalMetabolism = supportBasalMetabolism;
    }

    public boolean isSupportMuscle() {
        return isSupportMuscle;
    }

    public void setSupportMuscle(boolean supportMuscle) {
        isSupportMuscle = supportMuscle;
    }

    public boolean isSupportFatFreeMass() {
        return isSupportFatFreeMass;
    }

    public void setSupportFatFreeMass(boolean supportFatFreeMass) {
        isSupportFatFreeMass = supportFatFreeMass;
    }

    public boolean isSupportSoftLeanMass() {
        return isSupportSoftLeanMass;
    }

    public void setSupportSoftLeanMass(boolean supportSoftLeanMass) {
        isSupportSoftLeanMass = supportSoftLeanMass;
    }

    public boolean isSupportWater() {
        return isSupportWater;
    }

    public void setSupportWater(boolean supportWater) {
        isSupportWater = supportWater;
    }

    public boolean isSupportResistance() {
        return isSupportResistance;
    }

    public void setSupportResistance(boolean supportResistance) {
        isSupportResistance = supportResistance;
    }


    public boolean isSupportWeight() {
        return isSupportWeight;
    }

    public void setSupportWeight(boolean supportWeight) {
        isSupportWeight = supportWeight;
    }

    public boolean isSupportHeight() {
        return isSupportHeight;
    }

    public void setSupportHeight(boolean supportHeight) {
        isSupportHeight = supportHeight;
    }

    public int getMassRatio() {
        return massRatio;
    }

    public void setMassRatio(int massRatio) {
        this.massRatio = massRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(int heightRatio) {
        this.heightRatio = heightRatio;
    }

    public boolean isSupportMuscleMass() {
        return isSupportMuscleMass;
    }

    public void setSupportMuscleMass(boolean supportMuscleMass) {
        isSupportMuscleMass = supportMuscleMass;
    }

    /**
     * A new instance reports every capability as unsupported and both ratios as 0 until the
     * setters run.
     */
    public WSPScaleBodySupportResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags go out in this order: time, multi-user, basal metabolism, muscle, muscle mass,
        // fat-free mass, soft lean mass, water, resistance, weight, height. Weight and height come
        // last even though they are declared first.
        dest.writeByte(this.isSupportTime ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMultiUser ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportBasalMetabolism ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMuscleMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportFatFreeMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportSoftLeanMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWater ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportResistance ? (byte) 1 : (byte) 0);
        // Each flag is one byte, 1 for true and 0 for false, so the eleven flags come before the
        // ints.
        dest.writeByte(this.isSupportWeight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportHeight ? (byte) 1 : (byte) 0);
        // The ratios follow all the flags, with the mass ratio before the height ratio.
        dest.writeInt(this.massRatio);
        dest.writeInt(this.heightRatio);
    }

    /**
     * Mirrors writeToParcel step for step. For example, a result where only weight is supported
     * parcels as nine 0 flags, then a 1, then a final 0, then the two ints, and reading in this
     * same order restores isSupportWeight alone as true.
     */
    protected WSPScaleBodySupportResult(Parcel in) {
        this.isSupportTime = in.readByte() != 0;
        this.isSupportMultiUser = in.readByte() != 0;
        this.isSupportBasalMetabolism = in.readByte() != 0;
        this.isSupportMuscle = in.readByte() != 0;
        this.isSupportMuscleMass = in.readByte() != 0;
        this.isSupportFatFreeMass = in.readByte() != 0;
        this.isSupportSoftLeanMass = in.readByte() != 0;
        this.isSupportWater = in.readByte() != 0;
        this.isSupportResistance = in.readByte() != 0;
        // Weight and height are read tenth and eleventh to match where they were written; reading
        // them first to follow the declaration order would shift every flag.
        this.isSupportWeight = in.readByte() != 0;
        this.isSupportHeight = in.readByte() != 0;
        this.massRatio = in.readInt();
        this.heightRatio = in.readInt();
    }

    public static final Creator<WSPScaleBodySupportResult> CREATOR = new Creator<WSPScaleBodySupportResult>() {
        @Override
        public WSPScaleBodySupportResult createFromParcel(Parcel source) {
            return new WSPScaleBodySupportResult(source);
        }

        @Override
        public WSPScaleBodySupportResult[] newArray(int size) {
            return new WSPScaleBodySupportResult[size];
        }
    };
}
