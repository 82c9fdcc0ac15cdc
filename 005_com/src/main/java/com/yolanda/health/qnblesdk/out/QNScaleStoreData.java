/*
 * Holds one stored scale measurement (weight, time, two resistances, heart rate, MAC and source
 * device) and turns it into a QNScaleData. An instance is filled in one of two ways. getStoreData
 * copies it from a BleScaleData received from a device. buildStoreData decrypts a string with
 * EncryptUtils, parses it as JSON, and accepts it only if its weight, time and MAC match the
 * caller's values and it carries a model id. A user must then be set with setUser before
 * generateScaleData runs ScaleMeasuredBean.generate on the stored values and passes the result,
 * the user and the stored device to QNScaleData.convertData.
 */
package com.yolanda.health.qnblesdk.out;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;
import com.yolanda.health.qnblesdk.utils.SelfMethodUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QNScaleStoreData {


    private double weight;
    private Date measureTime;
    /**
     * Resistances and heart rate have no public setters; only getStoreData or buildStoreData fill
     * them.
     */
    private int resistance50;
    private int resistance500;
    private int heartRate;
    /**
     * Profile used to choose the algorithm and build the BleUser; it must be set through setUser
     * before generateScaleData is called.
     */
    private QNUser qnUser;
    private String mac;

    /**
     * Device the data belongs to, set by getStoreData or buildStoreData; generateScaleData reads
     * it for a fallback method and passes it on to convertData.
     */
    private QNBleDevice mQNBleDevice;

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setUser(QNUser qnUser) {
        this.qnUser = qnUser;
    }

    /**
     * 生成脂肪数据
     */
    public QNScaleData generateScaleData() {
        // Each failure path logs and returns null instead of throwing, so callers must check the
        // result for null.
        if (qnUser == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--请先设置用户资料");
            return null;
        }
        // matchMethod returns -1 when the user's shape and goal give no match, which ends the call
        // here.
        int method = SelfMethodUtils.matchMethod(qnUser.getUserShape(), qnUser.getUserGoal());
        if (method == -1) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--用户资料中匹配算法失败");
            return null;
        }
        // Methods 0 and 10 are replaced by the stored device's own method, so mQNBleDevice is read
        // on this path.
        if (method == 0 || method == 10) {
            method = mQNBleDevice.getMethod();
        }
        BleUser bleUser = qnUser.getBleUser(qnUser);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--设置的用户资料异常");
            return null;
        }

        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setMeasureTime(measureTime);
        bleScaleData.setResistance50(resistance50);
        bleScaleData.setResistance500(resistance500);
        // The raw and true resistance fields both start from the same stored values.
        bleScaleData.setTrueResistance50(resistance50);
        bleScaleData.setTrueResistance500(resistance500);
        bleScaleData.setHeartRate(heartRate);
        bleScaleData.setMethod(method);
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(bleScaleData);
        scaleMeasuredBean.setUser(bleUser);
        scaleMeasuredBean.generate();
        QNScaleData qnScaleData = new QNScaleData();
        // convertData fills and returns the new QNScaleData, which holds the items selected for
        // the stored device.
        qnScaleData = qnScaleData.convertData(mQNBleDevice ,scaleMeasuredBean.getData(), qnUser);
        return qnScaleData;
    }

    /**
     * Copies one measurement and its device into this object and returns this for chaining;
     * qnBleDevice is dereferenced for its MAC, so it must be non-null.
     */
    public QNScaleStoreData getStoreData(BleScaleData bleScaleData, QNBleDevice qnBleDevice) {
        this.resistance50 = bleScaleData.getResistance50();
        this.resistance500 = bleScaleData.getResistance500();
        this.measureTime = bleScaleData.getMeasureTime();
        this.weight = bleScaleData.getWeight();
        this.mQNBleDevice = qnBleDevice;
        this.mac = qnBleDevice.getMac();
        this.heartRate = bleScaleData.getHeartRate();
        return this;
    }

    /**
     * On any mismatch or parse error, reports ERROR_ILLEGAL_ARGUMENT through callback and returns
     * null; on success it returns this and does not call the callback.
     */
    public QNScaleStoreData buildStoreData(double weight, Date measureTime, String mac, String hmac,QNResultCallback callback) {
        String dataJson = EncryptUtils.decrypt(hmac);
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            // All seven keys are required: a missing key makes getDouble, getInt or getString
            // throw JSONException, which the catch below reports.
            Double hWeight = jsonObject.getDouble("weight");
            String hMeaureTime = jsonObject.getString("measure_time");
            String hMac = jsonObject.getString("mac");
            int hResistance_50 = jsonObject.getInt("resistance_50");
            int hResistance_500 = jsonObject.getInt("resistance_500");
            int hHeartRate = jsonObject.getInt("heart_rate");
            String hModel_id = jsonObject.getString("model_id");
            // hWeight is unboxed, so this is an exact double comparison: 60.0 against 60.05 fails,
            // as does any rounding difference.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            // The caller's Date is formatted to whole seconds in the default time zone and
            // compared as text, so milliseconds are ignored.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String measureTimeStr = format.format(measureTime);
            if (!hMeaureTime.equalsIgnoreCase(measureTimeStr)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "上传时间不一致,measureTime=" + measureTimeStr + ",hMeaureTime=" + hMeaureTime);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            if (!mac.equalsIgnoreCase(hMac)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "mac地址不一致,mac=" + mac + ",hMac=" + hMac);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            if (TextUtils.isEmpty(hModel_id)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "服务器返回设备型号为空,hModel_id=" + hModel_id);
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }
            // Weight, time and MAC are taken from the arguments, which match the decrypted ones
            // after the checks above; resistances and heart rate come only from the decrypted
            // JSON.
            this.weight = weight;
            this.measureTime = measureTime;
            this.mac = mac;
            this.resistance50 = hResistance_50;
            this.resistance500 = hResistance_500;
            this.heartRate = hHeartRate;
            QNBleDevice qnBleDevice = new QNBleDevice();
            // The device is rebuilt from the decrypted model id and the same encrypted string.
            qnBleDevice = qnBleDevice.getBleDevice(hModel_id, hmac);
            this.mQNBleDevice = qnBleDevice;
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite("QNScaleStoreData", "加密字符串解析错误:" + e.getMessage());
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }

    }
}
