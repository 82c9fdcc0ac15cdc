/*
 * Carries one user's settings for the scale and can be passed between Android components as a
 * Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so adding or moving a field means changing both together. A null birth date is written as -1 and
 * read back as null. Booleans travel as single bytes, and any non-zero byte is read as true.
 * getCtrlValue derives the control byte from the body-fat and indicator flags instead of returning
 * whatever was stored.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class UserInfo implements Parcelable {

    private int userIndex;//用户索引
    private int key;//用户密钥
    private int gender;//性别
    private int height; //身高
    private Date date;   //用户生日
    private int age;   //年龄
    private int algorithm;//算法
    private int sportLevel;//运动水平
    private int ctrlWr;
    /**
     * This field is overwritten by each getCtrlValue call, so a value read from a Parcel lasts
     * only until that getter runs.
     */
    private int ctrlValue;//控制byte, bit0 表示测量体脂, bit1 表示显示指标
    private boolean isMeasureBodyFat; //是否测量体脂
    private boolean isShowIndicator; // 是否显示指标
    private boolean isHideWeight; // 是否隐藏体重
    private boolean isCloseHeartRate; // 是否关闭心率测量
    private boolean isBleTransfer; // 是否蓝牙透传

    protected UserInfo(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
        gender = in.readInt();
        height = in.readInt();
        long tmpDate = in.readLong();
        date = tmpDate == -1 ? null : new Date(tmpDate);
        age = in.readInt();
        algorithm = in.readInt();
        sportLevel = in.readInt();
        ctrlWr = in.readInt();
        ctrlValue = in.readInt();
        isMeasureBodyFat = in.readByte() != 0;
        isShowIndicator = in.readByte() != 0;
        isHideWeight = in.readByte() != 0;
        isCloseHeartRate = in.readByte() != 0;
        isBleTransfer = in.readByte() != 0;
    }

    public UserInfo() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(key);
        dest.writeInt(gender);
        dest.writeInt(height);
        dest.writeLong(date != null ? date.getTime() : -1L);
        dest.writeInt(age);
        dest.writeInt(algorithm);
        dest.writeInt(sportLevel);
        dest.writeInt(ctrlWr);
        dest.writeInt(ctrlValue);
        dest.writeByte((byte) (isMeasureBodyFat ? 1 : 0));
        dest.writeByte((byte) (isShowIndicator ? 1 : 0));
        dest.writeByte((byte) (isHideWeight ? 1 : 0));
        dest.writeByte((byte) (isCloseHeartRate ? 1 : 0));
        dest.writeByte((byte) (isBleTransfer ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor and to allocate typed arrays.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public int getCtrlWr() {
        return ctrlWr;
    }

    public void setCtrlWr(int ctrlWr) {
        this.ctrlWr = ctrlWr;
    }

    /**
     * 秤控制标志位
     */
    public int getCtrlValue() {
        // Starts from zero, then sets bit 0 for body-fat measurement and bit 1 for showing
        // indicators. Both on gives 3, and body fat alone gives 1. The hide-weight, heart-rate and
        // transfer flags are not included.
        ctrlValue = 0;
        if (isMeasureBodyFat) {
            ctrlValue |= (1 << 0); // 测量体脂
        }
        if (isShowIndicator) {
            ctrlValue |= (1 << 1); // 显示指数
        }
        return ctrlValue;
    }

    /**
     * 是否测量体脂
     */
    public boolean isMeasureBodyFat() {
        return isMeasureBodyFat;
    }

    public void setMeasureBodyFat(boolean measureBodyFat) {
        isMeasureBodyFat = measureBodyFat;
    }

    /**
     * 是否显示指数
     */
    public boolean isShowIndicator() {
        return isShowIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        isShowIndicator = showIndicator;
    }

    /**
     * 关闭测量体脂，即不测量体脂
     */
    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        // This inverse setter shares its field with setMeasureBodyFat: passing true turns body-fat
        // measurement off, and whichever setter runs last decides the value.
        isMeasureBodyFat = !closeMeasureBodyFat;
    }

    /**
     * 隐藏指标，即不显示指标
     */
    public void setHideIndicator(boolean hideIndicator) {
        // This inverse setter shares its field with setShowIndicator: passing true clears it, and
        // so clears bit 1 of getCtrlValue.
        isShowIndicator = !hideIndicator;
    }

    public boolean isHideWeight() {
        return isHideWeight;
    }

    public void setHideWeight(boolean hideWeight) {
        isHideWeight = hideWeight;
    }

    public boolean isCloseHeartRate() {
        return isCloseHeartRate;
    }

    public void setCloseHeartRate(boolean closeHeartRate) {
        isCloseHeartRate = closeHeartRate;
    }

    public boolean isBleTransfer() {
        return isBleTransfer;
    }

    public void setBleTransfer(boolean bleTransfer) {
        isBleTransfer = bleTransfer;
    }
}
