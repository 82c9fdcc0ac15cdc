/*
 * Holds the readings of a scale that reports its weight inside BLE advertisements instead of over
 * a connection. buildData fills it from one scan result: for scan types 120 and 121 it also
 * records identity and whether the unit can be changed, and on every call it decodes the
 * advertised bytes into unit, weight and steady state. generateScaleData turns a steady reading
 * plus a user into QNScaleData, and syncUnit advertises a new unit back to the scale. Both
 * buildData and syncUnit replace the shared ConfigHolder config with one holding the unit.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.mapping.ConfigHolder;
import com.yolanda.health.qnblesdk.mapping.ValueConverter;
import com.yolanda.health.qnblesdk.support.DeviceConfig;

import java.util.Date;

public class QNBleBroadcastDevice implements Parcelable {

    private final String logTag = QNBleBroadcastDevice.class.getSimpleName();

    //设备的mac地址
    private String mac;

    //设备的名字
    private String name;

    //模块型号
    private String modeId;

    //广播包的名称
    private String bluetoothName;

    //广播包的RSSI，数值越小信号越弱
    private int rssi;

    //是否支持切换重量单位
    private Boolean supportUnitChange;

    //设备当前的重量单位
    private int unit;

    //体重，根据当前设置的单位，对应的返回体重
    private double weight;

    //标记当前称是否完成测量
    private boolean complete;

    //抗干扰的信息标识
    private int measureCode;

    /**
     * Resistance from the latest steady packet. generateScaleData passes it as the 50 resistance,
     * and it is not written to a parcel.
     */
    private int resistanceValue;

    /**
     * Stored by buildData and later handed to the advertise call in syncUnit. It is null until
     * buildData has run.
     */
    private Context context;

    /**
     * Scan result last accepted as type 120 or 121. generateScaleData needs it to build the
     * QNBleDevice part of the result, so it refuses to run while this is null.
     */
    private ScanResult scanResult;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getModeId() {
        return modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRSSI() {
        return rssi;
    }

    public Boolean getSupportUnitChange() {
        return supportUnitChange;
    }

    public int getUnit() {
        return unit;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isComplete() {
        return complete;
    }


    public int getMeasureCode() {
        return measureCode;
    }

    /**
     * Checks run in this order: user, completed measurement, scan result. The first failure
     * reports its code to the callback and returns null. On success the callback gets OK before
     * the data is returned.
     */
    public QNScaleData generateScaleData(QNUser qnUser, QNResultCallback callback) {

        if (null == qnUser) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),QNUser为null");
            return null;
        }
        if (!complete) {
            callback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(),
                    CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),未完成测量");
            return null;
        }

        if (null == scanResult) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                    CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),scanResult未获取数据");
            return null;
        }
        // Fixed inputs for the calculation: the current time as measure time, resistanceValue as
        // the 50 value, 0 as the 500 value and hasMeasured false.
        ScaleMeasuredBean scaleMeasuredBean = buildMeasuredBean(buildBleScaleData(weight, System.currentTimeMillis(), resistanceValue, 0, false)
                , qnUser.toBleUser(qnUser));
        // A fresh QNBleDevice built from the stored scan supplies the device fields, and the
        // output of ScaleMeasuredBean.generate() supplies the body data.
        QNScaleData qnScaleData = new QNScaleData().convertData(new QNBleDevice().getBleDevice(scanResult)
                , scaleMeasuredBean.generate().getData()
                , qnUser);

        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(logTag, "generateScaleData(),数据生成成功");
        QNLogUtils.log(logTag, toString());
        return qnScaleData;
    }

    /**
     * Only units 0 to 3 are accepted. For example, 4 or -1 reports ERROR_ILLEGAL_ARGUMENT and
     * changes nothing.
     */
    public void syncUnit(int unit, QNResultCallback callback) {
       if (unit != 0
               && unit != 1
               && unit != 2
               && unit != 3) {
           callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                   CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
           QNLogUtils.error(logTag, "syncUnit(),unit=" + unit);
           return;
       }

        // supportUnitChange is set only by applyScanResult. It stays null, which is reported as
        // not supported, unless buildData first saw a type 120 or 121 scan.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            callback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(),
                    CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(logTag, "不支持修改广播秤单位");
            return;
        }

        // The new config stores the unit as ValueConverter.toBitMask(unit) and replaces the shared
        // one. applyBroadcastBytes instead stores a zero-based index there.
        QNConfig config = new QNConfig();
        config.setUnit(ValueConverter.toBitMask(unit));
        ConfigHolder.getInstance().setConfig(config);
        // OK is reported as soon as the config is stored. Whether the advertisement then starts
        // only shows in the log, through AdvertiseStatusCallback.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        if (null != config) {
            QNAdvertiseManager manager = QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                    QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置成功");
                }

                @Override
                public void onStartFailure() {
                    QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置失败");
                }
            });
            // The advertisement uses context, mac and modeId from the last buildData call, and the
            // stored unit converted by UnitTransform.bleToBroadcast.
            manager.advertise(context, mac, modeId, UnitTransform.bleToBroadcast(config.getUnit()));
        }

        QNLogUtils.log(logTag, "syncUnit(),设置成功");
    }

    /**
     * r fills both 50 resistance fields and r50 fills both 500 fields, so the raw and true values
     * are equal. The method comes from the model config looked up by modeId.
     */
    private BleScaleData buildBleScaleData(double weight, long measuredTime, int r, int r50,boolean isFormat) {
        BleScaleData scaleData = new BleScaleData();
        scaleData.setHasMeasured(isFormat);
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(new Date(measuredTime));
        scaleData.setResistance50(r);
        scaleData.setResistance500(r50);
        scaleData.setTrueResistance50(r);
        scaleData.setTrueResistance500(r50);
        scaleData.setMac(mac);
        scaleData.setMethod(DeviceConfig.findDeviceModel(modeId).getMethod());
        return scaleData;
    }

    private ScaleMeasuredBean buildMeasuredBean(BleScaleData originData, BleUser qnUser) {
        ScaleMeasuredBean mScaleMeasuredBean = new ScaleMeasuredBean();
        mScaleMeasuredBean.setData(originData);
        mScaleMeasuredBean.setUser(qnUser);
        return mScaleMeasuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        // writeValue keeps a null supportUnitChange null after reading, which a primitive write
        // could not.
        dest.writeValue(this.supportUnitChange);
        dest.writeInt(this.unit);
        dest.writeDouble(this.weight);
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.measureCode);
    }

    public QNBleBroadcastDevice() {
    }

    protected QNBleBroadcastDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        this.supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.unit = in.readInt();
        this.weight = in.readDouble();
        this.complete = in.readByte() != 0;
        this.measureCode = in.readInt();
    }

    public static final Parcelable.Creator<QNBleBroadcastDevice> CREATOR = new Parcelable.Creator<QNBleBroadcastDevice>() {

        @Override
        public QNBleBroadcastDevice createFromParcel(Parcel source) {
            return new QNBleBroadcastDevice(source);
        }

        @Override
        public QNBleBroadcastDevice[] newArray(int size) {
            return new QNBleBroadcastDevice[size];
        }
    };

    /**
     * Identity fields are replaced only for type 120 (unit fixed) and type 121 (unit changeable).
     * For any other type they keep their earlier values, but the advertised bytes are still
     * decoded.
     */
    public void buildData(Context context, ScanResult result) {

        this.context = context;
        // The scan record is read before the type check, so result and its scan record must be
        // non-null for every call.
        byte[] dataArray = result.getScanRecord().getBytes();
        int scaleClassic = ScaleBleUtils.checkScaleType(result);
        if (scaleClassic == 120) {
            applyScanResult(result, false);
        } else if (scaleClassic == 121) {
            applyScanResult(result, true);
        }
        applyBroadcastBytes(dataArray);

    }

    private void applyScanResult(ScanResult result, boolean supportUnitModify) {
        scanResult = result;
        mac = result.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(result);
        name = DeviceConfig.findDeviceModel(modeId).getName();
        String bluetoothName = result.getDevice().getName();
        // The device's own name is preferred, and the local name from the scan record is used only
        // when that name is null.
        this.bluetoothName = null == bluetoothName ? result.getTruthLocalName() : bluetoothName;
        rssi = result.getRssi();
        supportUnitChange = supportUnitModify;
    }

    private void applyBroadcastBytes(byte[] data) {

        // The bytes are always parsed with 121 as the second argument, whatever type was detected.
        // A null result leaves every decoded field as it was.
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 121);

        if (broadcastData == null) {
            return;
        }

        boolean isSteady = broadcastData.isSteady();

        // The unit is kept as a zero-based index and also put into a new shared QNConfig,
        // replacing whatever syncUnit stored there.
        unit = ValueConverter.toZeroBasedIndex(broadcastData.getUnitType());

        QNConfig config = new QNConfig();
        config.setUnit(unit);
        ConfigHolder.getInstance().setConfig(config);
        weight = broadcastData.getWeight();
        // Only a steady packet sets complete and refreshes measureCode and resistanceValue. An
        // unsteady packet clears complete but keeps the earlier values, while weight is updated in
        // both cases.
        if (isSteady) {
            complete = true;
            measureCode = broadcastData.getMeasureCode();
            resistanceValue = broadcastData.getResistanceValue();
        } else {
            complete = false;
        }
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
