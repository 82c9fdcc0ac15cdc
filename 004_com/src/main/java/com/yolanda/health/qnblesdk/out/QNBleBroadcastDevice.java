/*
 * Holds one scale's broadcast reading decoded from an advertisement, and turns a finished reading
 * into body data for a user. buildData stores the context, and parseScanResult picks one of two
 * payload layouts by the scale type. It fills the identity fields, weight, unit, completion flag,
 * measure code and resistance, and saves the scale's unit into the shared ConfigManager on each
 * decoded scan. generateScaleData then needs a completed reading and the kept ScanResult. syncUnit
 * uses the context from buildData for its local broadcast, so buildData must run first.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.mapping.CodeMapper;
import com.yolanda.health.qnblesdk.mapping.ConfigManager;
import com.yolanda.health.qnblesdk.utils.LogUtils;
import com.yolanda.health.qnblesdk.utils.ScaleMethod;

import java.util.Date;

/**
 * 大类：广播设备
 * 功能：保存广播设备的测量数据，测量完成后调用generateScaleData()方法生成测量数据
 */
public class QNBleBroadcastDevice implements Parcelable {
    private final String logTag = QNBleBroadcastDevice.class.getSimpleName();
    private String mac;
    private String name;
    private String modeId;
    private String bluetoothName;
    private int rssi;
    private Boolean supportUnitChange;//是否支持修改计量单位
    private int unit;//计量单位
    private double weight;//当前重量
    private boolean complete;
    private int measureCode;//测量码
    /**
     * Kept from the last parsed scan; generateScaleData refuses to build data while it is null and
     * rebuilds the device description from it.
     */
    private ScanResult scanResult;
    /**
     * Passed to the body calculation as the 50 resistance; it stays 0 until a completed long
     * payload or any compact payload is decoded.
     */
    private int resistanceValue;
    /**
     * Set by buildData and used by syncUnit to reach LocalBroadcastManager.
     */
    private Context context;
    /**
     * 修改单位的广播
     */
    public static final String ACTION_UPDATE_UNIT = "ACTION_UPDATE_UNIT";
    /**
     * 修改单位数据的extra key
     */
    public static final String EXTRA_UPDATE_UNIT_DATA = "EXTRA_UPDATE_UNIT_DATA";

    /**
     * Leaves every field at its default, so supportUnitChange is null until a scan is parsed,
     * which syncUnit treats as unsupported.
     */
    public QNBleBroadcastDevice() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; scanResult, resistanceValue and
     * context are not in the parcel, so a copy built here keeps them null or 0 and its
     * generateScaleData stops at the scanResult check.
     */
    protected QNBleBroadcastDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        unit = in.readInt();
        weight = in.readDouble();
        complete = in.readByte() != 0;
        measureCode = in.readInt();
    }

    public static final Creator<QNBleBroadcastDevice> CREATOR = new Creator<QNBleBroadcastDevice>() {
        @Override
        public QNBleBroadcastDevice createFromParcel(Parcel in) {
            return new QNBleBroadcastDevice(in);
        }

        @Override
        public QNBleBroadcastDevice[] newArray(int size) {
            return new QNBleBroadcastDevice[size];
        }
    };

    /**
     * 获取蓝牙Mac
     *
     * @return 蓝牙Mac mac
     */
    public String getMac() {
        return mac;
    }

    /**
     * 获取设备名字
     *
     * @return 设备名字 name
     */
    public String getName() {
        return name;
    }

    /**
     * 获取设备唯一标识
     *
     * @return 设备唯一标识 modeId
     */
    public String getModeId() {
        return modeId;
    }

    /**
     * 获取蓝牙广播名
     *
     * @return 蓝牙广播名 bleName
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 信号强度
     *
     * @return 信号强度 rssi
     */
    public int getRSSI() {
        return rssi;
    }

    /**
     * 是否支持修改单位
     *
     * @return true:支持修改，false:不支持修改
     */

    public Boolean getSupportUnitChange() {
        return supportUnitChange;
    }

    /**
     * 获取秤上单位
     *
     * @return 秤上单位
     */
    public int getUnit() {
        return unit;
    }

    /**
     * 获取测量出的体重
     *
     * @return 测量出的体重 weight
     */

    public double getWeight() {
        return weight;
    }

    /**
     * 测量是否完成
     *
     * @return 测量是否完成 measureCompleted
     */

    public boolean isComplete() {
        return complete;
    }

    /**
     * 测量码
     *
     * @return 测量码
     */
    public int getMeasureCode() {
        return measureCode;
    }

    /**
     * 生成测量数据，测量未完成时返回null
     *
     * @param user     the user
     * @param callback the callback
     * @return qN scale data
     */
    public QNScaleData generateScaleData(QNUser user, QNResultCallback callback) {
        // Checks run in a fixed order, and each failure reports through callback and returns null:
        // a null user and a missing scan result give the illegal-argument code, an unfinished
        // reading gives the incomplete code. callback is called on every path, so it must not be
        // null.
        if (null == user) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            LogUtils.error(logTag, "generateScaleData(),QNUser为null");
            return null;
        }
        if (!complete) {
            callback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(),
                    CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            LogUtils.error(logTag, "generateScaleData(),未完成测量");
            return null;
        }
        if (null == scanResult) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            LogUtils.error(logTag, "generateScaleData(),scanResult未获取数据");
            return null;
        }
        // The measure time is taken now rather than from the scan, the second resistance is 0 and
        // hasMeasured is false.
        BleScaleData scaleData = buildScaleData(weight, System.currentTimeMillis(), resistanceValue, 0, false);

        BleUser bleUser = user.toBleUser(user);

        ScaleMeasuredBean scaleMeasuredBean = buildMeasuredBean(scaleData, bleUser);
        // generate() combines the raw weight and resistance with the user, and convertData maps
        // that data into the public result.
        BleScaleData data = scaleMeasuredBean.generate().getData();
        QNBleDevice bleDevice = new QNBleDevice();
        // A fresh QNBleDevice is filled from the kept scan result so the result carries the
        // scale's mac, model and name.
        QNScaleData qnScaleData = new QNScaleData().convertData(bleDevice.getBleDevice(scanResult), data, user);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        LogUtils.debug(logTag, "generateScaleData(),数据生成成功");
        LogUtils.debug(logTag, toString());

        return qnScaleData;
    }


    /**
     * 设置秤上单位
     *
     * @param unit     单位，取值0~3
     * @param callback the callback
     */

    public void syncUnit(int unit, QNResultCallback callback) {
        // Only 0 to 3 are accepted; for example 4 or -1 reports the illegal-argument code and
        // nothing is saved or broadcast.
        if (unit != 0
                && unit != 1
                && unit != 2
                && unit != 3) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            LogUtils.error(logTag, "syncUnit(),unit=" + unit);
            return;
        }
        // Boolean.TRUE.equals treats null the same as false, so a device whose scan never marked
        // unit change support is rejected here.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            callback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(),
                    CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            LogUtils.error(logTag, "不支持修改广播秤单位");
            return;
        }
        QNConfig config = new QNConfig();
        config.setUnit(CodeMapper.toBitMask(unit));
        ConfigManager.getInstance().saveConfig(config);
        // The caller hears OK before the broadcast is sent.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

        // Receivers get this device as a Parcelable extra, holding only the fields that
        // writeToParcel writes.
        Intent intent = new Intent(QNBleBroadcastDevice.ACTION_UPDATE_UNIT);
        intent.putExtra(QNBleBroadcastDevice.EXTRA_UPDATE_UNIT_DATA, this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        LogUtils.debug(logTag, "syncUnit(),设置成功");
    }

    /**
     * 构造跟BleScaleData对象
     */
    private BleScaleData buildScaleData(double weight, long measureTime, int resistance50,
                                        int resistance500, boolean hasMeasured) {
        BleScaleData convertData = new BleScaleData();
        convertData.setHasMeasured(hasMeasured);
        convertData.setWeight(weight);
        convertData.setMeasureTime(new Date(measureTime));
        convertData.setResistance50(resistance50);
        convertData.setResistance500(resistance500);
        convertData.setTrueResistance50(resistance50);
        convertData.setTrueResistance500(resistance500);
        convertData.setMac(mac);
        convertData.setMethod(ScaleMethod.fromModelId(modeId).getMethod());
        return convertData;
    }

    /**
     * 构造ScaleMeasuredBean对象
     */
    private ScaleMeasuredBean buildMeasuredBean(BleScaleData convertData, BleUser bleUser) {
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(convertData);
        scaleMeasuredBean.setUser(bleUser);
        return scaleMeasuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ten values in a fixed order that the Parcel constructor mirrors; supportUnitChange goes
     * through writeValue so that null survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeValue(supportUnitChange);
        dest.writeInt(unit);
        dest.writeDouble(weight);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(measureCode);
    }

    /**
     * 构建，在扫描设备后回调中调用
     */
    public void buildData(Context context, ScanResult scanResult) {
        this.context = context;
        //广播设备有两种数据格式，这里适配
        parseScanResult(scanResult);
    }

    /**
     * Types 120 and 121 share the longer layout and differ only in marking unit change support;
     * 122 uses the compact layout; any other type leaves the object unchanged.
     */
    private void parseScanResult(ScanResult scanResult) {
        byte[] scanRecord = scanResult.getScanRecord().getBytes();
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (type == 120) {
            applyScanResult(scanResult, false);
            parseMeasurePayload(scanRecord);
        } else if (type == 121) {
            //支持修改单位
            applyScanResult(scanResult, true);
            parseMeasurePayload(scanRecord);
        } else if (type == 122) {
            applyScanResult(scanResult, false);
            parseCompactPayload(scanRecord);
        }
    }

    /**
     * The Bluetooth name prefers the device's own name and falls back to the advertised local name
     * when that is null.
     */
    private void applyScanResult(ScanResult scanResult, boolean supportUnitChange) {
        this.scanResult = scanResult;
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = ScaleMethod.fromModelId(modeId).getName();
        String name = scanResult.getDevice().getName();
        if (name == null) {
            name = scanResult.getTruthLocalName();
        }
        this.bluetoothName = name;
        this.rssi = scanResult.getRssi();
        this.supportUnitChange = supportUnitChange;
    }

    private void parseMeasurePayload(byte[] scanRecord) {
        // Payloads shorter than 31 bytes are ignored and keep the previous values. Byte 20 holds
        // the completion flag in bit 0 and the unit in bits 1 and 2; for example 0x05 gives
        // complete and unit 2, and a unit of 0 becomes 1.
        if (scanRecord.length < 31) return;
        byte b20 = scanRecord[20];
        boolean notifyComplete = (b20 & 0x01) == 1;
        this.unit = (b20 >> 1) & 0x03;
        if (this.unit == 0) this.unit = 1;
        QNConfig config = new QNConfig();
        config.setUnit(CodeMapper.toIndex(unit));
        ConfigManager.getInstance().saveConfig(config);
        // The weight passes bytes 22 and 21 in that order and is scaled by convertRawWeight from a
        // base of 100.
        int weightValue = ConvertUtils.bytes2Int(scanRecord[22], scanRecord[21]);
        this.weight = convertRawWeight(weightValue, 100);
        // Measure code and resistance are read only on a completed reading, so in-progress scans
        // keep values an earlier completed scan left.
        if (notifyComplete) {
            this.measureCode = ConvertUtils.bytes2Int(scanRecord[29], scanRecord[30]);
            this.resistanceValue = ConvertUtils.bytes2Int(scanRecord[24], scanRecord[23]);
            this.complete = true;
        } else {
            this.complete = false;
        }
    }

    private void parseCompactPayload(byte[] scanRecord) {
        // Payloads shorter than 17 bytes are ignored. Byte 10 uses the same bit layout as byte 20
        // of the longer format, weight comes from bytes 5 and 6, and the resistance is read on
        // every scan, complete or not.
        if (scanRecord.length < 17) return;
        // A Java byte is signed, so it is read unsigned and this resistance ranges from 0 to 255.
        // measureCode below ranges from -128 to 127.
        int resistance = scanRecord[7] & 0xFF;
        this.resistanceValue = resistance;
        byte b10 = scanRecord[10];
        this.unit = (scanRecord[10] >> 1) & 0x03;
        if (this.unit == 0) this.unit = 1;
        QNConfig config = new QNConfig();
        config.setUnit(CodeMapper.toIndex(unit));
        ConfigManager.getInstance().saveConfig(config);
        boolean notifyComplete = (b10 & 0x01) == 1;
        int weightValue = ConvertUtils.bytes2Int(scanRecord[5], scanRecord[6]);
        int decimal = 100;
        this.weight = convertRawWeight(weightValue, decimal);
        if (notifyComplete) {
            this.measureCode = scanRecord[4];
            this.complete = true;
        } else {
            this.complete = false;
        }
    }

    /**
     * 按基数换算体重值，大于250时逐次缩小10倍
     *
     * @param weightValue raw weight value from bytes
     * @param baseDecimal initial decimal
     */
    private double convertRawWeight(int weightValue, double baseDecimal) {
        // Divides by the base, then by 10 while above 250; for example 6540 gives 65.4, while
        // 60000 gives 600 and then 60. A value of exactly 250 is kept.
        double weight = weightValue / baseDecimal;
        while (weight > 250) {
            weight /= 10;
        }
        return weight;
    }


    @Override
    public String toString() {
        return "QNBleBroadcastDevice{" +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", modeId='" + modeId + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", RSSI=" + rssi +
                ", supportUnitChange=" + supportUnitChange +
                ", unit=" + unit +
                ", weight=" + weight +
                ", isComplete=" + complete +
                ", measureCode=" + measureCode +
                ", resistanceValue=" + resistanceValue +
                '}';
    }
}
