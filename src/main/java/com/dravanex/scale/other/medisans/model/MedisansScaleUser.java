/*
 * Parcelable record of one user as the scale reports it: index, two values named setValue1 and
 * setValue2, sex, age, height and algorithm, all ints. Only setters are provided. The Parcel holds
 * the seven ints in declaration order, and the Parcel constructor reads them back in that same
 * order.
 */
package com.dravanex.scale.other.medisans.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤端上报的本次测量用户
 */
public class MedisansScaleUser implements Parcelable {

    private int userIndex;
    /**
     * Used as the name stands; the class itself gives it no meaning beyond being an int.
     */
    private int setValue1;
    private int setValue2;
    private int sex;
    private int age;
    private int height;
    private int algorithm;

    public MedisansScaleUser() {
    }

    protected MedisansScaleUser(Parcel in) {
        // Must follow exactly the order in writeToParcel, since a Parcel carries no field names.
        userIndex = in.readInt();
        setValue1 = in.readInt();
        setValue2 = in.readInt();
        sex = in.readInt();
        age = in.readInt();
        height = in.readInt();
        algorithm = in.readInt();
    }

    public static final Creator<MedisansScaleUser> CREATOR = new Creator<MedisansScaleUser>() {
        @Override
        public MedisansScaleUser createFromParcel(Parcel in) {
            return new MedisansScaleUser(in);
        }

        @Override
        public MedisansScaleUser[] newArray(int size) {
            return new MedisansScaleUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven writeInt calls in declaration order. Inserting a field means changing both sides
        // at the same position.
        dest.writeInt(userIndex);
        dest.writeInt(setValue1);
        dest.writeInt(setValue2);
        dest.writeInt(sex);
        dest.writeInt(age);
        dest.writeInt(height);
        dest.writeInt(algorithm);
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setSetValue1(int setValue1) {
        this.setValue1 = setValue1;
    }

    public void setSetValue2(int setValue2) {
        this.setValue2 = setValue2;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }
}
