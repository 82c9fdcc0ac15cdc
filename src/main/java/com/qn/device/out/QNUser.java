/*
 * Holds a user's body profile and converts it to and from the scale-side BleUser model. build is
 * the single entry that applies the limits: it clamps height and replaces an out-of-range
 * birthday, and fromBleUser and setBleUser also go through it. toBleUser maps gender to 1 or 0,
 * copies the display config and picks the athlete type from age, shape, goal and the stored flag.
 * The profile also crosses process boundaries through Parcel, where writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

import app.util.DateUtils;
import app.util.UserShapeUtils;

/**
 * 用户信息，由 QNBleApi.buildUser 构建；身高限制在 40~240 cm，年龄限制在 3~80 岁
 */
public class QNUser implements Parcelable {
    private String userId;
    private int height;
    private String gender;//male/female
    private Date birthDay;
    private int athleteType;
    /**
     * Shape and goal default to NONE here, but a null written to a Parcel comes back as null
     * rather than NONE.
     */
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    //多人模式参数
    private int index;
    private int secret;
    private QNIndicateConfig indicateConfig;
    //测量时使用的算法，0 表示未指定
    private int selfhood;
    private boolean measureFat = true;
    private boolean indicateDis = true;
    private boolean adjustBodyAge;

    public QNUser() {
    }

    QNUser build(String userId, int height, String gender, Date birthDay, int athleteType,
                 UserShape userShape, UserGoal userGoal, double clothesWeight, int index, int secret,
                 QNIndicateConfig indicateConfig) {
        // Height is clamped, not rejected. For example, 250 becomes 240 and 30 becomes 40.
        if (height < 40) {
            height = 40;
        } else if (height > 240) {
            height = 240;
        }
        // An age outside 3 to 80 replaces the birthday itself. For example, a computed age of 85
        // makes the stored birthday the date that DateUtils.getDateYearsAgo(80) returns.
        int age = DateUtils.getAge(birthDay);
        if (age < 3) {
            birthDay = DateUtils.getDateYearsAgo(3);
        } else if (age > 80) {
            birthDay = DateUtils.getDateYearsAgo(80);
        }
        // build leaves selfhood, measureFat, indicateDis and adjustBodyAge untouched, so they keep
        // their earlier values. indicateConfig may be null here.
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
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * 转换为秤的用户；性别不是 male/female 时返回 null
     */
    BleUser toBleUser(QNUser qnUser, boolean isUserScale) {
        // Converts the user passed in, not this instance. generateScaleData passes the user it
        // holds, and each null return here makes generateScaleData return null too.
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNUser", "toBleUser--传递的用户为null");
            return null;
        }
        int genderInt;
        // The match is case-sensitive, so "Male" or an empty gender takes the null branch.
        if ("male".equals(qnUser.getGender())) {
            genderInt = 1;
        } else if ("female".equals(qnUser.getGender())) {
            genderInt = 0;
        } else {
            QNLogUtils.error("QNUser", "设置的性别异常");
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(qnUser.getUserId());
        bleUser.setGender(genderInt);
        bleUser.setHeight(qnUser.getHeight());
        bleUser.setBirthday(qnUser.getBirthDay());
        bleUser.setClothesWeight(qnUser.getClothesWeight());
        // 用户秤与 wsp 秤上的用户由 index 和 secret 识别，其他秤同样带上
        bleUser.setUserIndex(qnUser.getIndex());
        bleUser.setUserKey(qnUser.getSecret());
        QNIndicateConfig qnIndicateConfig = qnUser.getIndicateConfig();
        if (qnIndicateConfig != null) {
            // 秤上指示灯与显示项的配置
            IndicateConfig indicateConfig = new IndicateConfig();
            indicateConfig.setShowUserName(qnIndicateConfig.isShowUserName());
            indicateConfig.setShowBmi(qnIndicateConfig.isShowBmi());
            indicateConfig.setShowBone(qnIndicateConfig.isShowBone());
            indicateConfig.setShowFat(qnIndicateConfig.isShowFat());
            indicateConfig.setShowMuscle(qnIndicateConfig.isShowMuscle());
            indicateConfig.setShowWater(qnIndicateConfig.isShowWater());
            indicateConfig.setShowHeartRate(qnIndicateConfig.isShowHeartRate());
            indicateConfig.setShowWeather(qnIndicateConfig.isShowWeather());
            indicateConfig.setWeightExtend(qnIndicateConfig.isWeightExtend());
            indicateConfig.setSound(qnIndicateConfig.isSound());
            bleUser.setIndicateConfig(indicateConfig);
        }
        // Age 17 or under always gives athlete type 0. For example, a 16-year-old with athleteType
        // 1 is sent as 0. Above that, a strong-athlete shape and goal or a stored 1 gives 1.
        if (DateUtils.getAge(qnUser.getBirthDay()) <= 17) {
            bleUser.setAthleteType(0);
        } else if (UserShapeUtils.isStrongAthlete(qnUser.getUserShape(), qnUser.getUserGoal()) || qnUser.getAthleteType() == 1) {
            bleUser.setAthleteType(1);
        } else {
            bleUser.setAthleteType(0);
        }
        return bleUser;
    }

    /**
     * 由秤的用户生成，体型和目标为未选择
     */
    QNUser fromBleUser(BleUser user) {
        // Goes through build, so the height and age limits apply. Shape and goal are reset to
        // NONE.
        setBleUser(user);
        return this;
    }

    void setBleUser(BleUser user) {
        // Any gender value other than 1 becomes "female", for example 2. The indicateConfig passed
        // is null, so a config set earlier is replaced with null.
        build(user.getUserId(), user.getHeight(), user.getGender() == 1 ? "male" : "female", user.getBirthday(),
                user.getAthleteType(), UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, user.getClothesWeight(),
                user.getUserIndex(), user.getUserKey(), null);
    }

    QNUser copy() {
        // The birthday Date and the indicate config are assigned by reference, so the copy and
        // this instance share those objects.
        QNUser user = new QNUser();
        user.userId = userId;
        user.height = height;
        user.gender = gender;
        user.birthDay = birthDay;
        user.athleteType = athleteType;
        user.userShape = userShape;
        user.userGoal = userGoal;
        user.clothesWeight = clothesWeight;
        user.index = index;
        user.secret = secret;
        user.indicateConfig = indicateConfig;
        user.selfhood = selfhood;
        user.measureFat = measureFat;
        user.indicateDis = indicateDis;
        user.adjustBodyAge = adjustBodyAge;
        return user;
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

    void setUserIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    public QNIndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public int getSelfhood() {
        return selfhood;
    }

    void setSelfhood(int selfhood) {
        this.selfhood = selfhood;
    }

    /**
     * Zero, the default, and negative values both mean no user-chosen method.
     */
    public boolean isSelfhoodValid() {
        return selfhood > 0;
    }

    public boolean isMeasureFat() {
        return measureFat;
    }

    public void setMeasureFat(boolean measureFat) {
        this.measureFat = measureFat;
    }

    public boolean isIndicateDis() {
        return indicateDis;
    }

    public void setIndicateDis(boolean indicateDis) {
        this.indicateDis = indicateDis;
    }

    public boolean isAdjustBodyAge() {
        return adjustBodyAge;
    }

    public void setAdjustBodyAge(boolean adjustBodyAge) {
        this.adjustBodyAge = adjustBodyAge;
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
                ", selfhood=" + selfhood +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write here must be matched in the same order by a read in the Parcel constructor.
        // Adding a field means adding it at the same position in both places.
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeString(gender);
        // A null birthday is written as -1 and read back as null.
        dest.writeLong(birthDay != null ? birthDay.getTime() : -1);
        dest.writeInt(athleteType);
        // Enums travel as ordinals, so reordering the UserShape or UserGoal constants changes
        // which value a parcelled user restores to.
        dest.writeInt(userShape == null ? -1 : userShape.ordinal());
        dest.writeInt(userGoal == null ? -1 : userGoal.ordinal());
        dest.writeDouble(clothesWeight);
        dest.writeInt(index);
        dest.writeInt(secret);
        dest.writeParcelable(indicateConfig, flags);
        dest.writeInt(selfhood);
        dest.writeByte((byte) (measureFat ? 1 : 0));
        dest.writeByte((byte) (indicateDis ? 1 : 0));
        dest.writeByte((byte) (adjustBodyAge ? 1 : 0));
    }

    protected QNUser(Parcel in) {
        userId = in.readString();
        height = in.readInt();
        gender = in.readString();
        long time = in.readLong();
        birthDay = time == -1 ? null : new Date(time);
        athleteType = in.readInt();
        int shape = in.readInt();
        // A -1 ordinal restores to null, not to SHAPE_NONE.
        userShape = shape == -1 ? null : UserShape.values()[shape];
        int goal = in.readInt();
        userGoal = goal == -1 ? null : UserGoal.values()[goal];
        clothesWeight = in.readDouble();
        index = in.readInt();
        secret = in.readInt();
        // The config is a custom Parcelable, so its class loader is passed to let the Parcel find
        // its creator.
        indicateConfig = in.readParcelable(QNIndicateConfig.class.getClassLoader());
        selfhood = in.readInt();
        measureFat = in.readByte() != 0;
        indicateDis = in.readByte() != 0;
        adjustBodyAge = in.readByte() != 0;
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
