package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.constant.UserMode;

/**
 * Parcelable holder of scale display settings; unit and light interval start at 1, 1 and 16 when
 * built with the no-argument constructor, and standby starts at 0.
 */
public class BleScaleConfig implements Parcelable {
    //体脂秤单位
    private int scaleUnit = 1;
    //身高单位
    private int heightUnit = 1;
    //秤的LED灯间隔
    private int lightInterval = 16;
    //是否需要开机睡觉模式
    private int standby;
    private String companyId;
    //身高一体机的语音设置，-1 为不修改
    private int voiceSet = -1;
    //身高一体机的用户模式
    private UserMode userMode = UserMode.NO_CHANGE;

    public BleScaleConfig() {
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(int heightUnit) {
        this.heightUnit = heightUnit;
    }

    public int getLightInterval() {
        return lightInterval;
    }

    public void setLightInterval(int lightInterval) {
        this.lightInterval = lightInterval;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, four ints, companyId, voiceSet and
     * userMode; the two must stay in step. Values read from a parcel replace the defaults, including any zeros
     * written.
     */
    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readInt();
        this.heightUnit = in.readInt();
        this.lightInterval = in.readInt();
        this.standby = in.readInt();
        this.companyId = in.readString();
        this.voiceSet = in.readInt();
        this.userMode = UserMode.values()[in.readInt()];
    }

    public static final Creator<BleScaleConfig> CREATOR = new Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel source) {
            return new BleScaleConfig(source);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fixed layout of four ints, one string, the voice setting and the user mode's ordinal;
     * companyId may be null and is read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.scaleUnit);
        dest.writeInt(this.heightUnit);
        dest.writeInt(this.lightInterval);
        dest.writeInt(this.standby);
        dest.writeString(this.companyId);
        dest.writeInt(this.voiceSet);
        dest.writeInt(this.userMode == null ? 0 : this.userMode.ordinal());
    }

    public int getVoiceSet() {
        return voiceSet;
    }

    public UserMode getUserMode() {
        return userMode;
    }

    public int getStandby() {
        return standby;
    }

    public void setStandby(int standby) {
        this.standby = standby;
    }
}
