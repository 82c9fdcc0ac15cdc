/*
 * Turns a broadcast scale's advertisement into readable fields and, once a steady reading is
 * present, into a QNScaleData for a given user. buildData must run first: it stores the context
 * and scan result, fills identity fields for scale types 120, 121 and 124, and then parses the
 * advertised weight, unit and resistance. generateScaleData and syncUnit both read that state.
 * syncUnit also needs the context, mac and modeId captured by buildData to advertise a new unit.
 * Both buildData and syncUnit replace the global ConfigManager config with a fresh QNConfig that
 * holds only the unit. The context and scan result are not written to the Parcel, so a restored
 * copy cannot generate scale data.
 */
package com.qn.device.out;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.config.CodeConverter;
import app.config.ConfigManager;
import app.util.DeviceConfigCache;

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
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.util.Date;

/**
 * 提供给外部广播设备信息的JavaBean, 可直接转换为QNScaleData
 */
public class QNBleBroadcastDevice implements Parcelable {
    private final String logTag = QNBleBroadcastDevice.class.getSimpleName();
    /**
     * Set by buildData and used only by syncUnit, which hands it to QNAdvertiseManager; it is null
     * on an object restored from a Parcel.
     */
    private Context context;
    /**
     * Stays null until updateFromScanResult runs; generateScaleData reports ERROR_ILLEGAL_ARGUMENT
     * while it is null.
     */
    private ScanResult scanResult;

    private String mac;
    private String modelName;
    private String modeId;
    private String bluetoothName;
    private int rssi;

    /**
     * Boxed, so it is null until buildData assigns it; syncUnit treats null like false, and
     * writeValue lets null survive parcelling.
     */
    private Boolean supportUnitChange;
    private int unit;
    private double weight;
    private boolean complete;
    /**
     * measureCode and resistanceValue are filled only from a steady broadcast; an unsteady packet
     * leaves their earlier values in place.
     */
    private int measureCode;
    private int resistanceValue;

    public QNBleBroadcastDevice() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected QNBleBroadcastDevice(Parcel in) {
        mac = in.readString();
        modelName = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        unit = in.readInt();
        weight = in.readDouble();
        complete = in.readByte() != 0;
        measureCode = in.readInt();
    }

    public void buildData(Context context, ScanResult foundScanResult) {
        this.context = context;
        byte[] scanRecord = foundScanResult.getScanRecord().getBytes();
        int scaleType = ScaleBleUtils.checkScaleType(foundScanResult);
        // Type 120 marks the device as unable to change unit, while 121 and 124 mark it as able;
        // any other type skips updateFromScanResult, so on a new object scanResult and the
        // identity fields stay null.
        if (scaleType == 120) {
            updateFromScanResult(foundScanResult, false);
        } else if (scaleType == 121
                || scaleType == 124) {
            updateFromScanResult(foundScanResult, true);
        }

        // Runs for every scale type, so weight and unit can change even when the identity fields
        // were not set.
        parseBroadcastData(scanRecord, scaleType);
    }

    private void updateFromScanResult(ScanResult scanResult, boolean broadcastWrite) {
        this.scanResult = scanResult;
        mac = scanResult.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        // The display model comes from the cached model entry looked up by the decoded modeId.
        this.modelName = DeviceConfigCache.findModel(modeId).getModel();
        bluetoothName = scanResult.getDevice().getName();
        // When the Bluetooth device reports no name, this falls back to the local name carried in
        // the advertisement.
        if (bluetoothName == null) {
            bluetoothName = scanResult.getTruthLocalName();
        }
        rssi = scanResult.getRssi();
        supportUnitChange = broadcastWrite;
    }

    private void parseBroadcastData(byte[] scanRecord, int scaleType) {
        // A null result means the record could not be parsed for this type, and all reading fields
        // then keep their previous values.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecord, scaleType);
        if (baseBroadcastData == null) {
            return;
        }
        boolean steady = baseBroadcastData.isSteady();
        unit = CodeConverter.toIndex(baseBroadcastData.getUnitType());
        // The global config is replaced on every parsed packet, steady or not, with one holding
        // only this unit index.
        QNConfig config = new QNConfig();
        config.setUnit(unit);
        ConfigManager.getInstance().setConfig(config);
        weight = baseBroadcastData.getWeight();
        // A moving reading still updates weight but clears complete, so generateScaleData will
        // refuse it.
        if (!steady) {
            complete = false;
            return;
        }

        measureCode = baseBroadcastData.getMeasureCode();
        resistanceValue = baseBroadcastData.getResistanceValue();
        complete = true;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return modelName;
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
     * Checks run in a fixed order: a null user, then an incomplete measurement, then a missing
     * scan result. Each failure reports its code through the callback and returns null, so the
     * callback must be non-null on every path. On success the reading is stamped with the current
     * time and paired with the user's BleUser. It is then converted through ScaleMeasuredBean and
     * wrapped with a QNBleDevice rebuilt from the stored scan result.
     */
    public QNScaleData generateScaleData(QNUser qnUser, QNResultCallback qnResultCallback) {
        if (qnUser == null) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),QNUser为null");
            return null;
        }

        if (!complete) {
            qnResultCallback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(), CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),未完成测量");
            return null;
        }

        if (scanResult == null) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "generateScaleData(),scanResult未获取数据");
            return null;
        }

        // Only the broadcast resistance goes into the 50 slot; resistance500 is fixed at 0 and
        // hasMeasured at false.
        BleScaleData scaleData = createScaleData(
                weight,
                System.currentTimeMillis(),
                resistanceValue,
                0,
                false);

        BleUser user = qnUser.buildBleUser(qnUser);

        ScaleMeasuredBean measuredBean = createMeasuredBean(
                scaleData,
                user);

        QNScaleData qnScaleData = new QNScaleData().convertData(
                new QNBleDevice().getBleDevice(scanResult)
                , measuredBean.generate().getData()
                , qnUser);

        // OK is reported only after the conversion has produced a result.
        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(logTag, "generateScaleData(),数据生成成功");
        QNLogUtils.log(logTag, toString());
        return qnScaleData;
    }

    /**
     * Accepts unit codes 0 to 3 only. For example, unit 4 gives ERROR_ILLEGAL_ARGUMENT, and a
     * device whose supportUnitChange is false or null gives ERROR_NOSUPPORT_MODIFY. On a valid
     * call the config is replaced and OK is reported before advertising starts, so the callback
     * does not reflect whether the advertisement succeeds; that outcome is only logged.
     */
    public void syncUnit(int unit, QNResultCallback qnResultCallback) {
        if (unit != 0
                && unit != 1
                && unit != 2
                && unit != 3) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(logTag, "syncUnit(),unit=" + unit);
            return;
        }

        if (!Boolean.TRUE.equals(supportUnitChange)) {
            qnResultCallback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(), CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(logTag, "不支持修改广播秤单位");
            return;
        }
        QNConfig config = new QNConfig();
        // The index is stored as a bit flag in the config, and UnitTransform converts that flag
        // again for the advertisement.
        config.setUnit(CodeConverter.toBitFlag(unit));
        ConfigManager.getInstance().setConfig(config);
        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

        AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
            @Override
            public void onStartSuccess() {
                QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置成功");
            }

            @Override
            public void onStartFailure() {
                QNLogUtils.log(logTag, "AdvertiseStatusCallback(),设置失败");
            }
        };
        // Depends on the context, mac and modeId captured by buildData.
        QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(
                context,
                mac,
                modeId,
                UnitTransform.bleToBroadcast(config.getUnit()));

        QNLogUtils.log(logTag, "syncUnit(),设置成功");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(modelName);
        dest.writeString(modeId);
        dest.writeString(bluetoothName);
        dest.writeInt(rssi);
        dest.writeValue(supportUnitChange);
        dest.writeInt(unit);
        dest.writeDouble(weight);
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(measureCode);
    }

    @Override
    public String toString() {
        String sb = "QNBleBroadcastDevice" + "{" +
                ", mac='" + mac + '\'' +
                ", name='" + modelName + '\'' +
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
        return sb;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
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
     * Copies the same resistance into both the raw and the true fields, and takes the measurement
     * method from the model cache keyed by modeId.
     */
    private BleScaleData createScaleData(
            double weightKg,
            long measureTime,
            int resistance50,
            int resistance500,
            boolean measured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(measured);
        data.setWeight(weightKg);
        data.setMeasureTime(new Date(measureTime));
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(mac);
        data.setMethod(DeviceConfigCache.findModel(modeId).getMethod());
        return data;
    }

    private ScaleMeasuredBean createMeasuredBean(
            BleScaleData data,
            BleUser bleUser) {
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(data);
        measuredBean.setUser(bleUser);
        return measuredBean;
    }
}
