/*
 * Parcelable set of capability flags for a scale that reports weight only: whether it supports
 * time, multi-user and BMI, plus int weight and height ratios. It parcels as three flag bytes
 * (time, multi-user, BMI) followed by the weight ratio and then the height ratio, and the Parcel
 * constructor reads them back in that same order.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

public class WSPScaleWeightSupportResult implements Parcelable {
    //是否支持时间
    private boolean isSupportTime;
    //是否支持多用户
    private boolean isSupportMultiUser;
    //是否支持BMI
    private boolean isSupportBMI;

    /**
     * The ratios are kept and parcelled as plain ints with no conversion in this class, and both
     * are 0 until set.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes byte 1 or 0; for example, a scale that supports time and BMI but not
        // multi-user writes 1, 0, 1 before the two ints.
        dest.writeByte(this.isSupportTime ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportMultiUser ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportBMI ? (byte) 1 : (byte) 0);
        dest.writeInt(this.weightRatio);
        dest.writeInt(this.heightRatio);
    }

    public WSPScaleWeightSupportResult() {
    }

    protected WSPScaleWeightSupportResult(Parcel in) {
        // Any nonzero byte reads back as true, so the 1, 0, 1 example restores time and BMI as
        // supported and multi-user as not.
        this.isSupportTime = in.readByte() != 0;
        this.isSupportMultiUser = in.readByte() != 0;
        this.isSupportBMI = in.readByte() != 0;
        this.weightRatio = in.readInt();
        this.heightRatio = in.readInt();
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
}
