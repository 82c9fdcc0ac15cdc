/*
 * Holds a user's profile and converts it into the BleUser form that the measurement calculation
 * takes. Instances come from the package-private constructor and are filled in one call to fill.
 * toBleUser maps gender to a numeric code and decides the athlete flag from age, shape, goal and
 * the stored athlete type. The Parcel form writes every field and uses -1 to mark a null date or
 * enum.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.utils.BirthdayUtils;
import com.yolanda.health.qnblesdk.utils.ShapeGoalUtils;

import java.util.Date;

/**
 * USER INFO
 * 用户信息
 */
public class QNUser implements Parcelable {
    /** 用户的唯一标识符 **/
    private String userId;
    /** height in cm */
    private int height;
    /** gender(male or female) **/
    private String gender;
    /** 用户的生日 **/
    private Date birthDay;
    /** 是否为运动员 **/
    private int athleteType;
    /** 用户的体型 **/
    private UserShape userShape = UserShape.SHAPE_NONE;
    /** 用户的目标 **/
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    /** 服装重量 **/
    private double clothesWeight;

    /**
     * Package-private, so users are created from inside this package and then populated through
     * fill.
     */
    QNUser() {

    }

    /**
     * Sets all eight fields without checks and returns this. Passing null shape or goal replaces
     * the SHAPE_NONE and GOAL_NONE defaults with null.
     */
    QNUser fill(String userId, int height, String gender, Date birthDay, int athleteType,
                UserShape userShape, UserGoal userGoal, double clothesWeight) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthDay;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        return this;
    }

    /**
     * 获取蓝牙设备需要的user
     * @param qnUser 用户信息
     */
    BleUser toBleUser(@Nullable final QNUser qnUser) {
        // Works on the argument rather than on this; callers in this package pass the same
        // instance, as in user.toBleUser(user).
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNUser", "getBleUser--\u4f20\u9012\u7684\u7528\u6237\u4e3anull");
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setBirthday(qnUser.getBirthDay());

        // Only the exact lowercase strings map: "male" gives 1 and "female" gives 0. Anything
        // else, such as "Male", leaves -1 and makes the method log an error and return null.
        int gender = -1;
        if (qnUser.getGender().equals("male")) {
            gender = 1;
        } else if (qnUser.getGender().equals("female")) {
            gender = 0;
        }

        if (gender == -1) {
            QNLogUtils.error("QNUser", "\u8bbe\u7f6e\u7684\u6027\u522b\u5f02\u5e38");
            return null;
        }

        bleUser.setGender(gender);
        bleUser.setHeight(qnUser.getHeight());
        bleUser.setUserId(qnUser.getUserId());
        bleUser.setClothesWeight(qnUser.getClothesWeight());
        //判断是否为运动员
        if (BirthdayUtils.getAge(qnUser.getBirthDay()) > 17 &&
                (ShapeGoalUtils.isStrongOftenExercise(qnUser.getUserShape(), qnUser.getUserGoal()) ||
                qnUser.getAthleteType() == 1)) {
            // The athlete flag is 1 only when the age is over 17 and either the shape and goal
            // check passes or athleteType is 1. For example, a 17-year-old with athleteType 1
            // still gets 0.
            bleUser.setAthleteType(1);
        } else {
            bleUser.setAthleteType(0);
        }

        return bleUser;
    }


    //-------------------------------get-------------------------------------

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
                '}';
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeInt(this.height);
        dest.writeString(this.gender);
        // A null birthday is written as -1 and read back as null.
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
        dest.writeInt(this.athleteType);
        // Enums travel as ordinals, so the order of the UserShape and UserGoal constants fixes
        // what a parcelled value decodes to; -1 means null.
        dest.writeInt(this.userShape == null ? -1 : this.userShape.ordinal());
        dest.writeInt(this.userGoal == null ? -1 : this.userGoal.ordinal());
        dest.writeDouble(this.clothesWeight);
    }

    /**
     * Reads each field in exactly the order writeToParcel wrote it.
     */
    protected QNUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthDay = in.readLong();
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        this.athleteType = in.readInt();
        int tmpUserShape = in.readInt();
        // An ordinal is mapped back through values(), and -1 gives null even though a new instance
        // defaults to a non-null shape.
        this.userShape = tmpUserShape == -1 ? null : UserShape.values()[tmpUserShape];
        int tmpUserGoal = in.readInt();
        this.userGoal = tmpUserGoal == -1 ? null : UserGoal.values()[tmpUserGoal];
        this.clothesWeight = in.readDouble();
    }
}
