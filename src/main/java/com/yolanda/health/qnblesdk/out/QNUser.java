/*
 * Holds the profile of the person being measured, normalises it and converts it to and from the
 * measurement library's BleUser. initialize and toBleUser both clamp height to 40–240 cm and shift
 * the birthday so the age falls within 3–80 years. toBleUser also maps the gender text to 1 or 0
 * and decides the athlete flag. fromBleUser goes back through initialize, so the same limits apply
 * in both directions, and Parcel stores the enums as ordinals.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.support.DateUtils;
import com.yolanda.health.qnblesdk.support.ShapeGoalUtils;

import java.util.Date;

public class QNUser implements Parcelable {
    private String userId; //用户
    private int height;//身高
    private String gender;//性别，male/female
    private Date birthDay;//出生日期
    private int athleteType; //运动员
    private UserShape userShape = UserShape.SHAPE_NONE;//用户体型
    private UserGoal userGoal = UserGoal.GOAL_NONE;//用户目标
    private double clothesWeight;//服装重量

    //多人模式参数
    private int index; //多人模式中用户的下标
    private int secret;//多人模式中用户的密钥

    QNUser() {
    }

    /**
     * Stores the given values after clamping and returns this. Example: a height of 250 becomes
     * 240, a birthday one year ago is replaced by the date three years ago, and a birthday 90
     * years ago becomes the date 80 years ago.
     */
    QNUser initialize(String userId, int height, String gender, Date birthDay, int athleteType,
                      UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret) {
        // 将身高控制在 40 ~ 240 cm
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        int age = DateUtils.getYearDifference(birthDay);
        // 年龄控制在 3 ~ 80 岁
        if (age < 3) {
            age = 3;
            birthDay = DateUtils.getDateYearsAgo(age);
        }
        // For ages above 80 only the birthday is moved; the age variable is not read again
        // afterwards.
        if (age > 80) {
            birthDay = DateUtils.getDateYearsAgo(80);
        }
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        return this;
    }

    /**
     * Reads from the argument, not from this instance. Returns null for a null user or for a
     * gender other than exactly "male" or "female". The clamping repeats that of initialize, so
     * users set up by other paths are still bounded.
     */
    BleUser toBleUser(@Nullable QNUser qnUser) {
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNUser", "getBleUser--传递的用户为null");
            return null;
        }
        BleUser bleUser = new BleUser();
        int genderInt = -1;
        if (qnUser.getGender().equals("male")) {
            genderInt = 1;
        } else if (qnUser.getGender().equals("female")) {
            genderInt = 0;
        }
        if (genderInt == -1) {
            QNLogUtils.error("QNUser", "设置的性别异常");
            return null;
        }
        int height = qnUser.getHeight();
        // 将身高控制在 40 ~ 240 cm
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        Date birthDay = qnUser.getBirthDay();
        int age = DateUtils.getYearDifference(birthDay);
        // 年龄控制在 3 ~ 80 岁
        if (age < 3) {
            age = 3;
            birthDay = DateUtils.getDateYearsAgo(age);
        }
        if (age > 80) {
            birthDay = DateUtils.getDateYearsAgo(80);
        }
        bleUser.setBirthday(birthDay);
        bleUser.setGender(genderInt);
        bleUser.setHeight(height);
        bleUser.setUserId(qnUser.getUserId());
        bleUser.setClothesWeight(qnUser.getClothesWeight());
        bleUser.setUserIndex(qnUser.getIndex());
        bleUser.setUserKey(qnUser.getSecret());
        // The age check uses the stored birthday, not the clamped one. Anyone 17 or younger is
        // never flagged as an athlete; older users are flagged when their shape and goal imply
        // frequent exercise or athleteType is 1.
        if (DateUtils.getYearDifference(qnUser.getBirthDay()) <= 17) {
            bleUser.setAthleteType(0);
        } else if (ShapeGoalUtils.isOftenExercise(qnUser.getUserShape(), qnUser.getUserGoal()) || qnUser.getAthleteType() == 1) {
            bleUser.setAthleteType(1);
        } else {
            bleUser.setAthleteType(0);
        }
        return bleUser;
    }

    /**
     * user is dereferenced at once, so it must not be null. Gender 1 maps to male and every other
     * value maps to female, while shape and goal are set to none.
     */
    QNUser fromBleUser(@Nullable BleUser user) {
        String gender = null;
        if (user.getGender() == 1) {
            gender = "male";
        } else {
            gender = "female";
        }
        return initialize(
                user.getUserId(),
                user.getHeight(),
                gender,
                user.getBirthday(),
                user.getAthleteType(),
                UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE,
                user.getClothesWeight(),
                user.getUserIndex(),
                user.getUserKey()
        );
    }


    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    public int getSecret() {
        return secret;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "QNUser{" +
                "userId='" + userId + '\'' +
                ", height=" + height +
                ", gender='" + gender + '\'' +
                ", birthDay=" + birthDay +
                ", athleteType=" + athleteType +
                ", userShape=" + userShape +
                ", userGoal=" + userGoal +
                ", clothesWeight=" + clothesWeight +
                ", index=" + index +
                ", secret=" + secret +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
        dest.writeInt(this.athleteType);
        // Enums are stored by ordinal, with -1 for null, so the writer and reader must use the
        // same UserShape and UserGoal declarations.
        dest.writeInt(this.userShape == null ? -1 : this.userShape.ordinal());
        dest.writeInt(this.userGoal == null ? -1 : this.userGoal.ordinal());
        dest.writeDouble(this.clothesWeight);
        dest.writeInt(this.index);
        dest.writeInt(this.secret);
    }

    protected QNUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthDay = in.readLong();
        // -1 marks a null birthday. Shape and goal written as -1 come back as null rather than as
        // the NONE defaults.
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        this.athleteType = in.readInt();
        int tmpUserShape = in.readInt();
        this.userShape = tmpUserShape == -1 ? null : UserShape.values()[tmpUserShape];
        int tmpUserGoal = in.readInt();
        this.userGoal = tmpUserGoal == -1 ? null : UserGoal.values()[tmpUserGoal];
        this.clothesWeight = in.readDouble();
        this.index = in.readInt();
        this.secret = in.readInt();
    }

    public static final Creator<QNUser> CREATOR = new Creator<QNUser>() {
        @Override
        public QNUser createFromParcel(Parcel source) {
            return new QNUser(source);
        }

        @Override
        public QNUser[] newArray(int size) {
            return new QNUser[size];
        }
    };
}
