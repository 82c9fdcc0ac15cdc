/*
 * Decodes a scale's Bluetooth advertisement bytes into one flat reading and carries that reading
 * as an Android Parcelable. The reading covers weight, unit, stability and status flags, measure
 * code, versions, stored-record counts and an app MAC tail. buildData picks a byte layout by
 * protocol number (120/121, 125, 124 or 123) and checks a minimum length for it. It then fills
 * only the fields that layout carries, and every other field keeps its Java default. A null array,
 * a too-short array or any other protocol number yields null. writeToParcel and the Parcel
 * constructor share one field order and encode a missing date as -1.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.DecoderUtils;

import java.util.Date;
import java.util.Random;

public class BaseBroadcastData implements Parcelable {
    /**
     * Log tag used by the version 124 branch, which logs the raw bytes as hex and then the decoded
     * weight.
     */
    private static String TAG = BaseBroadcastData.class.getSimpleName();
    public static final String NO_CONNECT = "FFFFFF";
    /**
     * 秤类型
     */
    private int scaleType;
    /**
     * 当前体重
     */
    private double weight;
    /**
     * Set to 1.0 only by the 125 and 123 layouts, whose weight is the raw integer; the other
     * layouts leave it at 0.0.
     */
    private double weightRadio;
    /**
     * 测量码
     */
    private int measureCode;
    /**
     * 电阻值
     */
    private int resistanceValue;
    /**
     * 是否稳定
     */
    private boolean isSteady;
    /**
     * 测量单位
     */
    private int unitType;
    /**
     * 蓝牙协议版本
     */
    private int bleVersion;
    /**
     * 固件版本
     */
    private int scaleVersion;
    /**
     * 是否去皮
     */
    private boolean isPeel;
    /**
     * 是否是负数
     */
    private boolean isNegative;
    /**
     * 是否超出量程
     */
    private boolean isOverload;

    /**
     * Only the 124 layout fills this; otherwise it stays null and is parceled as -1.
     */
    private Date measureDate;
    /**
     * 广播中是否携带阻抗
     */
    private boolean isHasResistance;

    /**
     * 是否是存储协议
     */
    private boolean isStoreData;
    /**
     * 存储数据总数
     */
    private int totalStoreDataCount;
    /**
     * 当前广播传输的存储数据数量
     */
    private int currentSendStoreDataCount;
    /**
     * APP mac地址 尾部3字节
     */
    private String appMac;
    /**
     * 是否是支持st单位的秤
     */
    private boolean isSupportStUnit;

    public BaseBroadcastData() {
    }

    /**
     * 广播解析通用函数，不支持的协议或数据长度不足时返回null
     */
    public static BaseBroadcastData buildData(byte[] data, int version) {
        if (data == null) return null;
        // The entity is built before any length check, but every null return drops it, so callers
        // get either a fully decoded layout or null.
        BaseBroadcastData entity = new BaseBroadcastData();
        if (version == 121 || version == 120) {
            if (data.length < 31) return null;

            // Byte 20 packs the flags: bit 0 is stability and bits 1–2 are the unit, and a unit
            // code of 0 is reported as 1. Example: 0x05 gives steady true and unit 2.
            boolean steady = (data[20] & 0x01) == 1;
            int unit = (data[20] >> 1) & 0x03;
            if (unit == 0) {
                unit = 1;
            }
            // Both version bytes are taken as signed Java bytes, so a value of 0x80 or above comes
            // out negative; layouts 125 and 123 mask theirs with 0xff.
            int bleVersion = data[25];
            int scaleVersion = data[26];
            // Bytes 22 and 21 are passed to bytes2Int in that order, and the raw number is then
            // passed to decodeWeight with 100.0 as its second argument.
            int weightNumber = ConvertUtils.bytes2Int(data[22], data[21]);

            entity.setSteady(steady);
            entity.setUnitType(unit);
            entity.setBleVersion(bleVersion);
            entity.setScaleVersion(scaleVersion);
            entity.setWeight(DecoderUtils.decodeWeight(weightNumber, 100.0) );

            // Measure code (bytes 29 and 30) and resistance (bytes 24 and 23) are read only for a
            // steady reading; an unsteady one leaves both at 0.
            if (steady) {
                int measureCode = ConvertUtils.bytes2Int(data[29], data[30]);
                int resistanceValue = ConvertUtils.bytes2Int(data[24], data[23]);
                entity.setMeasureCode(measureCode);
                entity.setResistanceValue(resistanceValue);
            }
            return entity;

        } else if (version == 125) {
            // Layout 125 needs 27 bytes because the highest index it reads is 26.
            if (data.length < 27) return null;

            // Byte 24 holds the unit in bits 1–3 and peel, negative, overload and steady in bits
            // 4–7. Each value is masked after shifting, so the byte's sign extension does not leak
            // in. Example: 0x83 gives unit 1 and steady true, with the other three flags false.
            int unit = data[24] >> 1 & 0x07;
            if (unit == 0) {
                unit = 1;
            }
            int version1 = data[21] & 0xff;

            int weightNumber = ConvertUtils.bytes2Int(data[19], data[20]);
            // The weight is kept as the raw integer without decodeWeight, and weightRadio is set
            // to 1.0 alongside it.
            double weight =  weightNumber;
            boolean isPeel = (data[24] >> 4 & 0x01) == 1;
            boolean isNegative = (data[24] >> 5 & 0x01) == 1;
            boolean isOverload = (data[24] >> 6 & 0x01) == 1;
            boolean isSteady = (data[24] >> 7 & 0x01) == 1;
            // Bytes 18, 17 and 16 are masked to 0–255 and later formatted in that order as six
            // upper-case hex digits; 0xAB, 0x01 and 0xFF give AB01FF.
            int id1 = data[18] & 0xff;
            int id2 = data[17] & 0xff;
            int id3 = data[16] & 0xff;

            entity.setWeight(weight);
            entity.setWeightRadio(1.0);// 单位值为1.0
            entity.setUnitType(unit);
            entity.setScaleVersion(version1);
            entity.setPeel(isPeel);
            entity.setNegative(isNegative);
            entity.setOverload(isOverload);
            entity.setSteady(isSteady);

            String appMac = String.format("%02X%02X%02X", id1, id2, id3);
            entity.setAppMac(appMac);

            // The measure code from bytes 25 and 26 is read only when steady; otherwise it stays
            // 0.
            if (isSteady) {
                int code = ConvertUtils.bytes2Int(data[25], data[26]);
                entity.setMeasureCode(code);
            }

            return entity;
        } else if (version == 124) {
            if (data.length < 31) return null;

            // Byte 22 packs stability (bit 0), unit (bits 1–2), scale type (bit 4), resistance
            // present (bit 5) and the stored-data protocol flag (bit 6).
            boolean isSteady = (data[22] & 0x01) == 1;
            int unit = (data[22] >> 1) & 0x03;

            // A unit code of 0 stays 0 only when byte 8 equals 0xCC, the same test that sets
            // st-unit support below; otherwise it becomes 1.
            if (unit == 0) {
                if (data[8] ==  (byte)0xCC) {
                    unit = 0;
                } else {
                    unit = 1;
                }
            }

            if (data[8] == (byte)0xCC) {
                entity.setSupportStUnit(true);
            } else {
                entity.setSupportStUnit(false);
            }
            entity.setSteady(isSteady);
            entity.setUnitType(unit);

            int scaleType = (data[22] >> 4 & 0x01);
            entity.setScaleType(scaleType);
            int weightNumber = ConvertUtils.bytes2Int(data[25], data[24]);
            boolean isHasResistance = ((data[22] >> 5 & 0x01) == 1);
            boolean isStoreData = (data[22] >> 6 & 0x01) == 1;
            entity.setHasResistance(isHasResistance); // 保存阻抗方面的信息到entry中
            entity.setStoreData(isStoreData); // 保存存储数据信息到entry中

            // Bytes 15 to 18 form the timestamp, with byte 15 lowest and byte 18 highest, each
            // placed by shift and mask.
            long timeString = ((data[18] << 24) & 0xff000000) + ((data[17] << 16) & 0xff0000) + ((data[16] << 8) & 0xff00)
                    + (data[15]  & 0xff); // 测量时间（格林时间）单位为秒，需要乘以1000

            entity.setMeasureDate(new Date(timeString * 1000));

            // 设置存储的数目
            int storeData = data[23];
            // Byte 23 splits into nibbles: the high nibble is the total stored-record count and
            // the low nibble is the count in this broadcast. For example, 0x32 gives 3 total and 2
            // sent, and neither count can exceed 15.
            int totalStoreDataCount = storeData >> 4 & 0xF;
            int currentSendStoreDataCount = storeData & 0xF;
            entity.setTotalStoreDataCount(totalStoreDataCount);
            entity.setCurrentSendStoreDataCount(currentSendStoreDataCount);
            // The version byte is stored signed here, unlike the masked version bytes of layouts
            // 125 and 123.
            entity.setScaleVersion(data[26]);// 设置版本号
            // Bytes 21, 20 and 19 are formatted in that order; %02X on a byte prints its unsigned
            // two-digit hex form, so no mask is needed.
            String appMac = String.format("%02X%02X%02X", data[21], data[20], data[19]);
            entity.setAppMac(appMac);//设置mac地址

            double weight = DecoderUtils.decodeWeight(weightNumber, 100.0);
            // The raw frame is logged as hex before the weight, which is written at error level.
            QNLogUtils.logAndWrite(TAG,"收到数据：" + BleUtils.bytesToHexStr(data));
            QNLogUtils.error(TAG,"weight=" + weight );
            entity.setWeight(weight);

            if (isHasResistance) {
                // 给一个480~520之间的假数值
                Random random = new Random();
                entity.setResistanceValue(480 + random.nextInt(41));
            }

            // The measure code comes from bytes 29 and 30, and only for a steady reading.
            if (isSteady) {
                int code = ConvertUtils.bytes2Int(data[29], data[30]);
                entity.setMeasureCode(code);
            }

            return entity;
        } else if (version == 123) { // 只需要解析体重
            // Layout 123 reads only up to byte 10 yet requires at least 17 bytes. It fills weight,
            // unit, version and the four status flags, and leaves measure code, resistance and
            // appMac at their defaults.
            if (data.length < 17) return null;

            // Byte 10 uses the same bit layout as byte 24 of layout 125: unit in bits 1–3, then
            // peel, negative, overload and steady in bits 4–7.
            int unit = (data[10] >> 1) & 0x07;
            if (unit == 0) {
                unit = 1;
            }
            int version1 = data[7] & 0xff;
            int weightNumber = ConvertUtils.bytes2Int(data[5], data[6]);

            boolean isPeel = (data[10] >> 4 & 0x01) == 1;
            boolean isNegative = (data[10] >> 5 & 0x01) == 1;
            boolean isOverload = (data[10] >> 6 & 0x01) == 1;
            boolean isSteady = (data[10] >> 7 & 0x01) == 1;

            double weight = weightNumber;

            entity.setWeight(weight);
            entity.setWeightRadio(1.0);// 单位系数为1.0
            entity.setUnitType(unit);
            entity.setScaleVersion(version1);
            entity.setPeel(isPeel);
            entity.setNegative(isNegative);
            entity.setOverload(isOverload);
            entity.setSteady(isSteady);

            return entity;
        }
        // Any protocol number not matched above ends here with null.
        return null;
    }

    /**
     * Reads fields in writeToParcel's order. A stored time of -1 maps back to a null date, and so
     * would a Date set to exactly -1 ms.
     */
    protected BaseBroadcastData(Parcel in) {
        weight = in.readDouble();
        weightRadio = in.readDouble();
        measureCode = in.readInt();
        resistanceValue = in.readInt();
        isSteady = in.readByte() != 0;
        unitType = in.readInt();
        bleVersion = in.readInt();
        scaleVersion = in.readInt();
        scaleType = in.readInt();
        isHasResistance = in.readByte() != 0;
        isPeel = in.readByte() != 0;
        isNegative = in.readByte() != 0;
        isOverload = in.readByte() != 0;
        isStoreData = in.readByte() != 0;
        totalStoreDataCount = in.readInt();
        currentSendStoreDataCount = in.readInt();
        appMac = in.readString();
        long time = in.readLong();
        measureDate = time == -1 ? null : new Date(time);
        isSupportStUnit = in.readByte() != 0;
    }

    /**
     * Platform hook that rebuilds readings from a Parcel and sizes typed arrays when a list is
     * unparceled.
     */
    public static final Creator<BaseBroadcastData> CREATOR = new Creator<BaseBroadcastData>() {
        @Override
        public BaseBroadcastData createFromParcel(Parcel in) {
            return new BaseBroadcastData(in);
        }

        @Override
        public BaseBroadcastData[] newArray(int size) {
            return new BaseBroadcastData[size];
        }
    };

    public String getAppMac() {
        return appMac;
    }

    public void setAppMac(String appMac) {
        this.appMac = appMac;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    public void setTotalStoreDataCount(int totalStoreDataCount) {
        this.totalStoreDataCount = totalStoreDataCount;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public void setCurrentSendStoreDataCount(int currentSendStoreDataCount) {
        this.currentSendStoreDataCount = currentSendStoreDataCount;
    }

    public boolean isStoreData() {
        return isStoreData;
    }

    public void setStoreData(boolean storeData) {
        isStoreData = storeData;
    }

    public boolean isHasResistance() {
        return isHasResistance;
    }

    public void setHasResistance(boolean hasResistance) {
        isHasResistance = hasResistance;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeightRadio() {
        return weightRadio;
    }

    public void setWeightRadio(double weightRadio) {
        this.weightRadio = weightRadio;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    public void setMeasureCode(int measureCode) {
        this.measureCode = measureCode;
    }

    public int getResistanceValue() {
        return resistanceValue;
    }

    public void setResistanceValue(int resistanceValue) {
        this.resistanceValue = resistanceValue;
    }

    public boolean isSteady() {
        return isSteady;
    }

    public void setSteady(boolean steady) {
        isSteady = steady;
    }

    public int getUnitType() {
        return unitType;
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public boolean isPeel() {
        return isPeel;
    }

    public void setPeel(boolean peel) {
        isPeel = peel;
    }

    public boolean isNegative() {
        return isNegative;
    }

    public void setNegative(boolean negative) {
        isNegative = negative;
    }

    public boolean isOverload() {
        return isOverload;
    }

    public void setOverload(boolean overload) {
        isOverload = overload;
    }

    public Date getMeasureDate() {
        return measureDate;
    }

    public void setMeasureDate(Date measureDate) {
        this.measureDate = measureDate;
    }

    public boolean isSupportStUnit() {
        return isSupportStUnit;
    }

    public void setSupportStUnit(boolean supportStUnit) {
        isSupportStUnit = supportStUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parceled layout; a new field must go at the same position here and in
        // the Parcel constructor.
        dest.writeDouble(weight);
        dest.writeDouble(weightRadio);
        dest.writeInt(measureCode);
        dest.writeInt(resistanceValue);
        dest.writeByte((byte) (isSteady ? 1 : 0));
        dest.writeInt(unitType);
        dest.writeInt(bleVersion);
        dest.writeInt(scaleVersion);
        dest.writeInt(scaleType);
        dest.writeByte((byte) (isHasResistance ? 1 : 0));
        dest.writeByte((byte) (isPeel ? 1 : 0));
        dest.writeByte((byte) (isNegative ? 1 : 0));
        dest.writeByte((byte) (isOverload ? 1 : 0));
        dest.writeByte((byte) (isStoreData ? 1 : 0));
        dest.writeInt(totalStoreDataCount);
        dest.writeInt(currentSendStoreDataCount);
        dest.writeString(appMac);
        // A null date is written as -1 so the reader can restore null.
        dest.writeLong(measureDate != null ? measureDate.getTime() : -1L);
        dest.writeByte((byte) (isSupportStUnit ? 1 : 0));
    }
}
