/*
 * Keeps the raw inputs of a saved measurement (weight, time, device, both resistances and heart
 * rate) and recomputes a full QNScaleData from them for a given user. It is filled either from a
 * live reading by getStoreData, or from caller values checked against a decrypted hmac by
 * buildStoreData. setUser must then be called before generateScaleData. That method picks a
 * calculation method from the user's shape and goal, runs ScaleMeasuredBean on a new BleScaleData
 * and passes the result to QNScaleData.convertData.
 */
package com.yolanda.health.qnblesdk.out;

import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.utils.ShapeGoalUtils;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于根据保存的数据重新构建测量数据
 */
public class QNScaleStoreData {
    //保存数据的体重
    private double weight;
    //保存数据的测量时间
    private Date measureTime;
    //保存数据的mac地址
    private String mac;
    //保存50阻抗
    private int resistance50;
    //保存500阻抗
    private int resistance500;

    //保存数据的心率
    private int heartRate;
    //保存数据的设备
    private QNBleDevice bleDevice;
    //保存的用户信息
    private QNUser user;
    //是否是秤上已注册用户的数据
    private boolean hasUser;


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

    /**
     * 设置用户
     *
     * @param qnUser 设置user
     */

    public void setUser(QNUser qnUser) {
        // Must be called before generateScaleData, which returns null while no user is set.
        this.user = qnUser;
    }


    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    /**
     * 根据之前的测量数据
     * 构建新的测量数据
     *
     * @return 新生成的测量数据
     */
    public QNScaleData generateScaleData() {
        // Failures in this method are reported only by a log line and a null result; there is no
        // callback, so callers check for null.
        if (user == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--\u8bf7\u5148\u8bbe\u7f6e\u7528\u6237\u8d44\u6599");
            return null;
        }
        //通过用户资料中的体型目标匹配method
        int method = ShapeGoalUtils.getShapeGoalCode(user.getUserShape(), user.getUserGoal());
        // -1 means the shape and goal pair matched no calculation method.
        if (method == -1) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--\u7528\u6237\u8d44\u6599\u4e2d\u5339\u914d\u7b97\u6cd5\u5931\u8d25");
            return null;
        }

        // Codes 0 and 10 are replaced by the device's protocol, so bleDevice must already be set
        // by getStoreData or buildStoreData. For example, a code of 10 becomes
        // bleDevice.getProtocol().
        if (method == 0 || method == 10) {
            //这两种方案使用当前设备的测量方式
            method = bleDevice.getProtocol();
        }

        // toBleUser returns null when the gender is not exactly "male" or "female".
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--\u8bbe\u7f6e\u7684\u7528\u6237\u8d44\u6599\u5f02\u5e38");
            return null;
        }
        //重新生成一个scaledata
        BleScaleData scaleData = new BleScaleData();
        //增加基础数据
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime);

        //增加阻抗数据
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        // Only one pair of resistances is stored, so the plain and true resistance fields receive
        // the same values.
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);

        //设置心率
        scaleData.setHeartRate(heartRate);
        //统计算法
        scaleData.setMethod(method);

        //重新计算获得测量数据
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        // The bean takes the rebuilt reading together with the user converted above.
        scaleMeasuredBean.setData(scaleData);
        scaleMeasuredBean.setUser(bleUser);

        //计算
        scaleMeasuredBean.generate();

        // A fresh QNScaleData is filled from the bean's data, so the stored measure time and
        // weight carry through to it.
        return new QNScaleData().convertData(bleDevice, scaleMeasuredBean.getData(), user);
    }


    /**
     * 设置保存的数据
     */
    public QNScaleStoreData getStoreData(BleScaleData bleScaleData, QNBleDevice qnBleDevice) {
        // Copies the reading's fields into this object and returns this. qnBleDevice must be
        // non-null because its mac is read at once.
        this.resistance50 = bleScaleData.getResistance50();
        this.resistance500 = bleScaleData.getResistance500();
        this.measureTime = bleScaleData.getMeasureTime();
        this.weight = bleScaleData.getWeight();

        //保存设备，获取设备信息
        this.bleDevice = qnBleDevice;
        this.mac = bleDevice.getMac();

        this.heartRate = bleScaleData.getHeartRate();

        return this;
    }

    /**
     * 构建数据
     *
     * @param weight          体重
     * @param measureTime     测量时间
     * @param mac             设备mac地址
     * @param hmac            加密字符串
     * @param qnResultCallback 保存结果回调
     * @return 构建失败 返回null
     */
    public QNScaleStoreData buildStoreData(final double weight, final Date measureTime,
                                              final String mac, final String hmac,
                                              final QNResultCallback qnResultCallback) {
        //验证加密信息
        String decrypt = EncryptUtils.decrypt(hmac);
        try {
            // The hmac here is decrypted JSON with keys weight, measure_time, mac, resistance_50,
            // resistance_500, heart_rate and model_id, a different layout from the hmac
            // QNScaleData builds. A missing key throws JSONException and takes the error path.
            JSONObject jsonObject = new JSONObject(decrypt);
            Double hWeight = jsonObject.getDouble("weight");
            String hMeasureTime = jsonObject.getString("measure_time");
            String hMac = jsonObject.getString("mac");
            int r50 = jsonObject.getInt("resistance_50");
            int r500 = jsonObject.getInt("resistance_500");
            int hr = jsonObject.getInt("heart_rate");
            String hModel_id = jsonObject.getString("model_id");

            // hWeight is unboxed and compared with exact double equality, so 70.0 against 70.00001
            // fails.
            if (hWeight != weight) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "\u4f53\u91cd\u4e0d\u4e00\u81f4,weight=" + weight + ",hWeight=" + hWeight);
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // The time is compared as a "yyyy-MM-dd HH:mm:ss" string in the default time zone.
            // Differences below one second therefore still match.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String measureString = simpleDateFormat.format(measureTime);

            if (!hMeasureTime.equalsIgnoreCase(measureString)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "\u4e0a\u4f20\u65f6\u95f4\u4e0d\u4e00\u81f4,measureTime=" + measureString + ",hMeaureTime=" + hMeasureTime);
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // The mac comparison ignores case, so "AA:BB" matches "aa:bb".
            if (!mac.equalsIgnoreCase(hMac)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "mac\u5730\u5740\u4e0d\u4e00\u81f4,mac=" + mac + ",hMac=" + hMac);
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // An empty model id is rejected because the device below is built from it.
            if (TextUtils.isEmpty(hModel_id)) {
                QNLogUtils.logAndWrite("QNScaleStoreData", "\u670d\u52a1\u5668\u8fd4\u56de\u8bbe\u5907\u578b\u53f7\u4e3a\u7a7a,hModel_id=" + hModel_id);
                qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return null;
            }

            // Fields change only after every check has passed, so a failed call leaves earlier
            // state as it was. The resistances and heart rate come from the hmac, not from the
            // caller.
            this.weight = weight;
            this.measureTime = measureTime;
            this.mac = mac;
            this.resistance50 = r50;
            this.resistance500 = r500;
            this.heartRate = hr;
            //创建新的设备
            this.bleDevice = new QNBleDevice().initWithModel(hModel_id, hmac);

            return this;
        } catch (JSONException e) {
           e.printStackTrace();
            // A parse failure is logged with the exception message and reported as
            // ERROR_ILLEGAL_ARGUMENT, and null is returned as in the mismatch cases.
            QNLogUtils.logAndWrite("QNScaleStoreData", "\u52a0\u5bc6\u5b57\u7b26\u4e32\u89e3\u6790\u9519\u8bef:" + e.getMessage());
            qnResultCallback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return null;
        }
    }
}
