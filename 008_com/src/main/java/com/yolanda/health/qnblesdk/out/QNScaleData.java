/*
 * Holds one body-composition measurement as a list of typed items built from raw scale data, along
 * with the user, the measure time and an encrypted hmac string. convertData must run first. It
 * stores the device, the raw data and the user, rebuilds the item list from the model's item
 * configuration and encrypts the resistance values into hmac. setFatThreshold later decrypts such
 * an hmac and installs a resistance-adjust adapter on the shared ResistanceAdjustManager for one
 * regeneration. It then reruns convertData and removes the adapter again. Only user, time and hmac
 * cross a Parcel, so a parceled copy has no items and cannot recompute.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.model.config.ItemConfig;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.adjust.ResistanceAdjustAdapter;
import com.yolanda.health.qnblesdk.utils.ScaleItemFactory;
import com.yolanda.health.qnblesdk.utils.ScaleModelInfo;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNScaleData implements Parcelable {
    private final String tag = QNScaleData.class.getSimpleName();

    /**
     * Rebuilt by each convertData call in a fixed order: weight first, BMI second, then the items
     * the model configuration enables.
     */
    private List<QNScaleItemData> items = new ArrayList<>();
    private QNUser qnUser;
    private Date measureTime;
    private String hmac;
    private QNBleDevice device;//该体脂数据的连接设备
    /**
     * Raw reading kept by convertData so that setFatThreshold can regenerate from it; it is null
     * before convertData runs and after unparceling.
     */
    private BleScaleData scaleData;
    //阻抗修正相关
    private int lastResistance50Adjust;
    /**
     * Both stay 0 until setFatThreshold reads them from an hmac. convertData writes them under the
     * last_resistance keys, so the next hmac carries the previously adjusted values.
     */
    private int lastResistance500Adjust;

    /**
     * Linear scan that returns the first item of the given type, or null when that type was not
     * built for this model.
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
     * Unlike getItem, a missing type yields 0.0 rather than null, so a real zero and an absent
     * item look the same to the caller.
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
     * Returns the live list, not a copy; the next convertData clears and refills this same list.
     */
    public List<QNScaleItemData> getAllItem() {
        return items;
    }

    public QNUser getQnUser() {
        return qnUser;
    }

    public void setQnUser(QNUser qnUser) {
        this.qnUser = qnUser;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public QNScaleData() {
    }

    /**
     * Overwrites user, time, raw data and device, then rebuilds all items from scratch and returns
     * this. scaleData must be non-null, since its measure time is read first.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData scaleData, QNUser qnUser) {
        this.qnUser = qnUser;
        this.measureTime = scaleData.getMeasureTime();
        this.scaleData = scaleData;
        this.device = device;
        // Clearing the list keeps repeated calls, such as the one from setFatThreshold, from
        // duplicating items.
        this.items.clear();
        // 必有项
        QNScaleItemData weight = new QNScaleItemData();
        weight.setName("weight");
        weight.setType(1);
        weight.setValue(scaleData.getWeight());
        weight.setValueType(0);
        items.add(weight);
        QNScaleItemData bmi = new QNScaleItemData();
        bmi.setName("BMI");
        bmi.setType(2);
        bmi.setValue(scaleData.getBmi());
        bmi.setValueType(0);
        items.add(bmi);

        ItemConfig itemConfig;
        // Without a device, the default configuration decides which items appear; otherwise the
        // configuration is looked up by the device's mode id.
        if (device == null) {
            itemConfig = ScaleModelInfo.getDefaultConfig();
            QNLogUtils.log(tag, "构建测量数据时，当前设备为null");
        } else {
            itemConfig = ScaleModelInfo.getConfig(device.getModeId());
        }
        if (itemConfig.isSupport(3)) {
            QNScaleItemData bodyfat = new QNScaleItemData();
            bodyfat.setName("body fat rate");
            bodyfat.setType(3);
            bodyfat.setValue(scaleData.getBodyfat());
            bodyfat.setValueType(0);
            items.add(bodyfat);
        }
        if (itemConfig.isSupport(4)) {
            QNScaleItemData subFat = new QNScaleItemData();
            subFat.setName("subcutaneous fat");
            subFat.setType(4);
            subFat.setValue(scaleData.getSubfat());
            subFat.setValueType(0);
            items.add(subFat);
        }
        if (itemConfig.isSupport(5)) {
            QNScaleItemData visFat = new QNScaleItemData();
            visFat.setName("visceral fat");
            visFat.setType(5);
            visFat.setValue(scaleData.getVisfat());
            // valueType 1 is used for visceral fat, BMR, body type, metabolic age and heart rate;
            // every other item built directly in this method uses 0.
            visFat.setValueType(1);
            items.add(visFat);
        }
        if (itemConfig.isSupport(6)) {
            QNScaleItemData water = new QNScaleItemData();
            water.setName("body water rate");
            water.setType(6);
            water.setValue(scaleData.getWater());
            water.setValueType(0);
            items.add(water);
        }
        if (itemConfig.isSupport(7)) {
            QNScaleItemData muscle = new QNScaleItemData();
            muscle.setName("muscle rate");
            muscle.setType(7);
            muscle.setValue(scaleData.getMuscle());
            muscle.setValueType(0);
            items.add(muscle);
        }
        if (itemConfig.isSupport(8)) {
            QNScaleItemData bone = new QNScaleItemData();
            bone.setName("bone mass");
            bone.setType(8);
            bone.setValue(scaleData.getBone());
            bone.setValueType(0);
            items.add(bone);
        }
        if (itemConfig.isSupport(9)) {
            QNScaleItemData bmr = new QNScaleItemData();
            bmr.setName("BMR");
            bmr.setType(9);
            bmr.setValue(scaleData.getBmr());
            bmr.setValueType(1);
            items.add(bmr);
        }
        if (itemConfig.isSupport(10)) {
            QNScaleItemData bodyShape = new QNScaleItemData();
            bodyShape.setName("body type");
            bodyShape.setType(10);
            bodyShape.setValue(scaleData.getBodyShape());
            bodyShape.setValueType(1);
            items.add(bodyShape);
        }
        if (itemConfig.isSupport(11)) {
            QNScaleItemData protein = new QNScaleItemData();
            protein.setName("protein");
            protein.setType(11);
            protein.setValue(scaleData.getProtein());
            protein.setValueType(0);
            items.add(protein);
        }
        if (itemConfig.isSupport(12)) {
            QNScaleItemData leanBodyWeight = new QNScaleItemData();
            leanBodyWeight.setName("lean body weight");
            leanBodyWeight.setType(12);
            leanBodyWeight.setValue(scaleData.getLbm());
            leanBodyWeight.setValueType(0);
            items.add(leanBodyWeight);
        }
        if (itemConfig.isSupport(13)) {
            QNScaleItemData muscleMass = new QNScaleItemData();
            muscleMass.setName("muscle mass");
            muscleMass.setType(13);
            muscleMass.setValue(scaleData.getMuscleMass());
            muscleMass.setValueType(0);
            items.add(muscleMass);
        }
        if (itemConfig.isSupport(14)) {
            QNScaleItemData bodyAge = new QNScaleItemData();
            bodyAge.setName("metabolic age");
            bodyAge.setType(14);
            bodyAge.setValue(scaleData.getBodyAge());
            bodyAge.setValueType(1);
            items.add(bodyAge);
        }
        if (itemConfig.isSupport(15)) {
            QNScaleItemData score = new QNScaleItemData();
            score.setName("health score");
            score.setType(15);
            score.setValue(scaleData.getScore());
            score.setValueType(0);
            items.add(score);
        }
        // Heart rate is added whenever the reading is non-negative, even if the model does not
        // list it. On a model that lists it, a negative reading is reported as 0.0. Example: a
        // reading of -1 on a supporting model gives value 0.0, and a reading of 72 on any model
        // gives 72.
        if (scaleData.getHeartRate() >= 0 || itemConfig.isSupport(16)) {
            QNScaleItemData heartRate = new QNScaleItemData();
            heartRate.setName("heart rate");
            heartRate.setType(16);
            heartRate.setValue(scaleData.getHeartRate() >= 0 ? scaleData.getHeartRate() : 0.0);
            heartRate.setValueType(1);
            items.add(heartRate);
        }
        if (itemConfig.isSupport(17)) {
            QNScaleItemData heartRate = new QNScaleItemData();
            heartRate.setName("heart index");
            heartRate.setType(17);
            heartRate.setValue(scaleData.getHeartIndex());
            heartRate.setValueType(0);
            items.add(heartRate);
        }
        // Flag 19 yields two factory-built items, types 33 then 34, and these come before type 32
        // from flag 18.
        if (itemConfig.isSupport(19)) {
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 33));
        }
        if (itemConfig.isSupport(19)) {
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 34));
        }
        if (itemConfig.isSupport(18)) {
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 32));
        }
        // The extra items add eleven factory-built entries, types 21 through 31 in ascending
        // order.
        if (itemConfig.isSupportExtraItems()) {
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 21));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 22));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 23));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 24));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 25));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 26));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 27));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 28));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 29));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 30));
            items.add(ScaleItemFactory.createItem(qnUser, scaleData, 31));
        }

        //阻抗修正相关
        JSONObject hmac = new JSONObject();
        // The *_adjust keys hold the adjusted resistances and the plain keys hold the true ones,
        // both taken from scaleData. The last_* keys carry whatever setFatThreshold stored, or 0.
        try {
            hmac.put("resistance_50_adjust", scaleData.getResistance50());
            hmac.put("resistance_500_adjust", scaleData.getResistance500());
            hmac.put("resistance_50", scaleData.getTrueResistance50());
            hmac.put("resistance_500", scaleData.getTrueResistance500());

            hmac.put("last_resistance_50_adjust", lastResistance50Adjust);
            hmac.put("last_resistance_500_adjust", lastResistance500Adjust);
            this.hmac = EncryptUtils.encrypt(hmac.toString());//加密数据返回
        } catch (JSONException e) {
            // If a put fails, this.hmac keeps the value it had before this call, so an hmac from
            // an earlier measurement can remain.
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 用 hmac 中的阻抗修正参数重新计算体脂数据
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double threshold, QNResultCallback callback) {
        // Each path that returns normally reports once through callback, so callback must be
        // non-null. An empty hmac, missing raw data, unreadable hmac or a zero
        // resistance_50_adjust gives the illegal-argument code, and success gives OK after the
        // items are rebuilt.
        if (TextUtils.isEmpty(hmac)) {
            QNLogUtils.logAndWrite(tag, "setFatThreshold,hmac 传入为空");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        // scaleData is set only by convertData, so calling this before convertData, or on an
        // unparceled copy, ends here with an illegal-argument result.
        if (scaleData == null) {
            QNLogUtils.logAndWrite(tag, "setFatThreshold,scaleData 为空");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        try {
            JSONObject hmacJson = new JSONObject(EncryptUtils.decrypt(hmac));
            // The previous adjusted values are stored before the zero check, so a rejected hmac
            // still replaces the last* fields that the next convertData encrypts.
            lastResistance50Adjust = hmacJson.getInt("resistance_50_adjust");
            lastResistance500Adjust = hmacJson.getInt("resistance_500_adjust");
            if (lastResistance50Adjust == 0) {
                QNLogUtils.logAndWrite(tag, "hmac 上一次传入值为0");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The adapter goes onto a shared singleton, so it affects any regeneration that runs
            // before it is removed below.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(new ResistanceAdjustAdapter(lastResistance50Adjust, lastResistance500Adjust, threshold));
            //重新构建体脂数据
            ScaleMeasuredBean data = new ScaleMeasuredBean();
            data.setData(scaleData);
            data.setUser(qnUser.toBleUser(qnUser));
            data.generate();
            convertData(device, scaleData, qnUser);

            //判断是否清除适配器
            ResistanceAdjust adapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            if (null != adapter) {
                if (adapter instanceof ResistanceAdjustAdapter) {
                    ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
                }
            }
        } catch (JSONException e) {
            // When the failure comes from parsing the decrypted text or from either getInt call,
            // the adapter has not yet been installed.
            QNLogUtils.logAndWrite(tag, "hmac 传入的加密字符串有错误");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only user, measure time and hmac are written; items, device, raw data and the last*
        // fields are not. The Parcel constructor must read these three values in this same order.
        // A null time is written as -1.
        dest.writeParcelable(this.qnUser, flags);
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        dest.writeString(this.hmac);
    }

    protected QNScaleData(Parcel in) {
        this.qnUser = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        // -1 maps back to null, so a stored time of exactly -1 ms would also come back as null.
        this.measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        this.hmac = in.readString();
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
