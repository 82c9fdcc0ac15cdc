/*
 * Holds one decoded scale advertisement and parses raw advertisement bytes into it. buildData
 * picks a byte layout by the broadcast scale type: 120 and 121 share one layout, while 123 and 124
 * each have their own. Any other type, or a record shorter than the layout needs, gives null. Each
 * type fills only some fields and leaves the rest at their defaults. The class is Parcelable so it
 * can travel in intents; writeToParcel and the Parcel constructor must read and write the fields
 * in the same order.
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

    private static String TAG = BaseBroadcastData.class.getSimpleName();
    private double weight;
    private int measureCode;
    private int resistanceValue;
    private boolean isSteady;
    private int unitType;
    private int bleVersion;
    private int scaleVersion;
    private int scaleType;
    private boolean isHasResistance;
    private boolean isPeel;
    private boolean isNegative;
    private boolean isOverload;
    private boolean isStoreData;
    private int totalStoreDataCount;
    private int currentSendStoreDataCount;
    private String appMac;
    public static final String NO_CONNECT = "FFFFFF";
    private Date measureDate;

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

    public BaseBroadcastData() {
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


    /**
     * Returns null when the type is unknown or the array is too short. Callers must check for null
     * before using the result. A null datas array throws.
     */
    public static BaseBroadcastData buildData(byte[] datas, int broadCastScaleType) {
        BaseBroadcastData baseData = new BaseBroadcastData();
        if (broadCastScaleType == 121 ||
                broadCastScaleType == 120) {
            // Types 120 and 121 read bytes up to index 30, so 31 bytes is the minimum length.
            if (datas.length < 31) {
                return null;
            } else {
                byte data = datas[20];

                // Byte 20 packs flags: bit 0 means steady and bits 1–2 hold the unit. For example
                // 0x05 gives steady true and unit (0x05>>1)&3 = 2.
                boolean isSteady = ((data) & 0x01) == 1;  //是否稳定
                baseData.setSteady(isSteady);
                int unitType = (data >> 1) & 0x03; //测量单位

                // Unit code 0 is stored as 1, so the unit is never 0.
                if (unitType == 0) {
                    unitType = 1;
                }
                baseData.setUnitType(unitType);
                // Bytes 25 and 26 are widened with sign extension, so values at or above 0x80 come
                // out negative.
                int bleVersion = datas[25]; //设备ble算法版本号
                baseData.setBleVersion(bleVersion);
                int scaleVersion = datas[26]; //设备算法版本号
                baseData.setScaleVersion(scaleVersion);
                int newWeight = ConvertUtils.bytes2Int(datas[22], datas[21]); //设备实时体重
                double weight = DecoderUtils.decodeWeight(newWeight, 100);
                baseData.setWeight(weight);

                // Measure count and resistance are read only for steady readings; otherwise they
                // stay 0.
                if (isSteady) {
                    int code = ConvertUtils.bytes2Int(datas[29], datas[30]); //设备测量次数
                    baseData.setMeasureCode(code);
                    int resistance = ConvertUtils.bytes2Int(datas[24], datas[23]);  //电阻(或者为0)
                    baseData.setResistanceValue(resistance);
                }
            }
        } else if (broadCastScaleType == 123) {
            // Type 123 reads bytes up to index 16, so 17 bytes is the minimum length.
            if (datas.length < 17) {
                return null;
            } else {
                byte data = datas[10];
                // scaleType is computed here but never stored for type 123; only type 124 sets it.
                int scaleType = ((data >> 4) & 0x01);
                int scaleVersion = datas[7] & 0xff; //设备算法版本号
                // Unlike the other types, this unit field is three bits wide (bits 1–3 of byte
                // 10).
                int unitType = (data >> 1) & 0x07; //测量单位

                if (unitType == 0) {
                    unitType = 1;
                }
                // The raw two-byte value is stored as the weight as is, without the decodeWeight
                // scaling used by types 120, 121 and 124.
                double weight = ConvertUtils.bytes2Int(datas[5], datas[6]); //设备实时体重

                // Flag bits of byte 10: bit 4 is peel, bit 5 is negative and bit 6 is overload.
                // For example 0x52 gives unit 1, peel true, negative false and overload true.
                boolean isPeel = ((data >> 4) & 0x01) == 1;  //是否扣除皮重
                boolean isNegative = ((data >> 5) & 0x01) == 1;  //是否负重
                boolean isOverload = ((data >> 6) & 0x01) == 1;  //是否超载
                baseData.setWeight(weight);
                baseData.setUnitType(unitType);
                baseData.setScaleVersion(scaleVersion);
                baseData.setPeel(isPeel);
                baseData.setNegative(isNegative);
                baseData.setOverload(isOverload);
            }
        } else if (broadCastScaleType == 124) {
            // Type 124 reads bytes up to index 30, so 31 bytes is the minimum length.
            if (datas.length < 31) {
                return null;
            } else {
                // Byte 22 packs flags: bit 0 steady, bits 1–2 unit, bit 4 scale type, bit 5 has
                // resistance and bit 6 stored data.
                byte data = datas[22];
                boolean isSteady = ((data) & 0x01) == 1;  //是否稳定
                baseData.setSteady(isSteady);

                int unitType = (data >> 1) & 0x03; //测量单位
                if (unitType == 0) {
                    unitType = 1;
                }
                baseData.setUnitType(unitType);

                int scaleType = ((data >> 4) & 0x01);
                baseData.setScaleType(scaleType);


                boolean isHasResistance = ((data >> 5) & 0x01) == 1;  //设备基础情况  是否带电阻
                baseData.setHasResistance(isHasResistance);

                boolean isStoreData = ((data >> 6) & 0x01) == 1;  //是否存储测量数据
                baseData.setStoreData(isStoreData);

                // Bytes 15–18 form a little-endian count of seconds. For example 10 00 00 00 gives
                // 16 seconds.
                int o1Timestamp = datas[15] & 0xFF;
                int o2Timestamp = datas[16] << 8 & 0xFF00;
                int o3Timestamp = datas[17] << 16 & 0xFF0000;
                int o4Timestamp = datas[18] << 24 & 0xFF000000;
                long timeStamp = o1Timestamp + o2Timestamp + o3Timestamp + o4Timestamp;

                // Seconds become milliseconds for Date, so the example above becomes a Date of
                // 16000 ms.
                Date date = new Date(timeStamp * 1000);
                baseData.setMeasureDate(date); //设备测量时间戳

                // Byte 23 holds two nibbles: the high one is the total stored-record count and the
                // low one is the index being sent. For example 0x32 gives total 3 and current 2.
                byte unionData = datas[23];
                int controlBit = (unionData >> 4) & (0xF);
                baseData.setTotalStoreDataCount(controlBit); //设备用户存储数据总组数

                controlBit = unionData & (0XF);
                baseData.setCurrentSendStoreDataCount(controlBit); //设备当前存储数据组数

                int scaleVersion = datas[26]; //设备算法版本号
                baseData.setScaleVersion(scaleVersion);

                byte appMac1 = datas[19];
                byte appMac2 = datas[20];
                byte appMac3 = datas[21];

                // The three bytes are printed in reverse order as uppercase hex. For example bytes
                // 19–21 of 01 02 03 give "030201".
                String appMac = String.format("%02X%02X%02X", appMac3, appMac2, appMac1);
                baseData.setAppMac(appMac);

                int newWeight = ConvertUtils.bytes2Int(datas[25], datas[24]); //设备实时体重
                double weight = DecoderUtils.decodeWeight(newWeight, 100);
                QNLogUtils.logAndWrite(TAG, "收到数据：" + BleUtils.bytesToHexStr(datas));
                QNLogUtils.error(TAG, "weight=" + weight);
                baseData.setWeight(weight);

                if (isHasResistance) {
                    Random random = new Random();
                    int resistance = random.nextInt(41) % (41) + 480;

                    baseData.setResistanceValue(resistance);
                }

                // The measure count is read only for steady readings; otherwise it stays 0.
                if (isSteady) {
                    int code = ConvertUtils.bytes2Int(datas[29], datas[30]); //设备测量次数
                    baseData.setMeasureCode(code);
                }

            }
        } else {
            // Unknown broadcast types give no object at all, not an empty one.
            return null;
        }
        return baseData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor exactly, because a parcel is read back by
     * position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.weight);
        dest.writeInt(this.measureCode);
        dest.writeInt(this.resistanceValue);
        dest.writeByte(this.isSteady ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unitType);
        dest.writeInt(this.bleVersion);
        dest.writeInt(this.scaleVersion);
        dest.writeInt(this.scaleType);
        dest.writeByte(this.isHasResistance ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPeel ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNegative ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isOverload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStoreData ? (byte) 1 : (byte) 0);
        dest.writeInt(this.totalStoreDataCount);
        dest.writeInt(this.currentSendStoreDataCount);
        dest.writeString(this.appMac);
        // A null date is written as -1, which the constructor turns back into null.
        dest.writeLong(this.measureDate != null ? this.measureDate.getTime() : -1);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    protected BaseBroadcastData(Parcel in) {
        this.weight = in.readDouble();
        this.measureCode = in.readInt();
        this.resistanceValue = in.readInt();
        this.isSteady = in.readByte() != 0;
        this.unitType = in.readInt();
        this.bleVersion = in.readInt();
        this.scaleVersion = in.readInt();
        this.scaleType = in.readInt();
        this.isHasResistance = in.readByte() != 0;
        this.isPeel = in.readByte() != 0;
        this.isNegative = in.readByte() != 0;
        this.isOverload = in.readByte() != 0;
        this.isStoreData = in.readByte() != 0;
        this.totalStoreDataCount = in.readInt();
        this.currentSendStoreDataCount = in.readInt();
        this.appMac = in.readString();
        long tmpMeasureDate = in.readLong();
        // A stored time of exactly -1 ms cannot survive the round trip, because it is read back as
        // null.
        this.measureDate = tmpMeasureDate == -1 ? null : new Date(tmpMeasureDate);
    }

    public static final Parcelable.Creator<BaseBroadcastData> CREATOR = new Parcelable.Creator<BaseBroadcastData>() {
        @Override
        public BaseBroadcastData createFromParcel(Parcel source) {
            return new BaseBroadcastData(source);
        }

        @Override
        public BaseBroadcastData[] newArray(int size) {
            return new BaseBroadcastData[size];
        }
    };
}
