/*
 * Holds one broadcast-only scale reading decoded from an advertisement and turns a finished
 * reading into QNScaleData. buildData(Context, ScanResult) stores the context and fills the
 * identity fields for single and double broadcast types only. It then decodes weight, unit and
 * stability from the raw bytes, and each decode also writes the unit into the shared
 * QNConfigManager config. generateScaleData needs a non-null user, a steady reading and a stored
 * scanResult; it builds a measured bean from weight and resistance and converts it through a fresh
 * QNBleDevice. syncUnit runs only when supportUnitChange is TRUE; it updates the shared config and
 * then advertises the new unit using the stored context, MAC and modeId.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.config.Unit;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import java.util.Date;

public class QNBleBroadcastDevice implements Parcelable {
    private final String TAG = QNBleBroadcastDevice.class.getSimpleName();

    private String mac;

    private String name;

    private String modeId;

    //原始蓝牙名称
    private String bluetoothName;

    private int RSSI;

    /**
     * Boxed so it can stay null when initData never ran; writeValue and readValue keep that null
     * through a Parcel.
     */
    private Boolean supportUnitChange;

    //称端数据单位
    private int unit;

    private double weight;

    private boolean isComplete;

    private int measureCode;

    private int resistanceValue;

    /**
     * Set only by initData and not parcelled, so an instance read back from a Parcel fails the
     * scanResult check in generateScaleData.
     */
    private ScanResult scanResult;

    /**
     * Set by the public buildData and not parcelled; syncUnit passes it to the advertiser.
     */
    private Context context;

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
        return RSSI;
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
        return isComplete;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    //生成数据
    public QNScaleData generateScaleData(QNUser user, final QNResultCallback qnResultCallback) {
        // The checks run in this order: user, completeness, scanResult. Each failure reports its
        // status through the callback and returns null, so a null user is reported even when the
        // reading is also incomplete.
        if (null == user) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),QNUser为null");
            return null;
        }

        if (!isComplete) {
            qnResultCallback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(), CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),未完成测量");
            return null;
        }

        if (null == scanResult) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),scanResult未获取数据");
            return null;
        }

        // The measure time is the current time, not the scan time; resistance500 is 0 and the
        // measured flag is false.
        BleScaleData bleScaleData = buildData(weight, System.currentTimeMillis(), resistanceValue, 0, false);
        BleUser bleUser = user.toBleUser(user);
        ScaleMeasuredBean scaleMeasuredBean = buildBean(bleScaleData, bleUser);

        QNScaleData qnScaleData = new QNScaleData();
        // A fresh QNBleDevice is filled from the stored scan so the converted data carries that
        // device's fields.
        QNBleDevice qnBleDevice = new QNBleDevice();
        qnScaleData = qnScaleData.convertData(qnBleDevice.getBleDevice(scanResult), scaleMeasuredBean.generate().getData(), user);

        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(TAG, "generateScaleData(),数据生成成功");
        QNLogUtils.log(TAG, this.toString());
        return qnScaleData;
    }

    //修改单位
    public void syncUnit(int unit, final QNResultCallback qnResultCallback) {
        // Only codes 0 to 3 are accepted; for example, 4 returns ERROR_ILLEGAL_ARGUMENT before
        // support is checked.
        if (unit != 0 && unit != 1 && unit != 2 && unit != 3) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "syncUnit(),unit=" + unit);
            return;
        }
        // Requires buildData to have matched scale type 120 or 121. Otherwise supportUnitChange is
        // still null, which is reported as not supported.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            qnResultCallback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(), CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(TAG, "不支持修改广播秤单位");
            return;
        }
        QNConfig qnConfig = new QNConfig();
        // getRealUnit maps the 0 to 3 code before it is stored in the shared config.
        qnConfig.setUnit(com.yolanda.health.qnblesdk.config.Unit.getRealUnit(unit));
        QNConfigManager.getInstance().setQNConfig(qnConfig);

        //设置成功则直接回调
        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());

        if (null != qnConfig) {
            //传递Mac、ModeId和最新的单位进行广播
            QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
                @Override
                public void onStartSuccess() {
                    QNLogUtils.log(TAG, "AdvertiseStatusCallback(),设置成功");
                }

                @Override
                public void onStartFailure() {
                    QNLogUtils.log(TAG, "AdvertiseStatusCallback(),设置失败");
                }
            }).advertise(context, mac, modeId, UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        }

        QNLogUtils.log(TAG, "syncUnit(),设置成功");
    }


    /**
     * resistance50 is used both as the measured and the true 50 value, and likewise resistance500.
     */
    private BleScaleData buildData(double allWeight, long measureMills, int resistance50, int resistance500, boolean hasMeasuredResistance) {
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setHasMeasured(hasMeasuredResistance);
        bleScaleData.setWeight(allWeight);
        bleScaleData.setMeasureTime(new Date(measureMills));
        bleScaleData.setResistance50(resistance50);
        bleScaleData.setResistance500(resistance500);
        bleScaleData.setTrueResistance50(resistance50);
        bleScaleData.setTrueResistance500(resistance500);
        bleScaleData.setMac(mac);
        // The method is looked up by modeId, so initData must have set modeId first.
        bleScaleData.setMethod(QNFileDataUtils.getTargetDeviceData(modeId).getMethod());
        return bleScaleData;
    }

    private ScaleMeasuredBean buildBean(BleScaleData bleScaleData, BleUser bleUser) {
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(bleScaleData);
        scaleMeasuredBean.setUser(bleUser);
        return scaleMeasuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads; scanResult, context and
        // resistanceValue are left out.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.RSSI);
        dest.writeValue(this.supportUnitChange);
        dest.writeInt(this.unit);
        dest.writeDouble(this.weight);
        dest.writeByte(this.isComplete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.measureCode);
    }

    public QNBleBroadcastDevice() {
    }

    protected QNBleBroadcastDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.bluetoothName = in.readString();
        this.RSSI = in.readInt();
        this.supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.unit = in.readInt();
        this.weight = in.readDouble();
        this.isComplete = in.readByte() != 0;
        this.measureCode = in.readInt();
    }

    public static final Creator<QNBleBroadcastDevice> CREATOR = new Creator<QNBleBroadcastDevice>() {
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
     * decodeData runs for every scale type, so weight and unit can change even when the identity
     * fields were never filled.
     */
    public void buildData(Context context, ScanResult scanResult) {
        this.context = context;
        byte[] datas = scanResult.getScanRecord().getBytes();
        int scaleDeviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (scaleDeviceType == ScaleType.SCALE_BROADCAST_SINGLE) {
            initData(scanResult, false);
        } else if (scaleDeviceType == ScaleType.SCALE_BROADCAST_DOUBLE) {
            initData(scanResult, true);
        }
        //解码
        decodeData(datas);
    }

    private void initData(ScanResult scanResult, boolean supportChangeUnit) {
        this.scanResult = scanResult;
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        this.name = QNFileDataUtils.getTargetDeviceData(modeId).getModel();
        //系统缓存的名称为空时使用广播中的名称
        String deviceBluetoothName = scanResult.getDevice().getName();
        this.bluetoothName = deviceBluetoothName == null ? scanResult.getTruthLocalName() : deviceBluetoothName;
        this.RSSI = scanResult.getRssi();
        this.supportUnitChange = supportChangeUnit;
    }


    private void decodeData(byte[] datas) {
        // Always parsed with the double broadcast layout; a null result leaves all earlier values
        // unchanged.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(datas, ScaleType.SCALE_BROADCAST_DOUBLE);
        if (baseBroadcastData == null) {
            return;
        }
        boolean isSteady = baseBroadcastData.isSteady();
        // Each decoded advertisement overwrites the shared config's unit.
        this.unit = Unit.BleToConfigUnit(baseBroadcastData.getUnitType());
        QNConfig qnConfig = new QNConfig();
        qnConfig.setUnit(this.unit);
        QNConfigManager.getInstance().setQNConfig(qnConfig);
        this.weight = baseBroadcastData.getWeight();
        // An unsteady frame clears isComplete but keeps the last measureCode and resistanceValue.
        if (isSteady) {
            this.measureCode = baseBroadcastData.getMeasureCode();
            this.resistanceValue = baseBroadcastData.getResistanceValue();
            this.isComplete = true;
        } else {
            this.isComplete = false;
        }

    }


    /**
     * Reads fixed byte positions from the frame, so frames shorter than 17 bytes are ignored.
     */
    private void decodeNew(byte[] datas) {

        if (datas.length < 17) {
            return;
        }
        //电阻直接取值
        resistanceValue = datas[7];

        //获取状态字
        byte status = datas[10];

        // The unit sits in bits 1 and 2 of the status byte, and the steady flag sits in bit 0. For
        // example, status 0x05 gives unit 2 and a steady reading; a unit of 0 is treated as 1.
        int unitType = (status >> 1) & 3;

        if (unitType == 0) {
            unitType = 1;
        }

        this.unit = Unit.BleToConfigUnit(unitType);

        //统一使用sdk的单位
        QNConfig qnConfig = new QNConfig();
        qnConfig.setUnit(this.unit);
        QNConfigManager.getInstance().setQNConfig(qnConfig);

        //判断数据是否稳定
        boolean isSteady = (status & 1) == 1;
        //解码重量
        byte b1 = datas[5];
        byte b2 = datas[6];

        // Bytes 5 and 6 are combined by bytes2Int and then divided by 100 in decodeWeight.
        int rawWeight = ConvertUtils.bytes2Int(b1, b2);

        this.weight = decodeWeight(rawWeight, 100);

        if (isSteady) {
            //稳定
            this.measureCode = datas[4];
            this.isComplete = true;
        } else {
            //不稳定
            this.isComplete = false;
        }


    }

    /**
     * Divides by wg, then divides by 10 while the result is above 250. For example, centerG 30000
     * with wg 100 gives 300, which becomes 30.0.
     */
    private double decodeWeight(int centerG, double wg) {
        double weight = centerG / wg;

        while (weight > 250.00) {
            weight = weight / 10.00;
        }

        return weight;
    }

    /**
     * Includes resistanceValue, but leaves out scanResult and context.
     */
    @Override
    public String toString() {
        return "QNBleBroadcastDevice{" +
                "" +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", modeId='" + modeId + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", RSSI=" + RSSI +
                ", supportUnitChange=" + supportUnitChange +
                ", unit=" + unit +
                ", weight=" + weight +
                ", isComplete=" + isComplete +
                ", measureCode=" + measureCode +
                ", resistanceValue=" + resistanceValue +
                '}';
    }
}
