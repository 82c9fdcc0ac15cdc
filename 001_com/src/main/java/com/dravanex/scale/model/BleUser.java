/*
 * Holds one person's profile for scale measurements: height, birthday, gender, identifiers,
 * previous fat and BMI, clothes weight, sync and visitor flags, slot index and key, algorithm,
 * sport and display options. It can be written to and rebuilt from an Android Parcel. calcAge
 * turns the birthday into a whole-year age through getAgeToDay and clamps it to 3–80. getDataByAge
 * goes the other way and builds a date that many years back. writeToParcel and the Parcel
 * constructor must keep the same field order, and clone gives a shallow copy.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Calendar;
import java.util.Date;

public class BleUser implements Parcelable, Cloneable {
    private int height;
    private Date birthday;
    private int gender;
    private String userId;
    private String scaleUserId;
    private double fat;
    private double bmi;
    private double clothesWeight;
    /**
     * Starts true, so a freshly constructed user is marked for syncing until a caller clears it.
     */
    private boolean needSyncUserInfo = true;
    private boolean visitorMode = false;
    /**
     * userIndex and userKey both start at -1 and keep that value through parceling until a setter
     * replaces them.
     */
    private int userIndex = -1;
    private int userKey = -1;
    private int algorithm;
    private int sportLevel;
    private int athleteType;
    private IndicateConfig indicateConfig;
    private int fatGrade;
    private boolean isMeasureBodyFat;
    private boolean isShowIndicator;

    /**
     * 根据生日与当前时间计算年龄
     *
     * @param birthday 生日
     * @return int 年龄
     */
    private int getAgeToDay(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        int yearNow;
        int monthNow;
        int dayOfMonthNow;

        cal.setTime(new Date());
        yearNow = cal.get(Calendar.YEAR);  // 当前年
        // Calendar.MONTH is 0-based, so +1 gives 1–12; the birthday month gets the same shift
        // below, which keeps the comparison consistent.
        monthNow = cal.get(Calendar.MONTH) + 1;  // 当前月
        dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); // 当前日期

        int yearBirth;
        int monthBirth;
        int dayOfMonthBirth;

        cal.setTime(birthday);
        yearBirth = cal.get(Calendar.YEAR);
        monthBirth = cal.get(Calendar.MONTH) + 1;
        dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        //计算整岁数
        int age = yearNow - yearBirth - 1;
        // Age starts one year short and the year is added back only once this year's birthday
        // month and day are reached. Example: born month 5 day 20, now 30 calendar years later on
        // month 5 day 19 gives 29, because the months are equal and 19 < 20; from day 20 it gives
        // 30.
        if (monthNow > monthBirth) {
            age++;
        } else if (monthNow == monthBirth) {
            if (dayOfMonthNow >= dayOfMonthBirth) {
                age++;
            }
        }
        // Every call writes a log line with the result, the current millis and the birthday
        // millis, so each calcAge call logs once.
        QNLogUtils.log("BleUser", "计算的年龄为:" + age + ";当前时间为:" + System.currentTimeMillis() + ";生日为:" + birthday.getTime());
        return age;
    }

    public BleUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
     * needs the same change on both sides, or every later field is read from the wrong bytes.
     */
    protected BleUser(Parcel in) {
        height = in.readInt();
        long tmpBirthday = in.readLong();
        // -1 is the marker writeToParcel uses for a null birthday, so it comes back as null.
        birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        gender = in.readInt();
        userId = in.readString();
        scaleUserId = in.readString();
        fat = in.readDouble();
        bmi = in.readDouble();
        clothesWeight = in.readDouble();
        needSyncUserInfo = in.readByte() != 0;
        visitorMode = in.readByte() != 0;
        userIndex = in.readInt();
        userKey = in.readInt();
        algorithm = in.readInt();
        sportLevel = in.readInt();
        athleteType = in.readInt();
        fatGrade = in.readInt();
        // IndicateConfig's class loader is passed so the nested Parcelable can be rebuilt.
        // fatGrade is read just before it to mirror the write side.
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        isMeasureBodyFat = in.readByte() != 0;
        isShowIndicator = in.readByte() != 0;
    }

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
        return this.needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig config) {
        this.indicateConfig = config;
    }

    @Override
    public BleUser clone() {
        try {
            // Object.clone copies each field, so the birthday Date and indicateConfig are shared
            // objects. Changing a Date in place affects both copies, while calling a setter
            // affects only one. The null return is reached only if Object.clone throws, which
            // implementing Cloneable prevents.
            return (BleUser) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null birthday returns 0 here, before the clamp, so the result is 0 rather than 3.
     * Otherwise the age is clamped to 3..80: a computed 1 becomes 3, 85 becomes 80, and 40 stays
     * 40.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        int age = getAgeToDay(birthday);
        if (age < 3) {
            return 3;
        } else if (age > 80) {
            return 80;
        } else {
            return age;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
     * Builds a date age years before the current year. With a birthday set, the month and day come
     * from it; otherwise the current month and day stay. The time of day is always the current
     * time. Example: age 30 gives the current year minus 30.
     */
    public Date getDataByAge(int age) {

        Date today = new Date();
        Calendar cal = Calendar.getInstance();

        // Date.getYear counts from 1900, hence the +1900 before subtracting the age.
        cal.set(Calendar.YEAR, today.getYear() + 1900 - age);
        if (birthday != null) {
            // Date.getMonth is 0-based like Calendar.MONTH, so no shift is needed; getDate is the
            // day of the month.
            cal.set(Calendar.MONTH, birthday.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, birthday.getDate());
        }

        return cal.getTime();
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
                ", needSyncUserInfo=" + needSyncUserInfo +
                ", visitorMode=" + visitorMode +
                ", userIndex=" + userIndex +
                ", userKey=" + userKey +
                ", algorithm=" + algorithm +
                ", sportLevel=" + sportLevel +
                ", athleteType=" + athleteType +
                ", indicateConfig=" + indicateConfig +
                ", fatGrade=" + fatGrade +
                ", isMeasureBodyFat=" + isMeasureBodyFat +
                ", isShowIndicator=" + isShowIndicator +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        // A null birthday is written as -1 and the Parcel constructor turns it back into null.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeString(this.scaleUserId);
        dest.writeDouble(this.fat);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.clothesWeight);
        // Each boolean takes one byte, 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte(this.needSyncUserInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visitorMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        dest.writeInt(this.algorithm);
        dest.writeInt(this.sportLevel);
        dest.writeInt(this.athleteType);
        dest.writeInt(this.fatGrade);
        dest.writeParcelable(this.indicateConfig, flags);
        dest.writeByte(this.isMeasureBodyFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShowIndicator ? (byte) 1 : (byte) 0);
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the protected Parcel
     * constructor.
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

    public int getFatGrade() {
        return this.fatGrade;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public boolean isMeasureBodyFat() {
        return isMeasureBodyFat;
    }

    public void setMeasureBodyFat(boolean measureBodyFat) {
        isMeasureBodyFat = measureBodyFat;
    }

    public boolean isShowIndicator() {
        return isShowIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        isShowIndicator = showIndicator;
    }
}
