/*
 * Turns one scale reading (a BleScaleData plus its device and user) into a list of typed
 * QNScaleItemData indicators and a packed resistance record kept in hmac. It can also redo that
 * conversion later with resistances taken from an earlier record. convertData is the main path: it
 * copies the user, keeps the raw reading, derives the public resistance pair, adds items chosen by
 * the device model's display flags and the eight-electrode flag, then serialises the resistances
 * into JSON passed through NewUtils.jiam. setFatThreshold reads such a record back, registers a
 * ResistanceCalibrator in the shared ResistanceAdjustManager, adjusts the stored reading and calls
 * convertData again, so convertData must already have run on the same object. The Parcelable part
 * carries only the scalar fields.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.torvavio.ble.utils.NewUtils;

import app.util.ScaleConfig;
import app.util.ScaleItemCalculator;
import app.scale.ResistanceCalibrator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNScaleData implements Parcelable {

    /**
     * Tag for this class's log lines, including the resistance summary written at the end of
     * convertData and every setFatThreshold error.
     */
    private final String logTag = QNScaleData.class.getSimpleName();

    private QNUser user;
    private Date measureTime;
    /**
     * Packed resistance record: convertData builds it as JSON, passes the text through
     * NewUtils.jiam and stores the result here. setFatThreshold and the eight-electrode branch of
     * convertData read it back through NewUtils.jiem.
     */
    private String hmac;
    private double height;
    private int heightMode;
    private double weight;
    private int resistance50;
    private int resistance500;
    /**
     * Indicators in the order convertData adds them. Each conversion clears the list first, so it
     * never holds items from two readings.
     */
    private List<QNScaleItemData> items = new ArrayList<QNScaleItemData>();
    /**
     * Set by setFatThreshold from the resistance_50_adjust value of the hmac passed to it. It is
     * zero until then, and convertData writes it into the next hmac as last_resistance_50_adjust.
     */
    private int lastResistance50Adjust;
    private int lastResistance500Adjust;

    /**
     * Device of the last convertData call. setFatThreshold needs it for the user-scale flag and
     * for the re-run of convertData.
     */
    private QNBleDevice bleDevice;

    /**
     * Not set by the conversions. It is parceled and passed into the ScaleMeasuredBean built by
     * setFatThreshold.
     */
    @Deprecated
    private int scaleProtocolType;

    /**
     * Raw reading from the last convertData call. setFatThreshold adjusts and reconverts this same
     * object.
     */
    private BleScaleData bleScaleData;

    /**
     * Linear scan that returns the first item whose type matches, or null when no item has that
     * type. An example is asking for type 17 when the model hid it.
     */
    public QNScaleItemData getItem(int type) {
        for (QNScaleItemData item : items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike getItem, a missing type yields 0.0 rather than null, so callers cannot tell an absent
     * item from a zero value.
     */
    public Double getItemValue(int type) {
        for (QNScaleItemData item : items) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        return 0d;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller show up in this object and are
     * wiped by the next conversion.
     */
    public List<QNScaleItemData> getAllItem() {
        return items;
    }

    public QNScaleData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The two methods must change
     * together. The list, raw reading, device and last-adjust values are not read, so an
     * unparceled copy has an empty item list.
     */
    protected QNScaleData(Parcel in) {
        user = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        // A time of -1 marks a null date written by writeToParcel. For example, a null measureTime
        // is written as -1 and read back as null.
        measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        hmac = in.readString();
        height = in.readDouble();
        heightMode = in.readInt();
        weight = in.readDouble();
        resistance50 = in.readInt();
        resistance500 = in.readInt();
        scaleProtocolType = in.readInt();
    }

    /**
     * Standard Parcelable factory that the platform uses to rebuild instances through the
     * protected Parcel constructor.
     */
    public static final Creator<QNScaleData> CREATOR = new Creator<QNScaleData>() {
        @Override
        public QNScaleData createFromParcel(Parcel in) {
            return new QNScaleData(in);
        }

        @Override
        public QNScaleData[] newArray(int size) {
            return new QNScaleData[size];
        }
    };

    public QNUser getQnUser() {
        return user;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public String getHmac() {
        return hmac;
    }

    public double getHeight() {
        return height;
    }

    public double getWeight() {
        return weight;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public int getHeightMode() {
        return heightMode;
    }

    /**
     * Protected accessor used by setFatThreshold when it fills the ScaleMeasuredBean.
     */
    @Deprecated
    protected int getScaleProtocolType() {
        return scaleProtocolType;
    }

    @Deprecated
    protected void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    public BleScaleData getBleScaleData() {
        return bleScaleData;
    }

    /**
     * Fills the items with a fixed set of six indicators taken straight from the reading, with no
     * model filter and no calculator calls. The set is weight, BMI, body fat rate, lean body
     * weight, muscle mass and body water rate. Unlike convertData, it leaves user, time,
     * resistances, hmac and the stored reading untouched.
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData scaleData) {

        // Clearing first keeps repeated calls from stacking duplicate items.
        this.items.clear();


        QNScaleItemData qnitemData;

        /*-------------------体重-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("weight");
        qnitemData.setType(1);
        qnitemData.setValue(scaleData.getWeight());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);

        /*-------------------BMI-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("BMI");
        qnitemData.setType(2);
        qnitemData.setValue(scaleData.getBmi());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);


        /*-------------------体脂率-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("body fat rate");
        qnitemData.setType(3);
        qnitemData.setValue(scaleData.getBodyfat());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);


        /*-------------------去脂体重-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("lean body weight");
        qnitemData.setType(12);
        qnitemData.setValue(scaleData.getLbm());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);


        /*-------------------肌肉量-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("muscle mass");
        qnitemData.setType(13);
        qnitemData.setValue(scaleData.getMuscleMass());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);

        /*-------------------水分-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("body water rate");
        qnitemData.setType(6);
        qnitemData.setValue(scaleData.getWater());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);

        return this;
    }


    /**
     * Builds the full result for one reading. It fills the scalar fields, chooses indicators by
     * the model's display flags and the eight-electrode flag, then rebuilds hmac. setFatThreshold
     * calls it again after adjusting bleScaleData, so everything here is derived from its
     * arguments and from lastResistance50Adjust/lastResistance500Adjust.
     */
    public QNScaleData convertData(QNBleDevice qnBleDevice, BleScaleData scaleData, QNUser qnUser) {

        // 拷贝用户数据
        this.user = qnUser.copy();
        // 更新测量方式
        this.user.setSelfhood(scaleData.getMethod());
        // The stored reading, device and copied user are kept for a later setFatThreshold call.
        this.measureTime = scaleData.getMeasureTime();
        this.bleScaleData = scaleData;
        this.bleDevice = qnBleDevice;

        this.height = scaleData.getHeight();
        this.heightMode = scaleData.getHeightMode();
        this.weight = scaleData.getWeight();
        // encryptResistance returns a comma-separated pair. For example "512,498" gives
        // resistance50 512 and resistance500 498. Any other number of parts leaves both fields at
        // their prior values, and a non-numeric part makes Integer.valueOf throw.
        String[] resArray = scaleData.encryptResistance(scaleData.getWeight(), scaleData.getResistance50(), scaleData.getResistance500()).split(",");
        if (resArray.length == 2) {
            this.resistance50 = Integer.valueOf(resArray[0]);
            this.resistance500 = Integer.valueOf(resArray[1]);
        }
        // When encrypted resistances are enabled, the pair is replaced by values computed from
        // this.weight and the raw resistances, so the split result above is discarded.
        if (ScaleConfig.isEncryptResEnabled()) {
            BleScaleData temp = new BleScaleData();
            this.resistance50 = temp.calcEncryptPublicResistance(this.weight, scaleData.getResistance50());
            this.resistance500 = temp.calcEncryptPublicResistance(this.weight, scaleData.getResistance500());
        }
        this.items.clear();

        QNScaleItemData qnitemData;

        /*-------------------体重-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("weight");
        qnitemData.setType(1);
        qnitemData.setValue(scaleData.getWeight());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);

        /*-------------------BMI-------------------*/
        qnitemData = new QNScaleItemData();
        qnitemData.setName("BMI");
        qnitemData.setType(2);
        qnitemData.setValue(scaleData.getBmi());
        qnitemData.setValueType(0);
        this.items.add(qnitemData);

        FileData.ModelsBean model;
        // Without a device there is no model id to look up, so a default model decides which
        // indicators appear.
        if (qnBleDevice == null) {
            model = ScaleConfig.createDefaultModel();
            QNLogUtils.log("QNScaleData", "构建测量数据时，当前设备为null");
        } else {
            model = ScaleConfig.findModel(qnBleDevice.getModeId());
        }


        /*-------------------体脂率-------------------*/
        if (model.isNeedShow(3)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("body fat rate");
            qnitemData.setType(3);
            qnitemData.setValue(scaleData.getBodyfat());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }

        /*-------------------皮下脂肪-------------------*/
        if (model.isNeedShow(4)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("subcutaneous fat");
            qnitemData.setType(4);
            qnitemData.setValue(scaleData.getSubfat());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }

        /*-------------------内脏脂肪-------------------*/
        if (model.isNeedShow(5)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("visceral fat");
            qnitemData.setType(5);
            qnitemData.setValue(scaleData.getVisfat());
            // Value type 1 is used for visceral fat, BMR, body type, metabolic age and heart rate.
            // Value type 0 is used for the other directly copied items.
            qnitemData.setValueType(1);
            this.items.add(qnitemData);
        }


        /*-------------------水分-------------------*/
        if (model.isNeedShow(6)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("body water rate");
            qnitemData.setType(6);
            qnitemData.setValue(scaleData.getWater());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }


        /*-------------------肌肉-------------------*/
        if (model.isNeedShow(7)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("muscle rate");
            qnitemData.setType(7);
            qnitemData.setValue(scaleData.getMuscle());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }


        /*-------------------骨量-------------------*/
        if (model.isNeedShow(8)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("bone mass");
            qnitemData.setType(8);
            qnitemData.setValue(scaleData.getBone());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }


        /*-------------------基础代谢-------------------*/
        if (model.isNeedShow(9)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("BMR");
            qnitemData.setType(9);
            qnitemData.setValue(scaleData.getBmr());
            qnitemData.setValueType(1);
            this.items.add(qnitemData);
        }


        /*-------------------体型-------------------*/
        if (model.isNeedShow(10)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("body type");
            qnitemData.setType(10);
            qnitemData.setValue(scaleData.getBodyShape());
            qnitemData.setValueType(1);
            this.items.add(qnitemData);
        }


        /*-------------------蛋白质-------------------*/
        if (model.isNeedShow(11)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("protein");
            qnitemData.setType(11);
            qnitemData.setValue(scaleData.getProtein());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }

        /*-------------------去脂体重-------------------*/
        if (model.isNeedShow(12)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("lean body weight");
            qnitemData.setType(12);
            qnitemData.setValue(scaleData.getLbm());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }


        /*-------------------肌肉量-------------------*/
        if (model.isNeedShow(13)) {

            qnitemData = new QNScaleItemData();
            qnitemData.setName("muscle mass");
            qnitemData.setType(13);
            qnitemData.setValue(scaleData.getMuscleMass());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

        }


        /*-------------------代谢年龄-------------------*/
        if (model.isNeedShow(14)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("metabolic age");
            qnitemData.setType(14);
            qnitemData.setValue(scaleData.getBodyAge());
            qnitemData.setValueType(1);
            this.items.add(qnitemData);
        }


        /*-------------------健康评级-------------------*/
        if (model.isNeedShow(15)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("health score");
            qnitemData.setType(15);
            qnitemData.setValue(scaleData.getScore());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }

        /*-------------------心率-------------------*/
        if (scaleData.getHeartRate() >= 0 || model.isNeedShow(16)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("heart rate");
            qnitemData.setType(16);
            qnitemData.setValue(scaleData.getHeartRate() >= 0 ? scaleData.getHeartRate() : 0);
            qnitemData.setValueType(1);
            this.items.add(qnitemData);
        }

        /*-------------------心脏指数-------------------*/
        if (model.isNeedShow(17)) {
            qnitemData = new QNScaleItemData();
            qnitemData.setName("heart index");
            qnitemData.setType(17);
            qnitemData.setValue(scaleData.getHeartIndex());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);
        }


        /*-------------------阻抗-------------------*/
        if (model.isNeedShow(19)) {

            if (ScaleConfig.isEncryptResEnabled()) {
                BleScaleData temp = new BleScaleData();
                this.resistance50 = temp.calcEncryptPublicResistance(this.weight, scaleData.getResistance50());
                this.resistance500 = temp.calcEncryptPublicResistance(this.weight, scaleData.getResistance500());
            } else {
                this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 33));

                this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 34));
            }
        }

        // Item type 32 is added for every eight-electrode reading, and for other readings only
        // when the model shows type 18.
        if (scaleData.isEightData() || model.isNeedShow(18)) {
            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 32));
        }

        // Eight-electrode readings get ten segment items (types 101 to 110) copied from the
        // reading, followed by types 111 to 117 computed by ScaleItemCalculator from the user and
        // reading.
        if (scaleData.isEightData()) {
            /*-------------------右上肢肌肉-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("right upper limb muscle weight");
            qnitemData.setType(101);
            qnitemData.setValue(scaleData.getMuscleRH());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------左上肢肌肉-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("left upper limb muscle weight");
            qnitemData.setType(102);
            qnitemData.setValue(scaleData.getMuscleLH());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------躯干肌肉-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("trunk muscle weight");
            qnitemData.setType(103);
            qnitemData.setValue(scaleData.getMuscleT());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------右下肢肌肉-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("lower right muscle weight");
            qnitemData.setType(104);
            qnitemData.setValue(scaleData.getMuscleRF());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------左下肢肌肉-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("lower left muscle weight");
            qnitemData.setType(105);
            qnitemData.setValue(scaleData.getMuscleLF());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------右上肢脂肪量-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("right upper limb fat");
            qnitemData.setType(106);
            qnitemData.setValue(scaleData.getFatRH());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------左上肢脂肪量-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("left upper limb fat");
            qnitemData.setType(107);
            qnitemData.setValue(scaleData.getFatLH());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------躯干脂肪量-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("trunk fat");
            qnitemData.setType(108);
            qnitemData.setValue(scaleData.getFatT());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------右腿脂肪量-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("right leg fat");
            qnitemData.setType(109);
            qnitemData.setValue(scaleData.getFatRF());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            /*-------------------左腿脂肪量-------------------*/
            qnitemData = new QNScaleItemData();
            qnitemData.setName("left leg fat");
            qnitemData.setType(110);
            qnitemData.setValue(scaleData.getFatLF());
            qnitemData.setValueType(0);
            this.items.add(qnitemData);

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 111));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 112));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 113));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 114));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 115));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 116));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 117));
        }
        //测试是否需要添加该类型
        if (scaleData.isEightData() || model.isAddedShow()) {
            // These eleven items are added together or not at all. Types 22, 27, 28, 29 and 30 go
            // through calcScaleItemWithMode, which also receives the eight-electrode flag.
            this.items.add(ScaleItemCalculator.calcScaleItemWithMode(user, scaleData, 22, scaleData.isEightData()));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 26));

            this.items.add(ScaleItemCalculator.calcScaleItemWithMode(user, scaleData, 27, scaleData.isEightData()));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 31));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 21));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 25));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 24));

            this.items.add(ScaleItemCalculator.calcScaleItem(user, scaleData, 23));

            this.items.add(ScaleItemCalculator.calcScaleItemWithMode(user, scaleData, 28, scaleData.isEightData()));

            this.items.add(ScaleItemCalculator.calcScaleItemWithMode(user, scaleData, 29, scaleData.isEightData()));

            this.items.add(ScaleItemCalculator.calcScaleItemWithMode(user, scaleData, 30, scaleData.isEightData()));
        }


        // This JSON becomes the new hmac and is what setFatThreshold reads back. Its key names and
        // the date pattern below must stay in step with that method.
        JSONObject resistanceJo = new JSONObject();
        
        // The same pattern is used to parse measure_time in setFatThreshold, so the two must match
        // for the round trip to work.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The *_adjust keys take the reading's getResistance50/500 values, while the plain
            // keys take the getTrueResistance50/500 values.
            resistanceJo.put("resistance_50_adjust", scaleData.getResistance50());
            resistanceJo.put("resistance_500_adjust", scaleData.getResistance500());
            resistanceJo.put("resistance_50", scaleData.getTrueResistance50());
            resistanceJo.put("resistance_500", scaleData.getTrueResistance500());
            // These are the adjust values from the hmac given to the last setFatThreshold call, or
            // 0 if there was none, so the record keeps one step of calibration history.
            resistanceJo.put("last_resistance_50_adjust", lastResistance50Adjust);
            resistanceJo.put("last_resistance_500_adjust", lastResistance500Adjust);
            resistanceJo.put("weight", weight);

            resistanceJo.put("measure_time", sdf.format(measureTime));
            resistanceJo.put("mac", scaleData.getMac());
            resistanceJo.put("heart_rate", scaleData.getHeartRate());
            // model_id is written only when a device is known, so readers of the record must treat
            // it as optional.
            if (qnBleDevice != null) {
                resistanceJo.put("model_id", qnBleDevice.getModeId());
            }
            boolean eightFlag = scaleData.isEightData();
            resistanceJo.put("eight_flag", eightFlag ? 1 : 0);
            if (bleDevice != null) {
                // category is 0 for a device that supports Wi-Fi and 1 otherwise. setFatThreshold
                // reads it back and passes true to the eight-electrode adjustment only for
                // category 1.
                resistanceJo.put("category", bleDevice.isSupportWifi() ? 0 : 1);
                resistanceJo.put("user_scale_flag", bleDevice.isUserScale() ? 1 : 0);
            }
            resistanceJo.put("method", scaleData.getMethod()); // 测量方式
            // Only eight-electrode records carry the ten segment resistances, which is what
            // setFatThreshold expects when it reads eight_flag 1.
            if (eightFlag) {
                resistanceJo.put("res20_left_arm", scaleData.getResistanceLH20()); // 左手 20K
                resistanceJo.put("res20_left_leg", scaleData.getResistanceLF20()); // 左脚 20K
                resistanceJo.put("res20_right_arm", scaleData.getResistanceRH20()); // 右手 20K
                resistanceJo.put("res20_right_leg", scaleData.getResistanceRF20()); // 右脚 20K
                resistanceJo.put("res20_trunk", scaleData.getResistanceT20()); // 躯干 20K
                resistanceJo.put("res100_left_arm", scaleData.getResistanceLH100());
                resistanceJo.put("res100_left_leg", scaleData.getResistanceLF100());
                resistanceJo.put("res100_right_arm", scaleData.getResistanceRH100());
                resistanceJo.put("res100_right_leg", scaleData.getResistanceRF100());
                resistanceJo.put("res100_trunk", scaleData.getResistanceT100());

                // origin_resistances is carried over from the hmac this object already holds, if
                // that hmac has one. On a re-run from setFatThreshold, the first value recorded
                // for this measurement is kept rather than the adjusted one.
                String originResistances = "";
                if (!TextUtils.isEmpty(NewUtils.jiem(this.hmac))) {
                    JSONObject hmacJson = new JSONObject(NewUtils.jiem(this.hmac));
                    if (hmacJson.has("origin_resistances")) {
                        originResistances = hmacJson.getString("origin_resistances");
                    }
                }
                // When nothing is carried over, the string is the reading's own origin list plus
                // the weight. If the reading has no origin list, it is built from the ten segment
                // resistances in the order LH20, RH20, LF20, RF20, T20, LH100, RH100, LF100,
                // RF100, T100, followed by the weight: eleven comma-separated values.
                if (TextUtils.isEmpty(originResistances)) {
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(scaleData.getOriginResistances())) {
                        sb.append(scaleData.getOriginResistances() + "," + scaleData.getWeight());
                    } else {
                        sb.append(scaleData.getResistanceLH20() + ",");
                        sb.append(scaleData.getResistanceRH20() + ",");
                        sb.append(scaleData.getResistanceLF20() + ",");
                        sb.append(scaleData.getResistanceRF20() + ",");
                        sb.append(scaleData.getResistanceT20() + ",");
                        sb.append(scaleData.getResistanceLH100() + ",");
                        sb.append(scaleData.getResistanceRH100() + ",");
                        sb.append(scaleData.getResistanceLF100() + ",");
                        sb.append(scaleData.getResistanceRF100() + ",");
                        sb.append(scaleData.getResistanceT100() + ",");
                        sb.append(scaleData.getWeight());
                    }
                    resistanceJo.put("origin_resistances", sb);
                    QNLogUtils.logAndWrite("Eight", "生成全新的origin_resistances");
                } else {
                    resistanceJo.put("origin_resistances", originResistances);
                    QNLogUtils.logAndWrite("Eight", "延用旧有的origin_resistances");
                }

            }

            // hmac is replaced only when the whole JSON built without error.
            this.hmac = NewUtils.jiam(resistanceJo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the method returns early. hmac keeps its previous value and the
            // resistance log line below is skipped, but the items and scalar fields are already
            // updated.
            return this;
        }
        QNLogUtils.logAndWrite(logTag, "resistance50=" + resistance50 + ",resistance500=" + resistance500);
        return this;
    }

    /**
     * Re-adjusts this measurement with the resistances stored in an earlier hmac and rebuilds the indicators.
     * The outcome is reported through the callback.
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double weight, final QNResultCallback callback) {

        // Each outcome is reported through the callback rather than thrown. An empty hmac is
        // rejected before any parsing.
        if (TextUtils.isEmpty(hmac)) {
            QNLogUtils.logAndWrite(logTag, "setFatThreshold,hmac 传入为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }

        ResistanceCalibrator resistanceAdapter;

        try {
            JSONObject resistanceJo;

            // The hmac is run through NewUtils.jiem and parsed as JSON. Any failure in this block,
            // such as a missing key or bad text, is caught below and reported as
            // ERROR_ILLEGAL_ARGUMENT.
            resistanceJo = new JSONObject(NewUtils.jiem(hmac));

            // Both last-adjust fields are assigned before the zero check, so they keep the new
            // values even when the call is then rejected.
            lastResistance50Adjust = resistanceJo.getInt("resistance_50_adjust");
            lastResistance500Adjust = resistanceJo.getInt("resistance_500_adjust");

            // A stored resistance_50_adjust of 0 is refused, so a record whose first adjust value
            // is zero can never be used for calibration.
            if (lastResistance50Adjust == 0) {
                QNLogUtils.logAndWrite(logTag, "hmac 上一次传入值为0");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }

            // The weight argument is used only for the adapter.
            resistanceAdapter = new ResistanceCalibrator(lastResistance50Adjust, lastResistance500Adjust, weight);
            // Records without eight_flag, or with eight_flag 0, feed the calibrator only the two
            // adjust values and the weight argument.
            if (resistanceJo.has("eight_flag")) {
                int eightElectrodesFlag = resistanceJo.getInt("eight_flag");
                // adjustWeight is the weight saved in the old record, and it replaces the weight
                // argument on the calibrator for eight-electrode records.
                double adjustWeight = resistanceJo.getDouble("weight");
                //八电极
                if (eightElectrodesFlag == 1) {
                    double res20RightArm = resistanceJo.getDouble("res20_right_arm");
                    double res20LeftArm = resistanceJo.getDouble("res20_left_arm");
                    double res20Trunk = resistanceJo.getDouble("res20_trunk");
                    double res20RightLeg = resistanceJo.getDouble("res20_right_leg");
                    double res20LeftLeg = resistanceJo.getDouble("res20_left_leg");
                    double res100RightArm = resistanceJo.getDouble("res100_right_arm");
                    double res100LeftArm = resistanceJo.getDouble("res100_left_arm");
                    double res100Trunk = resistanceJo.getDouble("res100_trunk");
                    double res100RightLeg = resistanceJo.getDouble("res100_right_leg");
                    double res100LeftLeg = resistanceJo.getDouble("res100_left_leg");
                    resistanceAdapter.setRightArmLowImpedance(res20RightArm);
                    resistanceAdapter.setLeftArmLowImpedance(res20LeftArm);
                    resistanceAdapter.setTrunkLowImpedance(res20Trunk);
                    resistanceAdapter.setRightLegLowImpedance(res20RightLeg);
                    resistanceAdapter.setLeftLegLowImpedance(res20LeftLeg);
                    resistanceAdapter.setRightArmImpedance(res100RightArm);
                    resistanceAdapter.setLeftArmImpedance(res100LeftArm);
                    resistanceAdapter.setTrunkImpedance(res100Trunk);
                    resistanceAdapter.setRightLegImpedance(res100RightLeg);
                    resistanceAdapter.setLeftLegImpedance(res100LeftLeg);
                    resistanceAdapter.setWeight(adjustWeight);
                    try {
                        String mMeasureTime = resistanceJo.getString("measure_time");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The saved time is given to the calibrator in seconds. For example, a
                        // parse result of 1,000,000 ms becomes 1000. A missing or unparsable time
                        // only skips this setter.
                        resistanceAdapter.setMeasureTime(sdf.parse(mMeasureTime).getTime() / 1000L);
                    } catch (Exception e) {
                        // 测量时间缺失或格式不对时忽略
                    }
                }
            }

        } catch (Exception e) {
            QNLogUtils.logAndWrite(logTag, "hmac 传入的加密字符串有错误");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        try {

            // The calibrator is registered in the shared manager singleton. Every path below that
            // gets past this point clears it again: the success path after convertData, and the
            // catch block.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(resistanceAdapter);

            ScaleMeasuredBean msg = new ScaleMeasuredBean();

            msg.setScaleProtocolType(getScaleProtocolType());
            msg.setData(bleScaleData);

            // Needs the device saved by convertData. If it is null, the exception lands in the
            // catch below and the call is reported as an illegal argument.
            BleUser bleUser = user.toBleUser(user, bleDevice.isUserScale());
            msg.setUser(bleUser);


            ResistanceAdjust resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            // Adjustment and reconversion run only when the manager returns a
            // ResistanceCalibrator. Otherwise the result is still reported as OK, with nothing
            // recomputed and the adapter left registered.
            if (resistanceAdjust != null && resistanceAdjust instanceof ResistanceCalibrator) {

                int category;

                try {
                    // Category comes from this object's current hmac, not from the one passed in,
                    // and defaults to 0 when it cannot be read. For example, a record written for
                    // a Wi-Fi device holds 0, so false is passed.
                    category = new JSONObject(NewUtils.jiem(getHmac())).getInt("category");
                } catch (Exception e) {
                    category = 0;
                }
                // 八电极数据
                if (bleScaleData.isEightData()) {
                    if (category == 1) {
                        resistanceAdjust.eightElectrodesAdjustResistance(msg, true, bleUser);
                    } else {
                        resistanceAdjust.eightElectrodesAdjustResistance(msg, false, bleUser);
                    }
                } else {
                    // 非八电极数据直接生成
                    msg.generate();
                }

                // 测量重新处理数据
                convertData(bleDevice, bleScaleData, user);
                // Cleared only after convertData, so the re-run happens while the calibrator is
                // still registered.
                ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            }

            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } catch (Exception e) {
            // Clears the shared adapter on failure, so a failed call does not leave the calibrator
            // registered.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            QNLogUtils.logAndWrite(logTag, "hmac 传入的加密字符串有错误");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor. Only these nine values are written, and
        // items and hmac-related history beyond hmac itself are not carried.
        dest.writeParcelable(user, flags);
        // A null date is encoded as -1, the value the Parcel constructor turns back into null.
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        dest.writeString(this.hmac);
        dest.writeDouble(this.height);
        dest.writeInt(this.heightMode);
        dest.writeDouble(this.weight);
        dest.writeInt(this.resistance50);
        dest.writeInt(this.resistance500);
        dest.writeInt(this.scaleProtocolType);
    }
}
