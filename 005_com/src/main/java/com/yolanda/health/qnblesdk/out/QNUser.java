/*
 * Holds a person's profile (user id, height, gender text, birthday, athlete flag, body shape, goal
 * and clothes weight) for scale measurements and turns it into a BleUser for the measuring
 * library. Instances are filled either by the package-private constructor followed by buildUser,
 * or rebuilt from a Parcel through CREATOR. getBleUser maps the gender text to a number and works
 * out the athlete flag from age, shape, goal and the stored athleteType. writeToParcel and the
 * Parcel constructor must keep the same field order, or values land in the wrong fields.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.utils.QNDateUtils;
import com.yolanda.health.qnblesdk.utils.SelfMethodUtils;

import java.util.Date;

public class QNUser implements Parcelable {

    private String                userId;
    private int                   height;
    private String                gender;
    private Date                  birthDay;
    private int                   athleteType; //运动员模式 //0:不是,1:是

    /**
     * These defaults hold only for an instance made by the no-arg constructor. buildUser and the
     * Parcel constructor overwrite both fields, and either field may then be null.
     */
    private UserShape             userShape   = UserShape.SHAPE_NONE;
    private UserGoal              userGoal    = UserGoal.GOAL_NONE;

    private double                clothesWeight;

    QNUser() {
    }

    /**
     * Sets every field from the arguments without any checks and returns this, so a new QNUser can
     * be filled in one expression. A null shape or goal replaces the default.
     */
    QNUser buildUser(String userId, int height, String gender, Date birthDay, int athleteType, UserShape userShape, UserGoal userGoal, double clothesWeight) {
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
     * Reads from the argument, not from this instance, so any QNUser can act as the receiver. It
     * logs and returns null when user is null or when the gender is neither "male" nor "female"
     * (case-sensitive), so callers must treat null as a rejected profile.
     */
    BleUser getBleUser(@Nullable QNUser user) {

        if (user == null) {
            QNLogUtils.logAndWrite("QNUser", "getBleUser--传递的用户为null");
            return null;
        }

        BleUser bleUser = new BleUser();
        bleUser.setBirthday(user.getBirthDay());

        int sex = -1;
        if (user.getGender().equals("male")) {
            sex = 1;
        } else if (user.getGender().equals("female")) {
            sex = 0;
        }
        // -1 is left only when neither gender string matched. The user is then rejected rather
        // than sent with an unknown gender.
        if (sex == -1) {
            QNLogUtils.error("QNUser", "设置的性别异常");
            return null;
        } else {
            bleUser.setGender(sex);
        }

        bleUser.setHeight(user.getHeight());
        bleUser.setUserId(user.getUserId());
        bleUser.setClothesWeight(user.getClothesWeight());

        // The flag is 1 only when the computed age is 18 or more and either
        // SelfMethodUtils.isAthletic accepts the shape and goal, or athleteType is 1. For example,
        // age 30 with athleteType 1 gives 1, while age 16 with athleteType 1 gives 0.
        int athleteType = 0;
        final int age = QNDateUtils.calcAge(user.getBirthDay());
        if (age > 17 && (SelfMethodUtils.isAthletic(user.getUserShape(), user.getUserGoal()) || user.getAthleteType() == 1)) {

            athleteType = 1;
        }
        bleUser.setAthleteType(athleteType);
        return bleUser;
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

    @Override
    public String toString() {
        return "QNUser{" + "userId='" + userId + '\'' + ", height=" + height + ", gender='"
               + gender + '\'' + ", birthDay=" + birthDay + ", athleteType=" + athleteType + ", userShape=" + userShape + ", userGoal=" + userGoal + ", clothesWeight=" + clothesWeight + '}';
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
        // A null birthday is written as -1, and the Parcel constructor turns -1 back into null.
        dest.writeLong(this.birthDay != null ? this.birthDay.getTime() : -1);
        dest.writeInt(this.athleteType);

        // Enums are written as ordinals, with -1 for null. Reordering the UserShape or UserGoal
        // constants therefore changes how already parceled data reads back.
        dest.writeInt(this.userShape == null ? -1 : this.userShape.ordinal());
        dest.writeInt(this.userGoal == null ? -1 : this.userGoal.ordinal());

        dest.writeDouble(this.clothesWeight);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A stored ordinal outside the
     * enum's range throws ArrayIndexOutOfBoundsException.
     */
    protected QNUser(Parcel in) {
        this.userId = in.readString();
        this.height = in.readInt();
        this.gender = in.readString();
        long tmpBirthDay = in.readLong();
        this.birthDay = tmpBirthDay == -1 ? null : new Date(tmpBirthDay);
        this.athleteType = in.readInt();

        int tmpUserShape = in.readInt();
        this.userShape = tmpUserShape == -1 ? null : UserShape.values()[tmpUserShape];
        int tmpUserGoal = in.readInt();
        this.userGoal = tmpUserGoal == -1 ? null : UserGoal.values()[tmpUserGoal];

        this.clothesWeight = in.readDouble();
    }

    
    /**
     * Android uses this to rebuild QNUser objects and arrays from a Parcel.
     */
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
