/*
 * Turns one BleScaleData reading into a flat list of QNScaleItemData entries plus a few scalar
 * fields. It also packs the raw and adjusted resistances into a JSON object, passes that JSON text
 * through NewUtils.jiam and keeps the result as hmac. convertData picks which items to add from
 * the FileData.ModelsBean that DeviceConfigCache returns for the device's model id, and hands
 * composite items to ScaleItemCalculator. setFatThreshold reads an hmac string back, installs a
 * ResistanceCalibrator in the ResistanceAdjustManager singleton, runs ScaleMeasuredBean.generate
 * over the stored BleScaleData, reruns convertData and then removes the calibrator. It reuses
 * bleScaleData, user and bleDevice, so convertData must have run on the same object first.
 */
package com.qn.device.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.scale.ResistanceCalibrator;
import app.util.DeviceConfigCache;
import app.util.ScaleItemCalculator;

import com.torvavio.ble.utils.NewUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测量数据对象
 */
public class QNScaleData implements Parcelable {

    private final String logTag = QNScaleData.class.getSimpleName();

    /**
     * Cleared and refilled by both convert methods, so entries from an earlier conversion never
     * survive a new one.
     */
    private List<QNScaleItemData> items = new ArrayList<>();
    private QNUser user;

    private Date measureTime;

    private String hmac;

    /**
     * Set only by setFatThreshold from the adjusted resistances stored in a previous hmac, and
     * copied into the next hmac that convertData builds. Both stay 0 until then.
     */
    private int lastResistance50Adjust;
    private int lastResistance500Adjust;

    private double height;
    private int heightMode;
    private double weight;
    /**
     * Parsed from the comma-separated string returned by BleScaleData.encryptResistance, not
     * copied from the raw resistance getters.
     */
    private int resistance50;
    private int resistance500;

    /**
     * Kept so that setFatThreshold can rebuild the whole result later. Neither field is written to
     * a Parcel.
     */
    private BleScaleData bleScaleData;
    private QNBleDevice bleDevice;

    public QNScaleData() {

    }

    /**
     * @param item 数据类型
     */
    public QNScaleItemData getItem(int item) {

        // Linear scan that returns the first entry whose type matches, or null when convertData
        // left that type out for this model.
        for (QNScaleItemData data : items) {
            if (data.getType() == item)
                return data;
        }
        return null;
    }


    public Double getItemValue(int item) {

        // Unlike getItem, a missing type yields 0.0 instead of null. If type 5 was not added
        // because the model hides it, getItemValue(5) returns 0.0, so a caller can't tell a
        // missing item from a real zero.
        for (QNScaleItemData data : items) {
            if (data.getType() == item)
                return data.getValue();
        }
        return 0.0;
    }


    /**
     * 获取所有的item
     */
    public List<QNScaleItemData> getAllItem() {
        // Returns the live list, so changes a caller makes show up here and are replaced by the
        // next conversion.
        return items;
    }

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
     * 数据转换
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        // Fills only six fixed items (types 1, 2, 3, 12, 13, 6) with no model filtering. It
        // doesn't touch user, time, resistances or hmac, so setFatThreshold has nothing to work
        // from after this path alone.
        items.clear();
        QNScaleItemData itemData = new QNScaleItemData();
        itemData.setName("weight");
        itemData.setType(1);
        itemData.setValue(data.getWeight());
        itemData.setValueType(0);
        items.add(itemData);

        itemData = new QNScaleItemData();
        itemData.setName("BMI");
        itemData.setType(2);
        itemData.setValue(data.getBmi());
        itemData.setValueType(0);
        items.add(itemData);
        itemData = new QNScaleItemData();

        itemData.setName("body fat rate");
        itemData.setType(3);
        itemData.setValue(data.getBodyfat());
        itemData.setValueType(0);
        items.add(itemData);

        itemData = new QNScaleItemData();
        itemData.setName("lean body weight");
        itemData.setType(12);
        itemData.setValue(data.getLbm());
        itemData.setValueType(0);
        items.add(itemData);

        itemData = new QNScaleItemData();
        itemData.setName("muscle mass");
        itemData.setType(13);
        itemData.setValue(data.getMuscleMass());
        itemData.setValueType(0);
        items.add(itemData);

        itemData = new QNScaleItemData();
        itemData.setName("body water rate");
        itemData.setType(6);
        itemData.setValue(data.getWater());
        itemData.setValueType(0);
        items.add(itemData);

        return this;
    }

    /**
     * 数据转换
     */
    public QNScaleData convertData(QNBleDevice dev, BleScaleData data, QNUser user) {
        this.user = user;
        measureTime = data.getMeasureTime();
        bleScaleData = data;
        this.bleDevice = dev;
        height = data.getHeight();
        heightMode = data.getHeightMode();
        weight = data.getWeight();
        // The weight and both raw resistances go into encryptResistance, which returns two values
        // joined by a comma.
        String resistance = data.encryptResistance(data.getWeight(), data.getResistance50(), data.getResistance500());
        String[] temp = resistance.split(",");
        // Any other number of parts leaves resistance50 and resistance500 at their previous values
        // (0 on a new object). For example, "512,480" gives 512 and 480.
        if (temp.length == 2) {
            resistance50 = Integer.valueOf(temp[0]);
            resistance500 = Integer.valueOf(temp[1]);
        }

        // Weight (type 1) and BMI (type 2) are always added. Every other standard item depends on
        // the model's isNeedShow flag for its type number.
        items.clear();
        QNScaleItemData itemData = new QNScaleItemData();
        itemData.setName("weight");
        itemData.setType(1);
        itemData.setValue(data.getWeight());
        itemData.setValueType(0);
        items.add(itemData);

        itemData = new QNScaleItemData();
        itemData.setName("BMI");
        itemData.setType(2);
        itemData.setValue(data.getBmi());
        itemData.setValueType(0);
        items.add(itemData);


        FileData.ModelsBean bean;
        // A null device falls back to a default model, so the flags below still have a bean to
        // query.
        if (dev == null) {
            bean = DeviceConfigCache.createDefaultModel();
            QNLogUtils.log("QNScaleData","构建测量数据时，当前设备为null");
        }
        else {
            bean = DeviceConfigCache.findModel(dev.getModeId());
        }
        // Each block adds the item only when the model asks for that type. valueType 1 marks the
        // whole-number items (5, 9, 10, 14, 16) and 0 marks the rest.
        if (bean.isNeedShow(3)) {
            itemData = new QNScaleItemData();
            itemData.setName("body fat rate");
            itemData.setType(3);
            itemData.setValue(data.getBodyfat());
            itemData.setValueType(0);
            items.add(itemData);
        }
        if (bean.isNeedShow(4)) {
            itemData = new QNScaleItemData();
            itemData.setName("subcutaneous fat");
            itemData.setType(4);
            itemData.setValue(data.getSubfat());
            itemData.setValueType(0);
            items.add(itemData);
        }
        if (bean.isNeedShow(5)) {
            itemData = new QNScaleItemData();
            itemData.setName("visceral fat");
            itemData.setType(5);
            itemData.setValue(data.getVisfat());
            itemData.setValueType(1);
            items.add(itemData);
        }
        if (bean.isNeedShow(6)) {
            itemData = new QNScaleItemData();
            itemData.setName("body water rate");
            itemData.setType(6);
            itemData.setValue(data.getWater());
            itemData.setValueType(0);
            items.add(itemData);
        }
        if (bean.isNeedShow(7)) {
            itemData = new QNScaleItemData();
            itemData.setName("muscle rate");
            itemData.setType(7);
            itemData.setValue(data.getMuscle());
            itemData.setValueType(0);
            items.add(itemData);
        }

        if (bean.isNeedShow(8)) {
            itemData = new QNScaleItemData();
            itemData.setName("bone mass");
            itemData.setType(8);
            itemData.setValue(data.getBone());
            itemData.setValueType(0);
            items.add(itemData);
        }
        if (bean.isNeedShow(9)) {
            itemData = new QNScaleItemData();
            itemData.setName("BMR");
            itemData.setType(9);
            itemData.setValue(data.getBmr());
            itemData.setValueType(1);
            items.add(itemData);
        }

        if (bean.isNeedShow(10)) {
            itemData = new QNScaleItemData();
            itemData.setName("body type");
            itemData.setType(10);
            itemData.setValue(data.getBodyShape());
            itemData.setValueType(1);
            items.add(itemData);
        }

        if (bean.isNeedShow(11)) {
            itemData = new QNScaleItemData();
            itemData.setName("protein");
            itemData.setType(11);
            itemData.setValue(data.getProtein());
            itemData.setValueType(0);
            items.add(itemData);
        }

        if (bean.isNeedShow(12)) {
            itemData = new QNScaleItemData();
            itemData.setName("lean body weight");
            itemData.setType(12);
            itemData.setValue(data.getLbm());
            itemData.setValueType(0);
            items.add(itemData);
        }
        if (bean.isNeedShow(13)) {
            itemData = new QNScaleItemData();
            itemData.setName("muscle mass");
            itemData.setType(13);
            itemData.setValue(data.getMuscleMass());
            itemData.setValueType(0);
            items.add(itemData);
        }

        if (bean.isNeedShow(14)) {
            itemData = new QNScaleItemData();
            itemData.setName("metabolic age");
            itemData.setType(14);
            itemData.setValue(data.getBodyAge());
            itemData.setValueType(1);
            items.add(itemData);
        }

        if (bean.isNeedShow(15)) {
            itemData = new QNScaleItemData();
            itemData.setName("health score");
            itemData.setType(15);
            itemData.setValue(data.getScore());
            itemData.setValueType(0);
            items.add(itemData);
        }
        //心率有效或机型需要时显示
        if (data.getHeartRate() >= 0||bean.isNeedShow(16)) {
            itemData = new QNScaleItemData();
            itemData.setName("heart rate");
            itemData.setType(16);
            // The item appears when the reading has a heart rate of zero or more, or when the
            // model requires it. A reading of -1 on a model with flag 16 is therefore stored as 0.
            itemData.setValue(data.getHeartRate() >= 0 ? data.getHeartRate() : 0);
            itemData.setValueType(1);
            items.add(itemData);
        }

        if (bean.isNeedShow(17)) {
            itemData = new QNScaleItemData();
            itemData.setName("heart index");
            itemData.setType(17);
            itemData.setValue(data.getHeartIndex());
            itemData.setValueType(0);
            items.add(itemData);
        }
        // Types 33 and 34 both depend on flag 19, and ScaleItemCalculator derives them from the
        // user and the reading.
        if (bean.isNeedShow(19))
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 33));

        if (bean.isNeedShow(19))
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 34));
        // Type 32 appears for eight-electrode readings even when flag 18 is off.
        if (data.isEightData()||bean.isNeedShow(18)) {
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 32));
        }
        // Eight-electrode readings add per-segment muscle (101–105) and fat (106–110) straight
        // from the reading, then the calculated types 111–117.
        if (data.isEightData()) {
            itemData = new QNScaleItemData();
            itemData.setName("right upper limb muscle weight");
            itemData.setType(101);
            itemData.setValue(data.getMuscleRH());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("left upper limb muscle weight");
            itemData.setType(102);
            itemData.setValue(data.getMuscleLH());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("trunk muscle weight");
            itemData.setType(103);
            itemData.setValue(data.getMuscleT());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("lower right muscle weight");
            itemData.setType(104);
            itemData.setValue(data.getMuscleRF());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("lower left muscle weight");
            itemData.setType(105);
            itemData.setValue(data.getMuscleLF());
            itemData.setValueType(0);
            items.add(itemData);

            //========脂肪部分
            itemData = new QNScaleItemData();
            itemData.setName("right upper limb fat");
            itemData.setType(106);
            itemData.setValue(data.getFatRH());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("left upper limb fat");
            itemData.setType(107);
            itemData.setValue(data.getFatLH());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("trunk fat");
            itemData.setType(108);
            itemData.setValue(data.getFatT());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("right leg fat");
            itemData.setType(109);
            itemData.setValue(data.getFatRF());
            itemData.setValueType(0);
            items.add(itemData);

            itemData = new QNScaleItemData();
            itemData.setName("left leg fat");
            itemData.setType(110);
            itemData.setValue(data.getFatLF());
            itemData.setValueType(0);
            items.add(itemData);

            items.add(ScaleItemCalculator.calcScaleItem(user,data, 111));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 112));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 113));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 114));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 115));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 116));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 117));


        }

        // For types 22, 27, 28, 29 and 30, the calculator also receives the eight-electrode flag.
        // The rest go through the plain calcScaleItem.
        if (data.isEightData()||bean.isAddedShow()) {
            items.add(ScaleItemCalculator.calcScaleItemWithEightFlag(user,data, 22,data.isEightData()));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 26));
            items.add(ScaleItemCalculator.calcScaleItemWithEightFlag(user,data, 27,data.isEightData()));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 31));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 21));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 25));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 24));
            items.add(ScaleItemCalculator.calcScaleItem(user,data, 23));
            items.add(ScaleItemCalculator.calcScaleItemWithEightFlag(user,data, 28,data.isEightData()));
            items.add(ScaleItemCalculator.calcScaleItemWithEightFlag(user,data, 29,data.isEightData()));
            items.add(ScaleItemCalculator.calcScaleItemWithEightFlag(user,data, 30,data.isEightData()));
        }

        // The JSON built here is what setFatThreshold later parses, so its key names and the
        // presence of the eight-electrode keys must match what that method reads.
        JSONObject object = new JSONObject();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            boolean isEight = data.isEightData();
            // The "_adjust" keys take the resistance getters, while
            // "resistance_50"/"resistance_500" take the getTrue variants. setFatThreshold reads
            // back only the "_adjust" pair.
            object.put("resistance_50_adjust", data.getResistance50());
            object.put("resistance_500_adjust", data.getResistance500());
            object.put("resistance_50", data.getTrueResistance50());
            object.put("resistance_500", data.getTrueResistance500());


            // These are 0 unless setFatThreshold loaded them first, so they record the adjusted
            // values of the reading the threshold came from.
            object.put("last_resistance_50_adjust", lastResistance50Adjust);
            object.put("last_resistance_500_adjust", lastResistance500Adjust);

            object.put("weight", weight);
            // Time is written as local "yyyy-MM-dd HH:mm:ss" using the default locale and time
            // zone.
            object.put("measure_time", dateFormat.format(measureTime));
            object.put("mac", data.getMac());
            object.put("heart_rate", data.getHeartRate());
            if (dev != null) {
                object.put("model_id", dev.getModeId());
            }
            object.put("eight_flag", isEight ? 1 : 0);
            // category is 0 only for a known device that supports Wi-Fi. A null device or a device
            // without Wi-Fi gives 1.
            object.put("category", bleDevice != null && bleDevice.isSupportWifi()?0:1);
            if (isEight) {
                object.put("res20_left_arm", data.getResistanceLH20());
                object.put("res20_left_leg", data.getResistanceLF20());
                object.put("res20_right_arm", data.getResistanceRH20());
                object.put("res20_right_leg", data.getResistanceRF20());
                object.put("res20_trunk", data.getResistanceT20());

                object.put("res100_left_arm", data.getResistanceLH100());
                object.put("res100_left_leg", data.getResistanceLF100());
                object.put("res100_right_arm", data.getResistanceRH100());
                object.put("res100_right_leg", data.getResistanceRF100());
                object.put("res100_trunk", data.getResistanceT100());

                // Joins the ten segment resistances with "|" in the order LH, RH, LF, RF, T at 20,
                // then the same order at 100, with no trailing separator.
                StringBuilder builder = new StringBuilder();
                builder.append(data.getResistanceLH20() + "|");
                builder.append(data.getResistanceRH20() + "|");
                builder.append(data.getResistanceLF20() + "|");
                builder.append(data.getResistanceRF20() + "|");
                builder.append(data.getResistanceT20() + "|");
                builder.append(data.getResistanceLH100() + "|");
                builder.append(data.getResistanceRH100() + "|");
                builder.append(data.getResistanceLF100() + "|");
                builder.append(data.getResistanceRF100() + "|");
                builder.append(data.getResistanceT100() + "");

                object.put("origin_resistances", builder);
            }

            // hmac is replaced only when every put succeeds. On a JSONException the previous hmac
            // stays and the log line is skipped.
            hmac = NewUtils.jiam(object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            return this;
        }
        QNLogUtils.logAndWrite(logTag, "resistance50=" + resistance50 + ",resistance500=" + resistance500);
        return this;
    }

    /**
     * Reads the "_adjust" resistances back from an hmac made by convertData, builds a
     * ResistanceCalibrator with them and the given Threshold, then recomputes this object's items
     * and hmac with the calibrator in place. The callback gets CheckStatus.OK on success and
     * ERROR_ILLEGAL_ARGUMENT for an empty hmac, a zero 50 value or unparsable JSON. It depends on
     * bleScaleData and user from an earlier convertData call.
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double Threshold, QNResultCallback callback) {
        if (TextUtils.isEmpty(hmac)) {
            QNLogUtils.logAndWrite(logTag,"setFatThreshold,hmac 传入为空");
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
            return;
        }
        try {
            // NewUtils.jiem must turn the string back into JSON text. A missing key throws
            // JSONException, which the catch below reports.
            JSONObject object = new JSONObject(NewUtils.jiem(hmac));
            int resequence50Temp = object.getInt("resistance_50_adjust");
            // Both last-adjust fields are stored before the zero check, so they keep the loaded
            // values even when the method then reports an error.
            lastResistance50Adjust = resequence50Temp;
            lastResistance500Adjust = object.getInt("resistance_500_adjust");

            int r50 = lastResistance50Adjust;
            // Only the 50 value is checked for zero. A zero 500 value is passed on to the
            // calibrator.
            if(lastResistance50Adjust==0){
                QNLogUtils.logAndWrite(logTag,"hmac 上一次传入值为0");
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return;
            }
            int roImp = lastResistance500Adjust;
            ResistanceCalibrator calibrator = new ResistanceCalibrator(r50, roImp, Threshold);

            // Readings without an "eight_flag" key give a calibrator with just the two adjusted
            // values. Weight is read whenever the key is present but is used only when the flag is
            // 1.
            if (object.has("eight_flag")) {
                int eight = object.getInt("eight_flag");
                double weightTemp = object.getDouble("weight");
                if (eight == 1) {
                    //更新8电极的阻抗
                    double res20RH = object.getDouble("res20_right_arm");
                    double res20LH = object.getDouble("res20_left_arm");
                    double res20T = object.getDouble("res20_trunk");
                    double res20RL = object.getDouble("res20_right_leg");
                    double res20LL = object.getDouble("res20_left_leg");

                    double res100RH = object.getDouble("res100_right_arm");
                    double res100LH = object.getDouble("res100_left_arm");
                    double res100T = object.getDouble("res100_trunk");
                    double res100RL = object.getDouble("res100_right_leg");
                    double res100LL = object.getDouble("res100_left_leg");

                    //设置所有的8电极阻抗
                    calibrator.setRes20RightArm(res20RH);
                    calibrator.setRes20LeftArm(res20LH);
                    calibrator.setRes20Trunk(res20T);
                    calibrator.setRes20RightLeg(res20RL);
                    calibrator.setRes20LeftLeg(res20LL);

                    calibrator.setRes100RightArm(res100RH);
                    calibrator.setRes100LeftArm(res100LH);
                    calibrator.setRes100Trunk(res100T);
                    calibrator.setRes100RightLeg(res100RL);
                    calibrator.setRes100LeftLeg(res100LL);

                    //设置体重
                    calibrator.setWeight(weightTemp);
                }
            }

            // Installed globally before generate and the convertData rerun, so that calculations
            // done during those calls can find it through ResistanceAdjustManager.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(calibrator);

            //更新当前的测量数据bleScaleData
            ScaleMeasuredBean bean = new ScaleMeasuredBean();
            // The stored reading is reused, so a threshold applies to the same measurement that
            // convertData last converted.
            bean.setData(bleScaleData);
            bean.setUser(user.toScaleUser(user));
            bean.generate();

            //更新QNScaleData测量数据
            convertData(bleDevice, bleScaleData, user);

            // The adapter is removed only if a ResistanceCalibrator is still installed, so a
            // different adapter set elsewhere is left alone.
            ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();

            if (adjust!=null&&adjust instanceof ResistanceCalibrator) {
                ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            }
            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());
        } catch (JSONException e) {
            //字符串错误
            QNLogUtils.logAndWrite(logTag,"hmac 传入的加密字符串有错误");
            // The JSON errors caught here include a malformed hmac string and any missing key.
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only user, time, hmac, height, heightMode, weight and the two parsed resistances.
     * items, bleScaleData, bleDevice and the last-adjust values are left out, so a copy rebuilt
     * from a Parcel has an empty item list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.user, flags);
        // A null time is written as -1, and the Parcel constructor turns -1 back into null.
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        dest.writeString(this.hmac);
        dest.writeDouble(this.height);
        dest.writeInt(this.heightMode);
        dest.writeDouble(this.weight);
        dest.writeInt(this.resistance50);
        dest.writeInt(this.resistance500);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Any change to one method
     * must be made to the other.
     */
    protected QNScaleData(Parcel in) {
        this.user = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        this.measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        this.hmac = in.readString();
        this.height = in.readDouble();
        this.heightMode = in.readInt();
        this.weight = in.readDouble();
        this.resistance50 = in.readInt();
        this.resistance500 = in.readInt();
    }

    public static final Creator<QNScaleData> CREATOR = new Creator<QNScaleData>() {
        @Override
        public QNScaleData createFromParcel(Parcel source) {
            return new QNScaleData(source);
        }

        @Override
        public QNScaleData[] newArray(int size) {
            return new QNScaleData[size];
        }
    };
}
