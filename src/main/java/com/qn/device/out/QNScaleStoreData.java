/*
 * Holds one weigh-in (weight, time, device mac, impedance values and product flags) so a
 * body-composition result can be produced from it later. Data enters in one of three ways:
 * buildStoreData from a scale's stored BleScaleData, fillFrom from a measured BleScaleData, or
 * buildStoreData from a string, which NewUtils.jiem decodes and checks against a given weight,
 * time and mac. The first two also pack the fields into JSON and keep the NewUtils.jiam result in
 * hmac, which the third path reads back. generateScaleData then needs a user from setUser and
 * turns the fields into a QNScaleData. dataComplete decides whether setUser is refused and whether
 * the source BleScaleData is used as is.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.torvavio.ble.utils.NewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.util.UserShapeUtils;
import app.util.ScaleConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体重数据，仅有几个必须字段，其余字段用于生成对应的QNScaleData
 */

public class QNScaleStoreData {
    private static final String TAG = "QNScaleStoreData";


    private double weight;//体重
    private Date measureTime;//测量时间
    private String mac;//mac地址

    /**
     * Holds the string NewUtils.jiam returns for the JSON built in encryptStoreJson;
     * buildStoreData(BleScaleData, ...) and fillFrom both write it, and setHmac can replace it.
     */
    private String hmac;//加密后的字符串


    /**
     * Set from the source data in buildStoreData, and in fillFrom only when
     * ScaleConfig.isEncryptResEnabled() holds; generateScaleData never reads these and works from
     * the inner values.
     */
    private int resistance50;//50kHZ阻抗
    private int resistance500;//500kHZ阻抗
    /**
     * The inner values are written to the JSON as resistance_50/resistance_500 and read back from
     * those keys on restore, so the two paths stay symmetric.
     */
    private int innerResistance50;
    private int innerResistance500;
    private int heartRate;
    private double height;
    private QNBleDevice device;
    private QNUser user;//测量时的用户
    /**
     * When true, setUser is refused and generateScaleData converts sourceData directly instead of
     * recalculating.
     */
    private boolean dataComplete;
    /**
     * fillFrom keeps this only if dataComplete was already true when it ran.
     */
    private BleScaleData sourceData;//完整数据时的原始BleScaleData
    /**
     * 8电极20k及100k阻抗，用于计算8电极指标
     */
    private double resistanceRightArm20;
    private double resistanceLeftArm20;
    private double resistanceTrunk20;
    private double resistanceRightLeg20;
    private double resistanceLeftLeg20;

    private double resistanceRightArm100;
    private double resistanceLeftArm100;
    private double resistanceTrunk100;
    private double resistanceRightLeg100;
    private double resistanceLeftLeg100;

    /**
     * Derived from device.isSupportWifi() in both build paths; generateScaleData passes category
     * == 1 to calcEightData.
     */
    private int category;//产品类型 0:Wi-Fi产品 1:非Wi-Fi产品
    /**
     * Turned into a boolean for QNUser.toBleUser and written to the JSON as user_scale_flag.
     */
    private int userScaleFlag;//是否是用户秤 0:不是 1:是

    /**
     * Copied onto the QNScaleData and the ScaleMeasuredBean in generateScaleData.
     */
    private int protocolType;
    /**
     * Only buildStoreData(BleScaleData, ...) reads this, copying it into dataComplete, so
     * setHasUser has to be called before that method.
     */
    private boolean hasUser;//存储数据带有秤上的用户

    public QNScaleStoreData() {
    }

    /**
     * Only the 20 kHz left-arm value is tested: any value above zero, e.g. 350.0, selects the
     * eight-electrode paths, while 0 selects the two-frequency paths.
     */
    private boolean isEightElectrodeData() {
        return resistanceLeftArm20 > 0;
    }

    /**
     * Builds a JSON object from the given values plus the category field, passes its text to
     * NewUtils.jiam, stores the result in hmac and returns it.
     */
    private String encryptStoreJson(double weight, Date measureTime, String mac, int resistance50, int resistance500,
                                      int heartRate, String modelId, boolean eightElectrodeFlag, BleScaleData sourceData,
                                      int user_scale_flag) {
        String hmacResult = "";
        // Same pattern the restore path uses when the stored measure_time is a string, so both
        // sides must keep it in step.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        JSONObject json;
        try {
            json = new JSONObject();//以JSON对象形式存储后加密
            json.put("weight", weight);
            json.put("measure_time", sdf.format(measureTime));
            json.put("mac", mac);
            json.put("resistance_50", resistance50);
            json.put("resistance_500", resistance500);
            json.put("heart_rate", heartRate);
            json.put("model_id", modelId);
            json.put("eight_flag", eightElectrodeFlag ? 1 : 0);//是否是八电极版本
            json.put("category", category);
            json.put("user_scale_flag", user_scale_flag);//是否是用户秤
            // The ten segment values come from the sourceData argument rather than from this
            // object's fields, so the caller must pass the BleScaleData the fields were copied
            // from.
            if (eightElectrodeFlag) {
                json.put("res20_left_arm", sourceData.getResistanceLH20());
                json.put("res20_left_leg", sourceData.getResistanceLF20());
                json.put("res20_right_arm", sourceData.getResistanceRH20());
                json.put("res20_right_leg", sourceData.getResistanceRF20());
                json.put("res20_trunk", sourceData.getResistanceT20());

                json.put("res100_left_arm", sourceData.getResistanceLH100());
                json.put("res100_left_leg", sourceData.getResistanceLF100());
                json.put("res100_right_arm", sourceData.getResistanceRH100());
                json.put("res100_right_leg", sourceData.getResistanceRF100());
                json.put("res100_trunk", sourceData.getResistanceT100());
            }
            hmacResult = NewUtils.jiam(json.toString());
            this.hmac = hmacResult;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hmacResult;
    }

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

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public int getResistance50() {
        return resistance50;
    }


    public int getResistance500() {
        return resistance500;
    }

    /**
     * @param category 0:Wi-Fi产品 1:非Wi-Fi产品
     */
    protected void setCategory(int category) {
        this.category = category;
    }

    protected void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }

    /**
     * 完整的数据无需设置user
     * 该user用于generateScaleData()生成QNScaleData
     */
    public boolean setUser(QNUser user) {
        // Complete data already carries its user, so a later call is logged and rejected with
        // false.
        if (dataComplete) {
            QNLogUtils.logAndWrite(TAG, "完整的数据无需调用setUser");
            return false;
        }
        this.user = user;
        return true;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    protected int getProtocolType() {
        return protocolType;
    }

    protected void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    /**
     * 由秤上传的存储数据构建；带有用户的数据是完整的数据，可直接转换为QNScaleData
     */
    QNScaleStoreData buildStoreData(BleScaleData data, QNBleDevice device) {
        // Copies every field from the scale data, derives category and userScaleFlag from the
        // device, then fills hmac through encryptStoreJson.
        this.device = device;
        this.sourceData = data;
        this.weight = data.getWeight();
        this.measureTime = data.getMeasureTime();
        this.mac = device.getMac();
        this.resistance50 = data.getResistance50();
        this.resistance500 = data.getResistance500();
        this.innerResistance50 = data.getTrueResistance50();
        this.innerResistance500 = data.getTrueResistance500();
        this.heartRate = data.getHeartRate();
        this.height = data.getHeight();
        this.resistanceRightArm20 = data.getResistanceRH20();
        this.resistanceLeftArm20 = data.getResistanceLH20();
        this.resistanceTrunk20 = data.getResistanceT20();
        this.resistanceRightLeg20 = data.getResistanceRF20();
        this.resistanceLeftLeg20 = data.getResistanceLF20();
        this.resistanceRightArm100 = data.getResistanceRH100();
        this.resistanceLeftArm100 = data.getResistanceLH100();
        this.resistanceTrunk100 = data.getResistanceT100();
        this.resistanceRightLeg100 = data.getResistanceRF100();
        this.resistanceLeftLeg100 = data.getResistanceLF100();
        this.category = device.isSupportWifi() ? 0 : 1;
        this.userScaleFlag = device.isUserScale() ? 1 : 0;
        // The inner resistances, not resistance50/500, go into the JSON, matching what the restore
        // path reads back into innerResistance50/500.
        encryptStoreJson(weight, measureTime, mac, innerResistance50, innerResistance500, heartRate, device.getModeId(),
                isEightElectrodeData(), data, userScaleFlag);
        // Set last, from hasUser, so the flag reflects setHasUser calls made before this method.
        this.dataComplete = hasUser;
        return this;
    }

    /**
     * 完整的数据直接转换为QNScaleData
     * 否则根据体重和阻抗数据计算后生成QNScaleData
     * 注意：需要先调用setUser()设置user
     */
    public QNScaleData generateScaleData() {
        // Without a user there is nothing to calculate against, so the caller gets null after a
        // log line.
        if (user == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--请先设置用户资料");
            return null;
        }

        // The method is chosen in three steps: the user's shape and goal pick it, 0 and 10 are
        // replaced by the device's method, and a valid selfhood overrides both.
        int method = UserShapeUtils.getLevel(user.getUserShape(), user.getUserGoal());
        // -1 means the shape and goal could not be matched, and generation stops with null.
        if (method == -1) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--用户资料中匹配算法失败");
            //用户资料字段有误
            return null;
        }
        if (method == 0 || method == 10) {
            method = device.getMethod();
        }
        if (user.isSelfhoodValid()) {
            method = user.getSelfhood();
        }
        // A null BleUser means the user profile could not be converted, and generation stops with
        // null.
        BleUser bleUser = user.toBleUser(user, userScaleFlag == 1);
        if (bleUser == null) {
            QNLogUtils.logAndWrite("QNScaleData", "generateScaleData--设置的用户资料异常");
            return null;
        }
        // Both the plain and the "true" resistances are set to the inner values, so the
        // calculation sees the same pair whichever getter it uses.
        BleScaleData bleScaleData = new BleScaleData();
        bleScaleData.setWeight(weight);
        bleScaleData.setResistance50(innerResistance50);
        bleScaleData.setResistance500(innerResistance500);
        bleScaleData.setTrueResistance50(innerResistance50);
        bleScaleData.setTrueResistance500(innerResistance500);

        bleScaleData.setHeartRate(heartRate);
        bleScaleData.setMethod(method);
        bleScaleData.setHeight(height);
        bleScaleData.setMac(mac);
        bleScaleData.setMeasureTime(measureTime);

        bleScaleData.setResistanceRH20(resistanceRightArm20);
        bleScaleData.setResistanceLH20(resistanceLeftArm20);
        bleScaleData.setResistanceT20(resistanceTrunk20);
        bleScaleData.setResistanceRF20(resistanceRightLeg20);
        bleScaleData.setResistanceLF20(resistanceLeftLeg20);
        bleScaleData.setResistanceRH100(resistanceRightArm100);
        bleScaleData.setResistanceLH100(resistanceLeftArm100);
        bleScaleData.setResistanceT100(resistanceTrunk100);
        bleScaleData.setResistanceRF100(resistanceRightLeg100);
        bleScaleData.setResistanceLF100(resistanceLeftLeg100);

        QNScaleData qnScaleData = new QNScaleData();
        qnScaleData.setScaleProtocolType(getProtocolType());
        // Complete data skips the rebuilt bleScaleData entirely and converts the original scale
        // record with the chosen user.
        if (dataComplete && sourceData != null) {
            qnScaleData = qnScaleData.convertData(device, sourceData, user);
            return qnScaleData;
        }
        //根据阻抗值判断是否是8电极版本(20k左手)
        if (isEightElectrodeData()) {
            // category == 1 passes true for non-Wi-Fi products; the eight-electrode result is
            // converted without going through ScaleMeasuredBean.
            bleScaleData.calcEightData(bleUser, category == 1);
            qnScaleData = qnScaleData.convertData(device, bleScaleData, user);
            return qnScaleData;
        }

        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setScaleProtocolType(getProtocolType());
        scaleMeasuredBean.setData(bleScaleData);
        scaleMeasuredBean.setUser(bleUser);

        // generate() fills the indicators into the BleScaleData set above, which is read back
        // through getData().
        scaleMeasuredBean.generate();
        // When the device's method is 1, only weight, time, mac, method and BMI are copied to a
        // fresh BleScaleData, so every other indicator stays at its default.
        if (device.getMethod() == 1) {//体重秤
            bleScaleData = new BleScaleData();
            bleScaleData.setWeight(scaleMeasuredBean.getData().getWeight());
            bleScaleData.setMeasureTime(scaleMeasuredBean.getData().getMeasureTime());
            bleScaleData.setMac(scaleMeasuredBean.getData().getMac());
            bleScaleData.setMethod(scaleMeasuredBean.getData().getMethod());
            bleScaleData.setBmi(scaleMeasuredBean.getData().getBmi());
            QNLogUtils.log("QNScaleStorageData", "体重秤，其他指标均为0");
        } else {
            bleScaleData = scaleMeasuredBean.getData();
        }

        qnScaleData = qnScaleData.convertData(device, bleScaleData, user);
        return qnScaleData;
    }

    /**
     * 从测量得到的BleScaleData填充数据
     */
    QNScaleStoreData fillFrom(BleScaleData bleScaleData, QNBleDevice qnBleDevice) {

        // Prefers the plain resistances and falls back per frequency: if getResistance50() is 0
        // and getTrueResistance50() is 500, innerResistance50 becomes 500.
        innerResistance50 = bleScaleData.getResistance50();
        innerResistance500 = bleScaleData.getResistance500();
        if (innerResistance50 == 0) {
            innerResistance50 = bleScaleData.getTrueResistance50();
        }
        if (innerResistance500 == 0) {
            innerResistance500 = bleScaleData.getTrueResistance500();
        }
        measureTime = bleScaleData.getMeasureTime();
        weight = bleScaleData.getWeight();
        device = qnBleDevice;
        mac = device.getMac();
        heartRate = bleScaleData.getHeartRate();
        height = bleScaleData.getHeight();
        category = device.isSupportWifi() ? 0 : 1;
        userScaleFlag = device.isUserScale() ? 1 : 0;

        resistanceRightArm20 = bleScaleData.getResistanceRH20();
        resistanceLeftArm20 = bleScaleData.getResistanceLH20();
        resistanceTrunk20 = bleScaleData.getResistanceT20();
        resistanceRightLeg20 = bleScaleData.getResistanceRF20();
        resistanceLeftLeg20 = bleScaleData.getResistanceLF20();

        resistanceRightArm100 = bleScaleData.getResistanceRH100();
        resistanceLeftArm100 = bleScaleData.getResistanceLH100();
        resistanceTrunk100 = bleScaleData.getResistanceT100();
        resistanceRightLeg100 = bleScaleData.getResistanceRF100();
        resistanceLeftLeg100 = bleScaleData.getResistanceLF100();

        // Depends on setDataComplete(true) being called before this method; otherwise sourceData
        // is not replaced.
        if (dataComplete) {//完整的数据需要记录下来
            sourceData = bleScaleData;
        }

        // The public resistance50/500 are derived from weight and the inner values here; when the
        // switch is off they keep their previous values.
        if (ScaleConfig.isEncryptResEnabled()) {
            BleScaleData encryptedScaleData = new BleScaleData();
            resistance50 = encryptedScaleData.calcEncryptPublicResistance(weight, this.innerResistance50);
            resistance500 = encryptedScaleData.calcEncryptPublicResistance(weight, this.innerResistance500);
        }
        //生成加密字符串
        hmac = encryptStoreJson(weight, measureTime, mac, innerResistance50, innerResistance500, heartRate, qnBleDevice.getModeId(), isEightElectrodeData(), bleScaleData, userScaleFlag);
        return this;
    }


    /**
     * 解析加密字符串，与传入的体重、测量时间及mac校验一致后还原数据
     *
     * @param weight       当前体重
     * @param measureTime  当前测量时间
     * @param mac          设备mac
     */
    public QNScaleStoreData buildStoreData(double weight, Date measureTime, String mac, String encryptedStr, QNResultCallback callback) {
        // The decoded text must be a JSON object with weight, measure_time, mac, resistance_50,
        // resistance_500 and model_id, or a JSONException sends the flow to the final error
        // report.
        String decryptedJson = NewUtils.jiem(encryptedStr);
        try {
            JSONObject decryptedObj = new JSONObject(decryptedJson);
            Double hWeight = decryptedObj.getDouble("weight"); //获取原始体重数据，与客户端数据做对比
            Object hMeasureTime = decryptedObj.get("measure_time");//测量时间，字符串或秒数，做对比
            String hMac = decryptedObj.getString("mac");    // 获取原始mac地址 做对比
            int hResistance50 = decryptedObj.getInt("resistance_50");
            int hResistance500 = decryptedObj.getInt("resistance_500");
            int hHeartRate = decryptedObj.optInt("heart_rate");
            String hModelId = decryptedObj.getString("model_id");
            // Allows a gap of up to 0.5: a passed 70.0 against a stored 70.4 passes, against 70.6
            // it fails with ERROR_ILLEGAL_ARGUMENT.
            if (Math.abs(hWeight - weight) > 0.5) {
                QNLogUtils.logAndWrite(TAG, "体重不一致,weight=" + weight + ",hWeight=" + hWeight);
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            // The stored time's type picks the comparison format: a String is compared with the
            // formatted date, and any other type is compared with whole seconds.
            String className = hMeasureTime.getClass().getName();
            String measureTimeStr;

            if (className.equals("java.lang.String")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                measureTimeStr = sdf.format(measureTime);
            } else {
                // Integer division drops milliseconds, e.g. getTime() of 12,345 gives "12".
                measureTimeStr = String.valueOf(measureTime.getTime() / 1000);
            }
            if (!(String.valueOf(hMeasureTime).equalsIgnoreCase(measureTimeStr))) {
                QNLogUtils.logAndWrite(TAG, "上传时间不一致,measureTime=" + measureTimeStr + ",hMeaureTime=" + hMeasureTime);
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (!mac.equalsIgnoreCase(hMac)) {
                QNLogUtils.logAndWrite(TAG, "mac地址不一致,mac=" + mac + ",hMac=" + hMac);
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            if (TextUtils.isEmpty(hModelId)) {
                QNLogUtils.logAndWrite(TAG, "服务器返回设备型号为空,hModel_id=" + hModelId);
                CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
                return null;
            }
            //包含有八电极数据
            int eightFlag = decryptedObj.has("eight_flag") ? decryptedObj.getInt("eight_flag") : 0;
            if (eightFlag == 1) {
                // With eight_flag set to 1, a missing segment key throws JSONException, which ends
                // in the error callback.
                resistanceRightArm20 = decryptedObj.getDouble("res20_right_arm");
                resistanceLeftArm20 = decryptedObj.getDouble("res20_left_arm");
                resistanceTrunk20 = decryptedObj.getDouble("res20_trunk");
                resistanceRightLeg20 = decryptedObj.getDouble("res20_right_leg");
                resistanceLeftLeg20 = decryptedObj.getDouble("res20_left_leg");

                resistanceRightArm100 = decryptedObj.getDouble("res100_right_arm");
                resistanceLeftArm100 = decryptedObj.getDouble("res100_left_arm");
                resistanceTrunk100 = decryptedObj.getDouble("res100_trunk");
                resistanceRightLeg100 = decryptedObj.getDouble("res100_right_leg");
                resistanceLeftLeg100 = decryptedObj.getDouble("res100_left_leg");
            }
            // Weight, time and mac come from the arguments that just matched the stored ones;
            // resistances and heart rate come from the decoded JSON.
            this.weight = weight;
            this.measureTime = measureTime;
            this.mac = mac;
            this.innerResistance50 = hResistance50;
            this.innerResistance500 = hResistance500;
            this.heartRate = hHeartRate;//缺省时为0
            // Missing category or user_scale_flag fall back to 0.
            this.category = decryptedObj.has("category") ? decryptedObj.getInt("category") : 0;
            this.userScaleFlag = decryptedObj.has("user_scale_flag") ? decryptedObj.getInt("user_scale_flag") : 0;

            // The device is rebuilt from the stored model id and the passed mac, since no
            // QNBleDevice is available on this path.
            device = new QNBleDevice().restore(hModelId, mac);
            CheckStatus checkStatus = CheckStatus.OK;
            callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
            return this;

        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, "加密字符串解析错误:" + e.getMessage());
        }

        // Reached only after a JSONException; every return path calls the callback exactly once.
        CheckStatus checkStatus = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
        callback.onResult(checkStatus.getCode(), checkStatus.getMsg());
        return null;
    }

    void setDevice(QNBleDevice device) {
        this.device = device;
    }

    /**
     * Must be set before fillFrom for sourceData to be kept, and it blocks later setUser calls.
     */
    void setDataComplete(boolean dataComplete){
        this.dataComplete = dataComplete;
    }

    public boolean isDataComplete() {
        return dataComplete;
    }
}
