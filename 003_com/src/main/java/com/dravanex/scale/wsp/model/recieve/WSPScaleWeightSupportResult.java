/*
 * Describes what a weight scale supports: time, multiple users and BMI as flags, plus weight and
 * height ratios as ints. It is passed between Android components as a Parcelable. writeToParcel
 * and the protected constructor used by CREATOR handle three flag bytes followed by two ints.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class WSPScaleWeightSupportResult implements Parcelable {
    private boolean isSupportTime;
    private boolean isSupportMultiUser;
    private boolean isSupportBMI;
    /**
     * Stored exactly as set; this class neither scales nor checks the ratios.
     */
    private int weightRatio;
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

    public boolean isSupportBMI() {
        return isSupportBMI;
    }

    public void setSupportBMI(boolean supportBMI) {
        isSupportBMI = supportBMI;
    }

    public int getWeightRatio() {
        return weightRatio;
    }

    public void setWeightRatio(int weightRatio) {
        this.weightRatio = weightRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }

    public void setHeightRatio(int heightRatio) {
        this.heightRatio = heightRatio;
    }

    public static final Creator<WSPScaleWeightSupportResult> CREATOR = new Creator<WSPScaleWeightSupportResult>() {
        @Override
        public WSPScaleWeightSupportResult createFromParcel(Parcel source) {
            return new WSPScaleWeightSupportResult(source);
        }

        @Override
        public WSPScaleWeightSupportResult[] newArray(int size) {
            return new WSPScaleWeightSupportResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags go first as bytes of 1 or 0, then the weight ratio and the height ratio as
        // ints; the reading constructor relies on this exact sequence.
        dest.writeByte(this.isSupportTime ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMultiUser ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportBMI ? (byte) 1 : (byte) 0);
        dest.writeInt(this.weightRatio);
        dest.writeInt(this.heightRatio);
    }

    public WSPScaleWeightSupportResult() {
    }

    /**
     * Mirrors writeToParcel field for field, and any nonzero byte reads as true; reading a field
     * out of order would hand the wrong bytes to every later field.
     */
    protected WSPScaleWeightSupportResult(Parcel in) {
        this.isSupportTime = in.readByte() != 0;
        this.isSupportMultiUser = in.readByte() != 0;
        this.isSupportBMI = in.readByte() != 0;
        this.weightRatio = in.readInt();
        this.heightRatio = in.readInt();
    }
}
