/*
 * Holds the buzzer setting for a scale and turns it into the 25 command to write to the device. It
 * also carries that setting across Android Parcels. buildSendCmd passes the command number, the
 * caller's counter, the buzzer code and two zero reserved bytes to
 * ConvertUtils.cmdWithCntCheckSum. The Parcel form stores only the enum ordinal, with -1 standing
 * for null.
 */
package com.dravanex.scale.model.vaconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.scale.utils.ConvertUtils;

/**
 * <p>
 * function : 声音控制配置
 */
public class VaScaleConfig implements Parcelable {

    /**
     * Defaults to NO_SET, so buildSendCmd has a code to send even if the setter is never called.
     */
    private Buzzer buzzerSetting = Buzzer.NO_SET;

    public VaScaleConfig() {
    }

    /**
     * 命令(25)+标识位+蜂鸣器(byte)+保留位2位(byte)
     *
     * @param cnt 标识位
     * @return 写的byte
     */

    public byte[] buildSendCmd(int cnt) {
        //蜂鸣器控制
        byte buzzerSet = (byte) buzzerSetting.getCode();

        return ConvertUtils.cmdWithCntCheckSum(25, cnt, buzzerSet, (byte) 0, (byte) 0);
    }

    public Buzzer getBuzzerSetting() {
        return buzzerSetting;
    }

    public void setBuzzerSetting(Buzzer buzzerSetting) {
        this.buzzerSetting = buzzerSetting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reading back depends on the Buzzer constants keeping
        // their declared order.
        dest.writeInt(this.buzzerSetting == null ? -1 : this.buzzerSetting.ordinal());
    }

    public void readFromParcel(Parcel source) {
        int tmpBuzzerSetting = source.readInt();
        // Reverses the mapping in writeToParcel; an ordinal outside Buzzer.values() throws
        // ArrayIndexOutOfBoundsException.
        this.buzzerSetting = tmpBuzzerSetting == -1 ? null : Buzzer.values()[tmpBuzzerSetting];
    }

    /**
     * Used by CREATOR; it reads the single int exactly as readFromParcel does.
     */
    protected VaScaleConfig(Parcel in) {
        int tmpBuzzerSetting = in.readInt();
        this.buzzerSetting = tmpBuzzerSetting == -1 ? null : Buzzer.values()[tmpBuzzerSetting];
    }

    public static final Creator<VaScaleConfig> CREATOR = new Creator<VaScaleConfig>() {
        @Override
        public VaScaleConfig createFromParcel(Parcel source) {
            return new VaScaleConfig(source);
        }

        @Override
        public VaScaleConfig[] newArray(int size) {
            return new VaScaleConfig[size];
        }
    };
}
