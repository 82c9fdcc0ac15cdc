/*
 * Holds one scale's advertisement as device details plus the latest weight reading, and turns a
 * steady reading into a QNScaleData for a given user. buildData must run first: it stores the
 * context, fills the device fields through updateFromScanResult, and parses the measurement
 * through updateFromBroadcastData. generateScaleData needs the complete flag and the stored
 * scanResult. syncUnit needs supportUnitChange to be TRUE and uses the stored context, mac and
 * modeId to start a new advertisement. Parsing and syncUnit both write the unit into the
 * process-wide ConfigManager configuration. Parceling carries only some fields, so a copy rebuilt
 * from a Parcel has no scanResult or context.
 */
package com.qn.device.out;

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
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.util.Date;

import app.config.ConfigManager;
import app.config.CodeConverter;
import app.util.ScaleConfig;

public class QNBleBroadcastDevice implements Parcelable {
    private final String tag = QNBleBroadcastDevice.class.getSimpleName();
    /**
     * Set by buildData and read only by syncUnit when it starts advertising.
     */
    private Context context;
    //设备信息
    private String mac;

    private String name;

    private String modeId;

    private String bluetoothName;

    private int rssi;
    /**
     * Stays null until buildData sees broadcast id 0x78 (false), 0x79 or 0x7c (true).
     */
    private Boolean supportUnitChange;

    //数据信息
    private int unit;
    /**
     * In the unit given by the unit field, as parsed from the latest advertisement.
     */
    private double weight;
    private boolean complete;
    /**
     * measureCode and resistanceValue are refreshed only by steady readings, so an unsteady
     * reading leaves the previous values in place.
     */
    private int measureCode;
    private int resistanceValue;

    /**
     * Needed by generateScaleData to build the QNBleDevice; it is not parceled.
     */
    private ScanResult scanResult;

    public QNBleBroadcastDevice() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either order
     * corrupts every value after the change.
     */
    protected QNBleBroadcastDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modeId = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        // readValue pairs with writeValue, so a null supportUnitChange survives the round trip.
        this.supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());

        this.unit = in.readInt();
        this.weight = in.readDouble();
        this.complete = in.readByte() != 0;
        this.measureCode = in.readInt();
    }


    private void updateFromScanResult(ScanResult scanResult, boolean supportUnitChange) {

        this.scanResult = scanResult;
        this.mac = scanResult.getMac();
        String internalModel = ScaleBleUtils.decodeInternalModel(scanResult);
        this.modeId = internalModel;
        // The display name comes from looking up the decoded internal model in ScaleConfig, not
        // from the advertised name.
        this.name = ScaleConfig.findModel(internalModel).getModel();
        String bluetoothName = scanResult.getDevice().getName();
        if (bluetoothName == null) {
            // Falls back to the local name from the scan record when the system device has no
            // name.
            bluetoothName = scanResult.getTruthLocalName();
        }
        this.bluetoothName = bluetoothName;
        this.rssi = scanResult.getRssi();
        this.supportUnitChange = supportUnitChange;


    }

    private void updateFromBroadcastData(byte[] scanRecords, int broadcastId) {
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(scanRecords, broadcastId);
        // An advertisement that cannot be parsed leaves every measurement field unchanged.
        if (baseBroadcastData == null) {
            return;
        }
        boolean isComplete = baseBroadcastData.isSteady();
        // The stored unit is an index from CodeConverter.toIndex, while syncUnit stores
        // CodeConverter.toBitFlag of its argument, so the two paths put different forms into
        // ConfigManager.
        this.unit = CodeConverter.toIndex(baseBroadcastData.getUnitType());
        QNConfig qnConfig = new QNConfig();
        qnConfig.setUnit(this.unit);
        // Every parsed advertisement pushes its unit into the shared ConfigManager configuration,
        // which affects later conversions in the process.
        ConfigManager.getInstance().setConfig(qnConfig);
        this.weight = baseBroadcastData.getWeight();

        if (isComplete) {
            this.measureCode = baseBroadcastData.getMeasureCode();
            this.resistanceValue =  baseBroadcastData.getResistanceValue();
            this.complete = true;
        } else {
            this.complete = false;
        }

    }


    /**
     * @return 获取设备的mac 地址
     */
    public String getMac() {
        return mac;
    }


    /**
     * @return 获取设备的名称
     */
    public String getName() {
        return name;
    }

    /**
     * @return 获取设备的modeId
     */
    public String getModeId() {
        return modeId;
    }

    /**
     * @return 获取设备的蓝牙广播名称
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 获取信号强度
     *
     * @return rssi值
     */
    public int getRSSI() {
        return rssi;
    }

    /**
     * 获取设备是否支持更改单位
     *
     * @return true：支持 ，false：不支持
     */
    public Boolean getSupportUnitChange() {
        return supportUnitChange;
    }


    /**
     * 获取此次测量的单位，和{@link #weight}对应
     *
     * @return 测量的单位
     */
    public int getUnit() {
        return unit;
    }


    /**
     * 获取测量的体重
     *
     * @return 测量的体重
     */
    public double getWeight() {
        return weight;
    }

    /**
     * @return 测量是否完成
     */
    public boolean isComplete() {
        return complete;
    }


    /**
     * 获取测量完成时的测量码
     *
     * @return 测量码
     */
    public int getMeasureCode() {
        return measureCode;
    }

    /**
     * 获取测量结果，{@link  QNResultCallback#onResult(int, String)}会提供此次调用的结果 {@link  CheckStatus}
     *
     * @param user   QNUser对象，传入用户是为了结合用户信息转换测量结果
     * @param result 结果回调，{@link  CheckStatus}的code和msg见此回调
     * @return 根据QNUser, QNBleBroadcastDevice 生成测量结果，详情请参考{@link  QNScaleData}
     */
    public QNScaleData generateScaleData(QNUser user, QNResultCallback result) {
        // Checks run in a fixed order (user, then completeness, then scanResult), and each failure
        // reports through the callback and returns null.
        if (user == null) {
            result.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(tag, "generateScaleData(),QNUser为null");
            return null;
        }

        if (!complete) {
            result.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(), CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(tag, "generateScaleData(),未完成测量");
            return null;
        }
        if (scanResult == null) {
            result.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(tag, "generateScaleData(),scanResult未获取数据");
            return null;
        }


        // The measure time is the time of this call, not of the advertisement, and the 500
        // resistance is 0 with the fat-measured flag false.
        ScaleMeasuredBean measuredBean = buildMeasuredBean(buildBleScaleData(weight,
                System.currentTimeMillis(),
                resistanceValue,0,false), user.toBleUser(user, false));
        QNScaleData qnScaleData = new QNScaleData();
        BleScaleData bleScaleData;
        QNBleDevice bleDevice = new QNBleDevice().getBleDevice(scanResult);
        // When getMethod() is 1, the result keeps only weight, time, mac, method and BMI. All other
        // indicators are left at their defaults.
        if (bleDevice.getMethod() == 1) {
            measuredBean.generate();
            bleScaleData = new BleScaleData();
            bleScaleData.setWeight(measuredBean.getData().getWeight());
            bleScaleData.setMeasureTime(measuredBean.getData().getMeasureTime());
            bleScaleData.setMac( measuredBean.getData().getMac());
            bleScaleData.setMethod( measuredBean.getData().getMethod());
            bleScaleData.setBmi( measuredBean.getData().getBmi());
            QNLogUtils.log(tag,"体重秤，其他指标均为0");
        }else{
            // Otherwise the full generated result, with every indicator, is used as is.
            bleScaleData=measuredBean.generate().getData();
        }
        // Device type, raw data and user are combined into the returned object; OK is reported
        // only after this succeeds.
        qnScaleData = qnScaleData.convertData(bleDevice, bleScaleData, user);
        result.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(tag, "generateScaleData(),数据生成成功");
        QNLogUtils.log(tag, this.toString());
        return qnScaleData;
    }


    /**
     * 同步用户单位到广播内容中，再次广播后，获取到最新单位。
     *
     * @param unit             设置单位到设备中，取值为0、1、2、3
     * @param qnResultCallback 结果回调
     */
    public void syncUnit(int unit, QNResultCallback qnResultCallback) {
        // Only 0 to 3 are accepted; any other value is rejected before support is checked.
        if (unit != 0
                && unit != 1
                && unit != 2
                && unit != 3) {
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(tag, "syncUnit(),unit=" + unit);
            return;
        }
        // If buildData never saw broadcast id 0x78, 0x79 or 0x7c, supportUnitChange is null and
        // the change is reported as not supported.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            qnResultCallback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(), CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(tag, "不支持修改广播秤单位");
            return;
        }
        QNConfig qnConfig = new QNConfig();
        // The index is stored as a bit flag, and the advertisement later receives
        // UnitTransform.bleToBroadcast of that flag.
        qnConfig.setUnit(CodeConverter.toBitFlag(unit));
        ConfigManager.getInstance().setConfig(qnConfig);
        // OK is sent before advertising starts, and advertising success or failure is only logged,
        // never passed to the caller.
        qnResultCallback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNAdvertiseManager.getInstance(new AdvertiseStatusCallback() {
            @Override
            public void onStartSuccess() {
                QNLogUtils.log(tag, "AdvertiseStatusCallback(),设置成功");

            }

            @Override
            public void onStartFailure() {
                QNLogUtils.log(tag, "AdvertiseStatusCallback(),设置失败");

            }
        }).advertise(context, mac, modeId, UnitTransform.bleToBroadcast(qnConfig.getUnit()));
        QNLogUtils.log(tag, "syncUnit(),设置成功");
    }

    /**
     * The raw and true resistance fields get the same values, and mac and method come from this
     * device's stored mac and modeId.
     */
    private BleScaleData buildBleScaleData(double weight, long time,
                                          int resistance50,int resistance500, boolean isMeasureFat) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(isMeasureFat);
        data.setWeight(weight);
        data.setMeasureTime(new Date(time));
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(mac);
        data.setMethod(ScaleConfig.findModel(modeId).getMethod());
        return data;
    }

    private ScaleMeasuredBean buildMeasuredBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(data);
        measuredBean.setUser(user);
        return measuredBean;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag stays 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        // writeValue keeps a null Boolean distinct from false.
        dest.writeValue(this.supportUnitChange);

        dest.writeInt(this.unit);
        dest.writeDouble(this.weight);
        // The boolean is written as a single byte, 1 or 0, and the Parcel constructor treats any
        // nonzero byte as true.
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.measureCode);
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
     * 请传入标准的设备广播，由SDK判断是否有效
     *
     * @param context    上下文
     * @param scanResult 广播
     */
    public void buildData(Context context, ScanResult scanResult) {
        this.context = context;
        byte[] broadcastScanRecords = scanResult.getScanRecord().getBytes();
        // For an id other than 0x78, 0x79 or 0x7c the device fields are not updated, but the
        // record is still passed on to be parsed with that id.
        int broadcastId = ScaleBleUtils.checkScaleType(scanResult);
        if (broadcastId == 0x78) {
            updateFromScanResult(scanResult, false);
        } else if (broadcastId == 0x79 || broadcastId == 0x7c) {
            updateFromScanResult(scanResult, true);
        }
        updateFromBroadcastData(broadcastScanRecords, broadcastId);


    }

    @Override
    public String toString() {
        // Lists the fields, including resistanceValue, which is not parceled; generateScaleData
        // logs this string after a success.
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
