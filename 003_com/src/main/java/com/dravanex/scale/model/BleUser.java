/*
 * Holds one user's profile for a body scale measurement: height, birthday, gender, ids, stored
 * body values, clothes weight, slot numbers and algorithm settings. It carries that profile
 * between Android components as a Parcelable. Most members are plain accessors. The logic lies in
 * a few places: calcAge derives whole years from birthday through getAgeToDay and clamps them, and
 * getDataByAge builds a birth date back from an age. writeToParcel and the Parcel constructor must
 * write and read the fields in the same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Calendar;
import java.util.Date;

public class BleUser implements Parcelable {
    private int height;
    private Date birthday;
    private int gender;
    /**
     * Starts true, so a new user is marked for syncing until setNeedSyncUserInfo(false) is called;
     * the flag survives parcelling but is left out of toString.
     */
    private boolean needSyncUserInfo = true;
    private String userId;
    private String scaleUserId;
    private boolean visitorMode = false;
    private double fat;
    private double bmi;
    private double clothesWeight;

    /**
     * -1 means no index has been assigned; userKey uses the same -1 default, and both keep -1
     * through a parcel round trip.
     */
    private int userIndex = -1;

    private int userKey = -1;

    private int algorithm;
    private int sportLevel;
    private int athleteType;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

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

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    /**
     * Returns whole years clamped to 3..80, so a computed age of 1 becomes 3 and 95 becomes 80. A
     * null birthday short-circuits to 0, which lies outside that range, so callers see 0 as the
     * no-birthday value.
     */
    public int calcAge() {
        if (birthday == null) return 0;
        int ageToDay = getAgeToDay(birthday);
        if (ageToDay < 3) return 3;
        else if (ageToDay > 80) return 80;
        else return ageToDay;
    }

    /**
     * Counts completed years from calendar fields in the device's default time zone. It starts one
     * below the year difference and adds one once this year's birthday month and day are reached.
     * Example: with a year difference of 30 and a birthday on month 5 day 20, today being month 5
     * day 19 gives 29, while day 20 gives 30.
     */
    private int getAgeToDay(Date birthday) {
        if (birthday == null) return 0;

        // One Calendar is reused: the fields for now are read first, then setTime(birthday)
        // overwrites it, so these reads must stay in this order.
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(new Date());
        int yearNow = rightNow.get(Calendar.YEAR);

        // Calendar.MONTH is zero-based; adding 1 on both sides keeps the month comparison
        // consistent.
        int monthNow = rightNow.get(Calendar.MONTH) + 1;

        int dayOfMonthNow = rightNow.get(Calendar.DAY_OF_MONTH);

        rightNow.setTime(birthday);
        int yearBirth = rightNow.get(Calendar.YEAR);
        int monthBirth = rightNow.get(Calendar.MONTH) + 1;
        int dayOfMonthBirth = rightNow.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth - 1;
        if (monthNow > monthBirth || monthNow == monthBirth
                && dayOfMonthNow >= dayOfMonthBirth)
            age++;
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

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    /**
     * Builds a date whose year is the current year minus age. It takes month and day from birthday
     * when one is set, and otherwise keeps today's month, day and time of day. Date.getYear counts
     * from 1900, hence the added 1900, and Date.getMonth is zero-based like Calendar.MONTH.
     * Example: age 30 with a birthday on month 5 day 20 yields month 5 day 20, thirty years before
     * the current year.
     */
    public Date getDataByAge(int age) {
        Date date = new Date();
        Calendar rightNow = Calendar.getInstance();
        rightNow.set(Calendar.YEAR, 1900 + date.getYear() - age);
        if (birthday != null) {
            rightNow.set(Calendar.MONTH, birthday.getMonth());
            rightNow.set(Calendar.DAY_OF_MONTH, birthday.getDate());
        }
        return rightNow.getTime();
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

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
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
                ", userIndex=" + userIndex +
                ", userKey=" + userKey +
                ", algorithm=" + algorithm +
                ", sportLevel=" + sportLevel +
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
        // A null birthday is written as -1, and the Parcel constructor maps -1 back to null; the
        // two booleans below travel as bytes 1 or 0.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeString(this.scaleUserId);
        dest.writeDouble(this.fat);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.clothesWeight);
        dest.writeByte(this.needSyncUserInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visitorMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        dest.writeInt(this.algorithm);
        dest.writeInt(this.sportLevel);
        dest.writeInt(this.athleteType);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; adding, removing or reordering a
     * field on one side only misaligns every later read.
     */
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
        this.needSyncUserInfo = in.readByte() != 0;
        this.visitorMode = in.readByte() != 0;
        this.userIndex = in.readInt();
        this.userKey = in.readInt();
        this.algorithm = in.readInt();
        this.sportLevel = in.readInt();
        this.athleteType = in.readInt();
    }

    /**
     * Lets Parcel readers rebuild BleUser objects through the protected Parcel constructor;
     * newArray only allocates an array of nulls.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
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
