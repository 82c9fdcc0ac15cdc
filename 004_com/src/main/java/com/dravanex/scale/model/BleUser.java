/*
 * Holds the profile of one body-fat scale user (height, birthday, gender, ids, fat, BMI, clothes
 * weight, athlete mode) and can be passed through a Parcel. Age is not stored: calcAge derives it
 * from the birthday against the current clock on each call and clamps it. getDataByAge goes the
 * other way, building a date a given number of years back that reuses the birthday's month and
 * day. ScaleMeasuredBean reads height, gender, clothes weight and calcAge when it generates a
 * measurement.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 蓝牙体脂称用户的基本数据模型
 */
public class BleUser implements Parcelable {

    /**
     * 用户的身高（cm）
     */
    private int height;

    /**
     * 用户的生日
     */
    private Date birthday;

    /**
     * 用户的性别
     */
    private int gender;

    /**
     * 用户身份的唯一标识
     */
    private String userId;

    /**
     * 用户在秤上的标识、主要用来区分用户使用
     */
    private String scaleUserId;

    /**
     * 脂肪量
     */
    private double fat;

    /**
     * BMI
     */
    private double bmi;

    /**
     * 衣物重量
     */
    private double clothesWeight;

    /**
     * 运动员模式
     */
    private int athleteType;

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getHeight() {
        return height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Returns 0 with no birthday; otherwise it returns the whole-year age clamped to 3..80, so an
     * age of 1 reports 3 and an age of 85 reports 80. The result depends on today's date, so the
     * same user can get a different age on a later day.
     */
    public int calcAge() {
        if (birthday == null) return 0;
        int age = getAgeToDay(birthday);
        if (age < 3) return 3;
        if (age > 80) return 80;
        return age;
    }

    private int getAgeToDay(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        int curYear = cal.get(Calendar.YEAR);
        int curMonth = cal.get(Calendar.MONTH) + 1;
        int curDay = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(birthday);

        int userYear = cal.get(Calendar.YEAR);
        int userMonth = cal.get(Calendar.MONTH) + 1;
        int userDay = cal.get(Calendar.DAY_OF_MONTH);

        // Starts one year short and adds it back once this year's birthday has been reached. With
        // a year difference of 24, a birthday on the 15th of the current month and today being the
        // 14th, age stays 23; on the 15th it becomes 24.
        int age = curYear - userYear - 1;
        if (curMonth > userMonth || curMonth == userMonth && curDay >= userDay) age++;
        QNLogUtils.log("BleUser", "计算的年龄为:" + age + ";当前时间为:" + System.currentTimeMillis() + ";生日为:" + birthday.getTime());

        return age;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BleUser() {
    }

    public String getScaleUserId() {
        return scaleUserId;
    }

    public void setScaleUserId(String scaleUserId) {
        this.scaleUserId = scaleUserId;
    }

    /**
     * Sets only year, month and day on a Calendar that starts at the current instant, so the time
     * of day is the current one; without a birthday the month and day are today's as well.
     * Date.getYear counts from 1900, which is why 1900 is added: age 30 gives the current year
     * minus 30.
     */
    public Date getDataByAge(int age) {
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1900 + now.getYear() - age);
        if (birthday != null) {
            calendar.set(Calendar.MONTH, birthday.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, birthday.getDate());
        }
        return calendar.getTime();
    }

    public double getFat() {
        return fat;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    @Override
    public String toString() {
        return "BleUser{" +
                "height=" + height +
                ", birthday=" + birthday +
                ", gender=" + gender +
                ", userId='" + userId + '\'' +
                ", scaleUserId='" + scaleUserId + '\'' +
                ", fat=" + fat +
                ", bmi=" + bmi +
                ", clothesWeight=" + clothesWeight +
                ", athleteType=" + athleteType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        // A null birthday is stored as -1 and read back as null, so no separate null flag is
        // needed; all nine fields must be read in the order they are written here.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeString(this.scaleUserId);
        dest.writeDouble(this.fat);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.clothesWeight);
        dest.writeInt(this.athleteType);
    }

    protected BleUser(Parcel in) {
        this.height = in.readInt();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.gender = in.readInt();
        this.userId = in.readString();
        this.scaleUserId = in.readString();
        this.fat = in.readDouble();
        this.bmi = in.readDouble();
        this.clothesWeight = in.readDouble();
        this.athleteType = in.readInt();
    }

    public static final Parcelable.Creator<BleUser> CREATOR = new Parcelable.Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
