/*
 * Holds one user's profile: height, birthday, gender, two string ids, numeric fat, BMI and
 * clothes-weight values, and many flags and nested config objects. It is passed between Android
 * components as a Parcelable, and the Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must always change together. calcAge turns the stored
 * birthday into an age with a floor of 3, and getDataByAge goes the other way, from an age back to
 * a date. getAlgorithmlibraryMethod maps the stored algorithm code onto a second numbering, and
 * clone produces a shallow copy.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.vaconfig.VaScaleConfig;

import java.util.Calendar;
import java.util.Date;

/**
 * Implementing Cloneable is what lets the super.clone call in clone succeed instead of throwing
 * CloneNotSupportedException.
 */
public class BleUser implements Parcelable, Cloneable {
    private int height;
    /**
     * May be null. calcAge then returns 0, and the parcel form stores it as -1.
     */
    private Date birthday;
    private int gender;
    //当前用户ID
    private String userId;
    //秤内对应用户ID
    private String scaleUserId;
    private double fat;
    private double bmi;
    private double clothesWeight;

    /**
     * 是否需要同步用户信息
     */
    private boolean needSyncUserInfo = true;
    //游客模式
    private boolean visitorMode = false;
    //同步用户信息时，用户编号userIndex
    private int userIndex = -1;
    //userKey用来标识用户在健康秤中的身份
    private int userKey = -1;
    /**
     * Raw algorithm code. getAlgorithmlibraryMethod treats only 1 to 4 and 11 to 14 specially, and
     * every other value maps the same way as 2.
     */
    private int algorithm;
    private int sportLevel;
    /**
     * 运动员类型
     */
    private int athleteType;
    /**
     * 指示配置
     */
    private IndicateConfig indicateConfig;
    /**
     * 肥胖等级
     */
    private int fatGrade;
    private boolean isCloseMeasureBodyFat;
    private boolean isHideIndicator;
    private boolean isHideWeight;
    private boolean isCloseHeartRate;
    private boolean isBleTransfer;
    private VaCustomConfig vaCustomConfig;
    private VaScaleConfig vaScaleConfig;
    /**
     * 是否怀孕
     */
    private boolean isPregnant;


    /**
     * Only stored, copied and parceled in this class, and read through its getter and setter.
     */
    private boolean changeScaleBodyAge;

    public BleUser() {
    }

    /**
     * Rebuilds an instance from a Parcel in the same field order writeToParcel used. Booleans come
     * back as bytes where any nonzero value is true. Nested configs are read with their own
     * class's loader and may come back null if null was written.
     */
    protected BleUser(Parcel in) {
        height = in.readInt();
        long tmpBirthday = in.readLong();
        // A stored -1 is the marker writeToParcel uses for a missing birthday. Any other value is
        // epoch milliseconds.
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
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
        isCloseMeasureBodyFat = in.readByte() != 0;
        isHideIndicator = in.readByte() != 0;
        isHideWeight = in.readByte() != 0;
        isCloseHeartRate = in.readByte() != 0;
        isBleTransfer = in.readByte() != 0;
        vaCustomConfig = in.readParcelable(VaCustomConfig.class.getClassLoader());
        vaScaleConfig = in.readParcelable(VaScaleConfig.class.getClassLoader());
        isPregnant = in.readByte() != 0;
        changeScaleBodyAge = in.readByte() != 0;
        // These two fields are declared near the bottom of the class but are still written last,
        // so they must also be read last here.
        wspCustomConfig = in.readParcelable(WspCustomConfig.class.getClassLoader());
        eightScaleUseQuadMethod = in.readByte() != 0;
    }

    /**
     * Android's Parcelable contract looks up this public static CREATOR field to recreate single
     * objects and arrays from a Parcel.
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

    /**
     * Maps each pair of codes to one result. For example, 3 or 13 give 2, 1 or 11 give 3, 2 or 12
     * give 4, and 4 or 14 give 5. Any other code, such as 0 or 7, falls through to 4. Every call
     * logs both the input code and the result.
     */
    int getAlgorithmlibraryMethod() {
        int algorithmBleModelMinor;
        if (algorithm == 3 || algorithm == 13) {
            algorithmBleModelMinor = 2;
        } else if (algorithm == 1 || algorithm == 11) {
            algorithmBleModelMinor = 3;
        } else if (algorithm == 2 || algorithm == 12) {
            algorithmBleModelMinor = 4;
        } else if (algorithm == 4 || algorithm == 14) {
            algorithmBleModelMinor = 5;
        } else {
            algorithmBleModelMinor = 4;
        }
        QNLogUtils.logAndWrite("秤端用户算法转算法库算法，秤端用户算法: " + algorithm + " 算法库算法 " + algorithmBleModelMinor);
        return algorithmBleModelMinor;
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
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    /**
     * Object.clone copies field values only, so the birthday Date and every config object are
     * shared with the original. Mutating one of them through either copy affects both. Returns
     * null only if super.clone throws.
     */
    @Override
    public BleUser clone() {
        try {
            BleUser mBleUser = (BleUser) super.clone();
            return mBleUser;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Date.getYear subtracts 1900 from both years, so the offset cancels. Month and day are
     * ignored, so someone whose birthday falls later this year counts as one year older than
     * getAgeToDay would say. There is no null check here, so callers must pass a non-null date, as
     * calcAge does.
     */
    private int calcAgeByYear(Date date) {
        Date now = new Date();
        QNLogUtils.logAndWrite("now.getYear() " + now.getYear());
        QNLogUtils.logAndWrite("birthday.getYear() " + date.getYear());
        return now.getYear() - date.getYear();
    }

    /**
     * Returns 0 for null. Otherwise it starts from the year difference minus one and adds one once
     * this year's birthday has been reached. For example, with years 30 apart, current month 6 day
     * 10, and birth month 6 day 11, the months are equal and 10 is less than 11, so the result
     * stays 29.
     */
    private int getAgeToDay(Date date) {
        if (date == null) return 0;
        Calendar currentCalendar = Calendar.getInstance();
        // Both variables hold the same Calendar instance. All of the current year, month and day
        // must therefore be read before the calendar is reset to the birthday, or they would
        // report the birth values instead.
        Calendar birthdayCalendar = currentCalendar;
        currentCalendar.setTime(new Date());
        int currentYear = currentCalendar.get(Calendar.YEAR);
        // Calendar months are 0-based, so both months get 1 added. Only the comparison between
        // them matters, so the shift does not change the result.
        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
        int currentDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
        birthdayCalendar.setTime(date);
        int birthYear = birthdayCalendar.get(Calendar.YEAR);
        int birthMoth = birthdayCalendar.get(Calendar.MONTH) + 1;
        int birthDay = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
        int age = currentYear - birthYear - 1;
        if (currentMonth > birthMoth ||
                (currentMonth == birthMoth && currentDay >= birthDay)) {
            age++;
        }
        QNLogUtils.log("BleUser", "计算的年龄为:" + age + ";当前时间为:" + System.currentTimeMillis() + ";生日为:" + date.getTime());
        return age;
    }

    /**
     * A null birthday returns 0 straight away, before the floor of 3 is applied. Otherwise the
     * day-accurate age is computed first and may then be replaced by the year-only one.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        int age = getAgeToDay(birthday);
        // Only when the global app id equals this one fixed string does the result switch to the
        // year-only calculation, which discards the day-accurate value.
        if ("Qardio202107".equals(BleScaleData.NOW_APP_ID)) {
            QNLogUtils.logAndWrite("精确到年计算");
            age = calcAgeByYear(birthday);
        }
        QNLogUtils.logAndWrite("计算得到年龄 " + age);
        //最小为3岁
        if (age < 3) {
            return 3;
        }
        return age;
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
     * Builds a date 'age' years before the current calendar year. getYear plus 1900 gives that
     * year, and for age 30 the result's year is the current year minus 30. When a birthday is set,
     * its month and day replace today's. Date.getMonth and Calendar.MONTH are both 0-based, so the
     * month carries over directly. The time of day always comes from now.
     */
    public Date getDataByAge(int age) {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        int cur_year = now.getYear() + 1900;
        cal.set(Calendar.YEAR, cur_year - age);
        if (birthday != null) {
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

    /**
     * Includes every field, including both ids and the birthday, so the output carries user data
     * wherever it is logged.
     */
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
                ", isCloseMeasureBodyFat=" + isCloseMeasureBodyFat +
                ", isHideIndicator=" + isHideIndicator +
                ", isHideWeight=" + isHideWeight +
                ", isCloseHeartRate=" + isCloseHeartRate +
                ", isBleTransfer=" + isBleTransfer +
                ", vaCustomConfig=" + vaCustomConfig +
                ", vaScaleConfig=" + vaScaleConfig +
                ", isPregnant=" + isPregnant +
                ", changeScaleBodyAge=" + changeScaleBodyAge +
                ", wspCustomConfig=" + wspCustomConfig +
                ", eightScaleUseQuadMethod=" + eightScaleUseQuadMethod +
                '}';
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the parcel layout that the Parcel constructor reads back. The
     * birthday goes as epoch milliseconds, or -1 when null. Booleans go as 1 or 0 bytes. Nested
     * configs go through writeParcelable, which also encodes null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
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
        dest.writeInt(this.fatGrade);
        dest.writeParcelable(this.indicateConfig, flags);
        dest.writeByte(this.isCloseMeasureBodyFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHideIndicator ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHideWeight ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCloseHeartRate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isBleTransfer ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.vaCustomConfig, flags);
        dest.writeParcelable(this.vaScaleConfig, flags);
        dest.writeByte(this.isPregnant ? (byte) 1 : (byte) 0);
        dest.writeByte(this.changeScaleBodyAge ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.wspCustomConfig, flags);
        dest.writeByte(this.eightScaleUseQuadMethod ? (byte) 1 : (byte) 0);
    }

    public int getFatGrade() {
        return fatGrade;
    }

    public void setFatGrade(int fatGrade) {
        this.fatGrade = fatGrade;
    }

    public boolean isCloseMeasureBodyFat() {
        return isCloseMeasureBodyFat;
    }

    public void setCloseMeasureBodyFat(boolean closeMeasureBodyFat) {
        isCloseMeasureBodyFat = closeMeasureBodyFat;
    }

    public boolean isHideIndicator() {
        return isHideIndicator;
    }

    public void setHideIndicator(boolean hideIndicator) {
        isHideIndicator = hideIndicator;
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

    public VaCustomConfig getVaCustomConfig() {
        return vaCustomConfig;
    }

    public void setVaCustomConfig(VaCustomConfig vaCustomConfig) {
        this.vaCustomConfig = vaCustomConfig;
    }

    public VaScaleConfig getVaScaleConfig() {
        return vaScaleConfig;
    }

    public void setVaScaleConfig(VaScaleConfig vaScaleConfig) {
        this.vaScaleConfig = vaScaleConfig;
    }

    public boolean isPregnant() {
        return isPregnant;
    }

    public void setPregnant(boolean pregnant) {
        isPregnant = pregnant;
    }

    public boolean isChangeScaleBodyAge() {
        return changeScaleBodyAge;
    }

    public void setChangeScaleBodyAge(boolean changeScaleBodyAge) {
        this.changeScaleBodyAge = changeScaleBodyAge;
    }

    /**
     * Declared here rather than with the other fields, yet it is still part of the parcel layout,
     * written after changeScaleBodyAge.
     */
    private WspCustomConfig wspCustomConfig;

    public WspCustomConfig getWspCustomConfig() {
        return wspCustomConfig;
    }

    public void setWspCustomConfig(WspCustomConfig wspCustomConfig) {
        this.wspCustomConfig = wspCustomConfig;
    }

    /**
     * Parceled as the final byte, after wspCustomConfig, in both writeToParcel and the Parcel
     * constructor.
     */
    private boolean eightScaleUseQuadMethod;

    public boolean isEightScaleUseQuadMethod() {
        return eightScaleUseQuadMethod;
    }

    public void setEightScaleUseQuadMethod(boolean eightScaleUseQuadMethod) {
        this.eightScaleUseQuadMethod = eightScaleUseQuadMethod;
    }
}
