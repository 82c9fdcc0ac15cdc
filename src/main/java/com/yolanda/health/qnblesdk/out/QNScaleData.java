/*
 * Holds the body-composition items produced from one measurement, together with the user, the
 * measurement time and an encrypted string (hmac) that carries the resistances. convertData clears
 * the list, always adds weight and BMI, adds further items chosen by the device's FileData model,
 * and encrypts the two resistances into hmac. setFatThreshold decrypts such an hmac and installs a
 * ThresholdResistanceFix in the shared ResistanceAdjustManager. It then regenerates the metrics,
 * calls convertData again and removes the fix. Parceling keeps only user, time and hmac, so an
 * unparceled copy has no items, BleScaleData or device.
 */
package com.yolanda.health.qnblesdk.out;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.torvavio.ble.utils.EncryptUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.bean.FileData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNIndicator;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.resistance.ThresholdResistanceFix;
import com.yolanda.health.qnblesdk.utils.QNExtraUtils;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QNScaleData implements Parcelable {


    private final String TAG = QNScaleData.class.getSimpleName();
    /**
     * Items in the order convertData appended them; getAllItem returns this same list, so a caller
     * holding it sees any later rebuild.
     */
    private List<QNScaleItemData> datas;
    /**
     * 当前用户
     */
    private QNUser qnUser;
    /**
     * 测量时间，以设备为准
     */
    private Date measureTime;

    /**
     * Encrypted JSON with keys resistance_50_adjust and resistance_500_adjust; convertData writes
     * it and setFatThreshold reads it back.
     */
    private String hmac;

    /**
     * Kept from the last convertData so setFatThreshold can recompute from it; not written to the
     * parcel.
     */
    private BleScaleData bleScaleData;
    private QNBleDevice qnBleDevice;

    public QNScaleData() {
        datas = new ArrayList<>();
    }

    /**
     * Linear search returning the first item whose type equals key, or null when none does.
     */
    public QNScaleItemData getItem(int key) {
        for (QNScaleItemData data : datas) {
            if (data.getType() == key)
                return data;
        }
        return null;
    }

    /**
     * Unlike getItem, a missing type gives 0.0, so an absent item looks the same as a stored zero.
     */
    public Double getItemValue(int key) {
        for (QNScaleItemData data : datas) {
            if (data.getType() == key)
                return data.getValue();
        }
        return 0.0;
    }

    public List<QNScaleItemData> getAllItem() {
        return datas;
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

    /**
     * Rebuilds every item from md and returns this. A null device falls back to a default model
     * from QNFileDataUtils, and that model decides which optional items appear.
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData md, QNUser user) {
        qnUser = user;
        measureTime = md.getMeasureTime();
        bleScaleData = md;
        qnBleDevice = device;
        // Cleared first so that repeated calls, such as the one from setFatThreshold, do not
        // duplicate items.
        datas.clear();
        QNScaleItemData itemData = new QNScaleItemData();
        itemData.setName("weight");
        itemData.setType(QNIndicator.TYPE_WEIGHT);
        itemData.setValue(md.getWeight());
        // valueType is 0 here and for most items; visceral fat, BMR, body type, heart rate and
        // metabolic age use 1.
        itemData.setValueType(0);
        datas.add(itemData);

        QNScaleItemData itemData2 = new QNScaleItemData();
        itemData2.setName("BMI");
        itemData2.setType(QNIndicator.TYPE_BMI);
        itemData2.setValue(md.getBmi());
        itemData2.setValueType(0);
        datas.add(itemData2);

        FileData.ModelsBean targetDeviceData;
        if (device == null) {
            targetDeviceData = QNFileDataUtils.buildDefaultDeviceData();
            QNLogUtils.log(TAG, "构建测量数据时，当前设备为null");
        } else {
            targetDeviceData = QNFileDataUtils.getTargetDeviceData(device.getModeId());
        }
        // isNeedShow is checked with indexes 3 through 17 below, each index gating one item, and
        // items are appended in that index order.
        if (targetDeviceData.isNeedShow(3)) {
            QNScaleItemData itemData3 = new QNScaleItemData();
            itemData3.setName("body fat rate");
            itemData3.setType(QNIndicator.TYPE_BODYFAT);
            itemData3.setValue(md.getBodyfat());
            itemData3.setValueType(0);
            datas.add(itemData3);
        }
        if (targetDeviceData.isNeedShow(4)) {
            QNScaleItemData itemData4 = new QNScaleItemData();
            itemData4.setName("subcutaneous fat");
            itemData4.setType(QNIndicator.TYPE_SUBFAT);
            itemData4.setValue(md.getSubfat());
            itemData4.setValueType(0);
            datas.add(itemData4);
        }
        if (targetDeviceData.isNeedShow(5)) {
            QNScaleItemData itemData5 = new QNScaleItemData();
            itemData5.setName("visceral fat");
            itemData5.setType(QNIndicator.TYPE_VISFAT);
            itemData5.setValue(md.getVisfat());
            itemData5.setValueType(1);
            datas.add(itemData5);
        }
        if (targetDeviceData.isNeedShow(6)) {
            QNScaleItemData itemData6 = new QNScaleItemData();
            itemData6.setName("body water rate");
            itemData6.setType(QNIndicator.TYPE_WATER);
            itemData6.setValue(md.getWater());
            itemData6.setValueType(0);
            datas.add(itemData6);
        }
        if (targetDeviceData.isNeedShow(7)) {
            QNScaleItemData itemData7 = new QNScaleItemData();
            itemData7.setName("muscle rate");
            itemData7.setType(QNIndicator.TYPE_MUSCLE);
            itemData7.setValue(md.getMuscle());
            itemData7.setValueType(0);
            datas.add(itemData7);
        }
        if (targetDeviceData.isNeedShow(8)) {
            QNScaleItemData itemData8 = new QNScaleItemData();
            itemData8.setName("bone mass");
            itemData8.setType(QNIndicator.TYPE_BONE);
            itemData8.setValue(md.getBone());
            itemData8.setValueType(0);
            datas.add(itemData8);
        }
        if (targetDeviceData.isNeedShow(9)) {
            QNScaleItemData itemData9 = new QNScaleItemData();
            itemData9.setName("BMR");
            itemData9.setType(QNIndicator.TYPE_BMR);
            itemData9.setValue(md.getBmr());
            itemData9.setValueType(1);
            datas.add(itemData9);
        }
        if (targetDeviceData.isNeedShow(10)) {
            QNScaleItemData itemData10 = new QNScaleItemData();
            itemData10.setName("body type");
            itemData10.setType(QNIndicator.TYPE_BODY_SHAPE);
            itemData10.setValue(md.getBodyShape());
            itemData10.setValueType(1);
            datas.add(itemData10);
        }
        if (targetDeviceData.isNeedShow(11)) {
            QNScaleItemData itemData11 = new QNScaleItemData();
            itemData11.setName("protein");
            itemData11.setType(QNIndicator.TYPE_PROTEIN);
            itemData11.setValue(md.getProtein());
            itemData11.setValueType(0);
            datas.add(itemData11);
        }
        if (targetDeviceData.isNeedShow(12)) {
            QNScaleItemData itemData12 = new QNScaleItemData();
            itemData12.setName("lean body weight");
            itemData12.setType(QNIndicator.TYPE_LBM);
            itemData12.setValue(md.getLbm());
            itemData12.setValueType(0);
            datas.add(itemData12);
        }
        if (targetDeviceData.isNeedShow(13)) {
            QNScaleItemData itemData13 = new QNScaleItemData();
            itemData13.setName("muscle mass");
            itemData13.setType(QNIndicator.TYPE_MUSCLE_MASS);
            itemData13.setValue(md.getMuscleMass());
            itemData13.setValueType(0);
            datas.add(itemData13);
        }
        if (targetDeviceData.isNeedShow(14)) {
            QNScaleItemData itemData14 = new QNScaleItemData();
            itemData14.setName("metabolic age");
            itemData14.setType(QNIndicator.TYPE_BODY_AGE);
            itemData14.setValue(md.getBodyAge());
            itemData14.setValueType(1);
            datas.add(itemData14);
        }
        if (targetDeviceData.isNeedShow(15)) {
            QNScaleItemData itemData15 = new QNScaleItemData();
            itemData15.setName("health score");
            itemData15.setType(QNIndicator.TYPE_SCORE);
            itemData15.setValue(md.getScore());
            itemData15.setValueType(0);
            datas.add(itemData15);
        }
        // Heart rate is added whenever the measured value is non-negative, even with index 16 off.
        // When only index 16 enables it, a negative rate is stored as 0.0: a rate of -1 with index
        // 16 on gives 0.0, and a rate of 72 with index 16 off still gives 72.
        if (md.getHeartRate() >= 0 || targetDeviceData.isNeedShow(16)) {
            QNScaleItemData itemData16 = new QNScaleItemData();
            itemData16.setName("heart rate");
            itemData16.setType(QNIndicator.TYPE_HEART_RATE);
            itemData16.setValue(md.getHeartRate() >= 0 ? md.getHeartRate() : 0.0d);
            itemData16.setValueType(1);
            datas.add(itemData16);
        }
        if (targetDeviceData.isNeedShow(17)) {
            QNScaleItemData itemData17 = new QNScaleItemData();
            itemData17.setName("heart index");
            itemData17.setType(QNIndicator.TYPE_HEART_INDEX);
            itemData17.setValue(md.getHeartIndex());
            itemData17.setValueType(0);
            datas.add(itemData17);
        }
        // One flag adds all eleven derived items at once, each built by QNExtraUtils from the user
        // and md.
        if (targetDeviceData.isAddedShow()) {
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_FAT_MASS_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_OBESITY_DEGREE_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_WATER_CONTENT_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_PROTEIN_MASS_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_MINERAL_SALT_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_BEST_VISUAL_WEIGHT_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_STAND_WEIGHT_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_WEIGHT_CONTROL_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_FAT_CONTROL_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_MUSCLE_CONTROL_INDEX));
            datas.add(QNExtraUtils.buildItemData(qnUser, md, QNIndicator.TYPE_MUSCLE_MASS_RATE_INDEX));
        }
        // Only md's two resistances are stored; setFatThreshold later uses them as the previous
        // values for the threshold fix.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resistance_50_adjust", md.getResistance50());
            jsonObject.put("resistance_500_adjust", md.getResistance500());
            hmac = EncryptUtils.encrypt(jsonObject.toString());
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return this;
        }
    }


    /**
     * Recomputes this object's items with a threshold-based resistance fix built from the
     * resistances stored in hmac. The object must first have been filled by convertData: after
     * unparceling, bleScaleData is null. callback must be non-null. An empty hmac, a missing
     * bleScaleData, a zero resistance_50 or unparsable JSON all report ERROR_ILLEGAL_ARGUMENT and
     * leave the items unchanged.
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double threshold, QNResultCallback callback) {
        if (TextUtils.isEmpty(hmac)) {
            QNLogUtils.logAndWrite(TAG, "setFatThreshold,hmac 传入为空");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        if (bleScaleData == null) {
            QNLogUtils.logAndWrite(TAG, "setFatThreshold,scaleData 为空");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(EncryptUtils.decrypt(hmac));
            int resistance_50_pre = jsonObject.getInt("resistance_50_adjust");
            int resistance_500_pre = jsonObject.getInt("resistance_500_adjust");
            // This check runs before any adapter is installed, so rejecting here leaves the shared
            // manager untouched.
            if (resistance_50_pre == 0) {
                QNLogUtils.logAndWrite(TAG, "hmac 上一次传入值为0");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }
            // The adapter goes into a shared singleton, so it applies to every generate call until
            // it is cleared below; it is built from the previous resistances and the given
            // threshold.
            ResistanceAdjustManager.getInstance().setResistanceAdapter(new ThresholdResistanceFix(
                    resistance_50_pre, resistance_500_pre, threshold));
            ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
            // The bean gets this object's stored bleScaleData, and convertData then reads that
            // same object; scaleMeasuredBean is not used after generate.
            scaleMeasuredBean.setData(bleScaleData);
            scaleMeasuredBean.setUser(qnUser.toBleUser(qnUser));
            scaleMeasuredBean.generate();
            convertData(qnBleDevice, bleScaleData, qnUser);
            //单次有效，重新生成数据后，需要恢复
            ResistanceAdjust resistanceFix = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            // Cleared only when the installed adapter is still a ThresholdResistanceFix, so an
            // adapter of another type is left in place.
            if (null != resistanceFix && resistanceFix instanceof ThresholdResistanceFix) {
                ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            }
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        } catch (JSONException e) {
            QNLogUtils.logAndWrite(TAG, "hmac 传入的加密字符串有错误");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes user, time and hmac only, in the order the constructor below reads them; a null
        // measureTime is written as -1 and read back as null.
        dest.writeParcelable(this.qnUser, flags);
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        dest.writeString(this.hmac);
    }

    /**
     * datas starts empty and bleScaleData and qnBleDevice stay null, so setFatThreshold on such a
     * copy reports an error until convertData has been called.
     */
    protected QNScaleData(Parcel in) {
        datas = new ArrayList<>();
        this.qnUser = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        this.measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        this.hmac = in.readString();
    }

    /**
     * Parcelable factory that rebuilds instances through the Parcel constructor above.
     */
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
