/*
 * Parcelable set of three capability flags, each of which starts false. Hold-baby and goal support
 * have setters, while pregnant mode can be set only by reading it from a Parcel. The Parcel layout
 * is three bytes in field order, which the Parcel constructor reads back the same way.
 */
package com.dravanex.scale.wsp.model.fuction;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 新WSP秤支持的功能列表（0xAF 应答）
 */
public class NewWspSupportFunction implements Parcelable {

    /**
     * 是否支持抱婴模式
     */
    private boolean isSupportHoldBabyMode;

    /**
     * 是否支持体重或者体脂目标设置
     */
    private boolean isSupportSetGoal;

    /**
     * 是否支持孕妇模式
     */
    private boolean isSupportPregnantMode;

    /**
     * Leaves all three flags false.
     */
    public NewWspSupportFunction() {
    }

    public boolean isSupportHoldBabyMode() {
        return isSupportHoldBabyMode;
    }

    public void setSupportHoldBabyMode(boolean supportHoldBabyMode) {
        isSupportHoldBabyMode = supportHoldBabyMode;
    }

    public boolean isSupportSetGoal() {
        return isSupportSetGoal;
    }

    public void setSupportSetGoal(boolean supportSetGoal) {
        isSupportSetGoal = supportSetGoal;
    }

    public boolean isSupportPregnantMode() {
        return isSupportPregnantMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One byte per flag, 1 or 0, in the order hold-baby, goal, pregnant. The Parcel
        // constructor reads them in the same order.
        dest.writeByte(this.isSupportHoldBabyMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportSetGoal ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportPregnantMode ? (byte) 1 : (byte) 0);
    }

    protected NewWspSupportFunction(Parcel in) {
        // Any nonzero byte counts as true.
        this.isSupportHoldBabyMode = in.readByte() != 0;
        this.isSupportSetGoal = in.readByte() != 0;
        this.isSupportPregnantMode = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<NewWspSupportFunction> CREATOR = new Parcelable.Creator<NewWspSupportFunction>() {
        @Override
        public NewWspSupportFunction createFromParcel(Parcel source) {
            return new NewWspSupportFunction(source);
        }

        @Override
        public NewWspSupportFunction[] newArray(int size) {
            return new NewWspSupportFunction[size];
        }
    };
}
