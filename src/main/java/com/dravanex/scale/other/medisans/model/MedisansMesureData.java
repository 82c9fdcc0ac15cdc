/*
 * Parcelable record of one measurement: user index, record type, weight, two readings at 50 Hz and
 * 500 Hz, time and derived body values. It offers setters for every field but a getter only for
 * dataType. The Parcel layout is a fixed sequence that the Parcel constructor reads back field by
 * field, so both sides must change together.
 */
package com.dravanex.scale.other.medisans.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.other.medisans.constant.MedisansDataType;

/**
 * 秤端上报的一条测量数据：重量、阻抗及秤端算出的体脂指标
 */
public class MedisansMesureData implements Parcelable {

    /**
     * Defaults to 0 until setUserIndex is called.
     */
    private int userIndex;
    private MedisansDataType dataType;
    private double weight;
    /**
     * Named for the 50 Hz reading and stored as a whole number.
     */
    private int res50Hz;
    /**
     * Named for the 500 Hz reading and stored as a whole number.
     */
    private int res500Hz;
    /**
     * 测量时间，Unix 时间戳(秒)
     */
    private long measureTime;
    private double fatRate;
    private double bone;
    private double waterRate;
    private double muscleRate;
    private double bmi;
    private int bmr;

    public MedisansMesureData() {
    }

    protected MedisansMesureData(Parcel in) {
        userIndex = in.readInt();
        String type = in.readString();
        // A null name stands for a missing type. Enum.valueOf throws IllegalArgumentException for
        // any string that is not exactly END or STORAGE.
        dataType = type == null ? null : MedisansDataType.valueOf(type);
        weight = in.readDouble();
        res50Hz = in.readInt();
        res500Hz = in.readInt();
        // Read with readLong, which matches the single writeLong for the seconds value.
        measureTime = in.readLong();
        fatRate = in.readDouble();
        bone = in.readDouble();
        waterRate = in.readDouble();
        muscleRate = in.readDouble();
        bmi = in.readDouble();
        bmr = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the object from a Parcel.
     */
    public static final Creator<MedisansMesureData> CREATOR = new Creator<MedisansMesureData>() {
        @Override
        public MedisansMesureData createFromParcel(Parcel in) {
            return new MedisansMesureData(in);
        }

        @Override
        public MedisansMesureData[] newArray(int size) {
            return new MedisansMesureData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly, field for field. Adding a field means
        // adding it at the same position on both sides.
        dest.writeInt(userIndex);
        // Stores the enum's name instead of its ordinal, so reordering the enum constants does not
        // corrupt data that was already parcelled.
        dest.writeString(dataType == null ? null : dataType.name());
        dest.writeDouble(weight);
        dest.writeInt(res50Hz);
        dest.writeInt(res500Hz);
        dest.writeLong(measureTime);
        dest.writeDouble(fatRate);
        dest.writeDouble(bone);
        dest.writeDouble(waterRate);
        dest.writeDouble(muscleRate);
        dest.writeDouble(bmi);
        // Written last as an int, matching the final readInt in the constructor.
        dest.writeInt(bmr);
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public MedisansDataType getDataType() {
        return dataType;
    }

    public void setDataType(MedisansDataType dataType) {
        this.dataType = dataType;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setRes50Hz(int res50Hz) {
        this.res50Hz = res50Hz;
    }

    public void setRes500Hz(int res500Hz) {
        this.res500Hz = res500Hz;
    }

    public void setMeasureTime(long measureTime) {
        this.measureTime = measureTime;
    }

    public void setFatRate(double fatRate) {
        this.fatRate = fatRate;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public void setWaterRate(double waterRate) {
        this.waterRate = waterRate;
    }

    public void setMuscleRate(double muscleRate) {
        this.muscleRate = muscleRate;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }
}
