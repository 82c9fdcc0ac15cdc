/*
 * Mutable Parcelable result of one measurement, filled through setters and sent in a broadcast.
 * The parcel carries ten values in a fixed order. The reading constructor must consume them in
 * exactly the order writeToParcel emits them, or every later field is shifted.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * CP30A 身高一体机的一次测量结果，以广播发送给上层
 */
public class ScaleHeightBean implements Parcelable {

    private String mac;
    private String userId;
    private Date measureDate;
    private int gender;
    private int age;
    /**
     * The doubles pass through the parcel with full precision; no rounding is applied here.
     */
    private double height;
    private double weight;
    private double bodyfat;
    private int mode;
    private int method;

    /**
     * Fields start at zero or null; callers set only the ones they have.
     */
    public ScaleHeightBean() {
    }

    protected ScaleHeightBean(Parcel in) {
        mac = in.readString();
        userId = in.readString();
        // A missing date is written as -1 and read back as null, so a Date whose getTime() is
        // exactly -1 also comes back as null.
        long time = in.readLong();
        measureDate = time == -1 ? null : new Date(time);
        gender = in.readInt();
        age = in.readInt();
        height = in.readDouble();
        weight = in.readDouble();
        bodyfat = in.readDouble();
        mode = in.readInt();
        method = in.readInt();
    }

    public static final Creator<ScaleHeightBean> CREATOR = new Creator<ScaleHeightBean>() {
        @Override
        public ScaleHeightBean createFromParcel(Parcel in) {
            return new ScaleHeightBean(in);
        }

        @Override
        public ScaleHeightBean[] newArray(int size) {
            return new ScaleHeightBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(userId);
        dest.writeLong(measureDate == null ? -1 : measureDate.getTime());
        dest.writeInt(gender);
        dest.writeInt(age);
        dest.writeDouble(height);
        dest.writeDouble(weight);
        dest.writeDouble(bodyfat);
        dest.writeInt(mode);
        dest.writeInt(method);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMethod(int method) {
        this.method = method;
    }
}
