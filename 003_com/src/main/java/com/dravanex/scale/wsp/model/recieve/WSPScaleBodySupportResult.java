/*
 * Records which measurements and features a body scale reports, as eleven boolean flags, plus two
 * integer ratios for mass and height. Callers fill it through the setters and pass it across
 * Android components as a Parcelable. writeToParcel writes the eleven flags as single bytes and
 * then the two ints, and the protected constructor, reached through CREATOR, reads them back in
 * the same sequence. The parcel order follows the field declarations, not the order of the getters
 * and setters, so muscle mass is fifth in the parcel even though its accessors come last.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class WSPScaleBodySupportResult implements Parcelable {
    private boolean isSupportTime;
    private boolean isSupportMultiUser;
    private boolean isSupportBasalMetabolism;
    private boolean isSupportMuscle;
    private boolean isSupportMuscleMass;
    private boolean isSupportFatFreeMass;
    private boolean isSupportSoftLeanMass;
    private boolean isSupportWater;
    private boolean isSupportResistance;
    private boolean isSupportWeight;
    private boolean isSupportHeight;
    /**
     * Both ratios are plain ints stored exactly as set; this class applies no scaling or range
     * check to them.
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

    /**
     * These accessors are declared last, but the flag is the fifth value in the parcel, right
     * after isSupportMuscle.
     */
    public boolean isSupportMuscleMass() {
        return isSupportMuscleMass;
    }

    public void setSupportMuscleMass(boolean supportMuscleMass) {
        isSupportMuscleMass = supportMuscleMass;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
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

    public WSPScaleBodySupportResult() {
    }

    /**
     * Reads the eleven flags and two ints in the exact order writeToParcel wrote them, and a flag
     * is true for any nonzero byte. Reordering, adding or removing a field on one side only shifts
     * every later read and corrupts the rebuilt object.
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
        this.isSupportWeight = in.readByte() != 0;
        this.isSupportHeight = in.readByte() != 0;
        this.massRatio = in.readInt();
        this.heightRatio = in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes a single byte, 1 or 0, in declaration order, so muscle mass follows
        // muscle; the two ratios follow as ints.
        dest.writeByte(this.isSupportTime ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMultiUser ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportBasalMetabolism ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMuscleMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportFatFreeMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportSoftLeanMass ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWater ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportResistance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWeight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportHeight ? (byte) 1 : (byte) 0);
        dest.writeInt(this.massRatio);
        dest.writeInt(this.heightRatio);
    }
}
