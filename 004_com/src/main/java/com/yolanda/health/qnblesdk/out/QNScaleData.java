/*
 * Turns one low-level scale reading into a list of typed measurement items and keeps an encrypted
 * string holding the reading's two resistance values. convertData fills every field, and the other
 * methods depend on it. getItem and getItemValue search the items it built. setFatThreshold reads
 * the resistances back out of an hmac and installs a temporary adapter on the shared
 * ResistanceAdjustManager. It then recomputes the stored reading and calls convertData again to
 * rebuild the items and hmac in place. The Parcel form carries only the user, measure time and
 * hmac, so an unparcelled copy has no items and no reading to recompute.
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
import com.yolanda.health.qnblesdk.data.DecodedFileData;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.adjust.ResistanceAdapter;
import com.yolanda.health.qnblesdk.utils.ScaleItemBuilder;
import com.yolanda.health.qnblesdk.utils.ScaleMethod;
import com.yolanda.health.qnblesdk.listener.QNResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于保存测量数据
 */
public class QNScaleData implements Parcelable {
    private final String logTag = QNScaleData.class.getSimpleName();
    //保存测量时的用户
    private QNUser user;
    //测量时间
    private Date measureTime;
    //数据hmac
    private String hmac;
    //测量项目
    private List<QNScaleItemData> items = new ArrayList<>();
    //保存底层测量数据
    private BleScaleData bleScaleData;
    //保存称信息
    private QNBleDevice bleDevice;


    /**
     * 获取对应项目信息
     *
     * @param itemType 项目类型
     * @return 测量项, 不存在时返回null
     */
    public QNScaleItemData getItem(int itemType) {
        // Linear scan that returns the first item whose type matches, so if a type were ever
        // present twice only the earlier entry would be seen.
        for (QNScaleItemData item : items) {
            if (item.getType() == itemType) {
                return item;
            }
        }
        // An absent type gives null here, unlike getItemValue, which gives 0.0.
        return null;
    }

    /**
     * 获取对应项目数值
     *
     * @param itemType 项目类型
     * @return 对应的测量值
     */
    public Double getItemValue(int itemType) {
        for (QNScaleItemData item : items) {
            if (item.getType() == itemType) {
                return item.getValue();
            }
        }
        // A missing type yields 0.0 rather than null, so this method alone cannot tell an absent
        // item from a measured zero.
        return 0.0;
    }

    /**
     * 获取所有测量数据项目
     */
    public List<QNScaleItemData> getAllItem() {
        // Returns the field itself, so changes made by a caller show up in getItem and are wiped
        // by the next convertData clear.
        return items;
    }

    public QNUser getQnUser() {
        return user;
    }

    public void setQnUser(QNUser qnUser) {
        this.user = qnUser;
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
     * Requires a non-null data, because its measure time is read at once. paramBleDevice may be
     * null and then the default config is used. Returns this, so a new object can be built and
     * filled in one expression.
     */
    public QNScaleData convertData(QNBleDevice paramBleDevice, BleScaleData data, QNUser qnUser) {
        this.user = qnUser;
        this.measureTime = data.getMeasureTime();
        this.bleScaleData = data;
        this.bleDevice = paramBleDevice;
        // Clearing first lets the method be rerun on the same object, as setFatThreshold does.
        // Without it the rebuilt items would follow the old ones, and getItem would keep finding
        // the stale first match.
        items.clear();
        //添加data数据
        QNScaleItemData item;

        // weight(mandatory)
        item = new QNScaleItemData();
        // Weight (type 1) and BMI (type 2) are always added. Every later item depends on the
        // device config, so the list order is fixed by type number.
        item.setName("weight");
        item.setType(1);
        item.setValue(data.getWeight());
        item.setValueType(0);
        items.add(item);

        // BMI(mandatory)
        item = new QNScaleItemData();
        item.setName("BMI");
        item.setType(2);
        item.setValue(data.getBmi());
        item.setValueType(0);
        items.add(item);

        DecodedFileData.ScaleConfig scaleConfig;

        // A missing device still produces a full build from the default config; only a log line
        // marks the case.
        if (paramBleDevice == null) {
            scaleConfig = ScaleMethod.getDefaultConfig();
            QNLogUtils.log(logTag, "\u6784\u5efa\u6d4b\u91cf\u6570\u636e\u65f6\uff0c\u5f53\u524d\u8bbe\u5907\u4e3anull");
        } else {
            scaleConfig = ScaleMethod.getConfig(paramBleDevice.getModeId());
        }

        // body fat rate(optional)
        if (scaleConfig.supports(3)) {
            // Each optional block adds its item only when the config supports that type number, so
            // a device whose config lacks, say, type 4 simply has no subcutaneous fat entry.
            item = new QNScaleItemData();
            item.setName("body fat rate");
            item.setType(3);
            item.setValue(data.getBodyfat());
            item.setValueType(0);
            items.add(item);
        }

        // subcutaneous fat(optional)
        if (scaleConfig.supports(4)) {
            item = new QNScaleItemData();
            item.setName("subcutaneous fat");
            item.setType(4);
            item.setValue(data.getSubfat());
            item.setValueType(0);
            items.add(item);
        }

        // visceral fat(optional)
        if (scaleConfig.supports(5)) {
            item = new QNScaleItemData();
            item.setName("visceral fat");
            item.setType(5);
            item.setValue(data.getVisfat());
            // Visceral fat uses value type 1, as do BMR, body type, metabolic age and heart rate;
            // the other items use 0.
            item.setValueType(1);
            items.add(item);
        }

        // water(optional)
        if (scaleConfig.supports(6)) {
            item = new QNScaleItemData();
            item.setName("body water rate");
            item.setType(6);
            item.setValue(data.getWater());
            item.setValueType(0);
            items.add(item);
        }

        // muscle rate(optional)
        if (scaleConfig.supports(7)) {
            item = new QNScaleItemData();
            item.setName("muscle rate");
            item.setType(7);
            item.setValue(data.getMuscle());
            item.setValueType(0);
            items.add(item);
        }

        // bone mass(optional)
        if (scaleConfig.supports(8)) {
            item = new QNScaleItemData();
            item.setName("bone mass");
            item.setType(8);
            item.setValue(data.getBone());
            item.setValueType(0);
            items.add(item);
        }

        // BMR(optional)
        if (scaleConfig.supports(9)) {
            item = new QNScaleItemData();
            item.setName("BMR");
            item.setType(9);
            item.setValue(data.getBmr());
            item.setValueType(1);
            items.add(item);
        }

        // Body Shape(optional)
        if (scaleConfig.supports(10)) {
            item = new QNScaleItemData();
            item.setName("body type");
            item.setType(10);
            item.setValue(data.getBodyShape());
            item.setValueType(1);
            items.add(item);
        }

        // protein(optional)
        if (scaleConfig.supports(11)) {
            item = new QNScaleItemData();
            item.setName("protein");
            item.setType(11);
            item.setValue(data.getProtein());
            item.setValueType(0);
            items.add(item);
        }

        // fat-free body weight(optional)
        if (scaleConfig.supports(12)) {
            item = new QNScaleItemData();
            item.setName("lean body weight");
            item.setType(12);

            item.setValue(data.getLbm());
            item.setValueType(0);
            items.add(item);
        }

        // muscle mass(optional)
        if (scaleConfig.supports(13)) {
            item = new QNScaleItemData();
            item.setName("muscle mass");
            item.setType(13);
            item.setValue(data.getMuscleMass());
            item.setValueType(0);
            items.add(item);
        }

        // metabolic age(optional)
        if (scaleConfig.supports(14)) {
            item = new QNScaleItemData();
            item.setName("metabolic age");
            item.setType(14);
            item.setValue(data.getBodyAge());
            item.setValueType(1);
            items.add(item);
        }

        // Health Score(optional)
        if (scaleConfig.supports(15)) {
            item = new QNScaleItemData();
            item.setName("health score");
            item.setType(15);
            item.setValue(data.getScore());
            item.setValueType(0);
            items.add(item);
        }

        // Heart rate is the one item that also appears when the config does not support it, as
        // long as the reading has a non-negative rate. If the config supports it but the rate is
        // negative, the value is 0.0. For example, a rate of 72 on an unsupported device gives an
        // item of 72, and -1 on a supported one gives 0.0.
        if (data.getHeartRate() >= 0 || scaleConfig.supports(16)) {
            item = new QNScaleItemData();
            item.setName("heart rate");
            item.setType(16);
            item.setValue(data.getHeartRate() >= 0 ? data.getHeartRate() : 0.0);
            item.setValueType(1);
            items.add(item);
        }


        // Heart index(optional)
        if (scaleConfig.supports(17)) {
            item = new QNScaleItemData();
            item.setName("heart index");
            item.setType(17);
            item.setValue(data.getHeartIndex());
            item.setValueType(0);
            items.add(item);
        }

        // 如果是扩展测量项目
        if (scaleConfig.hasExtendedItems()) {
            // When the config has extended items, all eleven types 21 to 31 are added together.
            // Each is built from the user field set at the top of this method and the same
            // reading.
            items.add(ScaleItemBuilder.buildItem(user, data, 21));
            items.add(ScaleItemBuilder.buildItem(user, data, 22));
            items.add(ScaleItemBuilder.buildItem(user, data, 23));
            items.add(ScaleItemBuilder.buildItem(user, data, 24));
            items.add(ScaleItemBuilder.buildItem(user, data, 25));
            items.add(ScaleItemBuilder.buildItem(user, data, 26));
            items.add(ScaleItemBuilder.buildItem(user, data, 27));
            items.add(ScaleItemBuilder.buildItem(user, data, 28));
            items.add(ScaleItemBuilder.buildItem(user, data, 29));
            items.add(ScaleItemBuilder.buildItem(user, data, 30));
            items.add(ScaleItemBuilder.buildItem(user, data, 31));
        }

        // 构建hmac
        JSONObject jsonObject = new JSONObject();
        // The hmac is an encrypted JSON object with exactly the keys resistance_50_adjust and
        // resistance_500_adjust, which setFatThreshold reads back. If a put fails, hmac keeps its
        // previous value, which is null on a fresh object.
        try {
            jsonObject.put("resistance_50_adjust", data.getResistance50());
            jsonObject.put("resistance_500_adjust", data.getResistance500());
            hmac = EncryptUtils.encrypt(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The same instance is returned after all fields have been replaced.
        return this;
    }

    /**
     * 设置阻抗阈值
     *
     * @param hmac              加密字符串
     * @param fatConsumptionKcal 新的阈值
     */
    public void setFatThreshold(@NonNull String hmac, @NonNull Double fatConsumptionKcal, QNResultCallback callback) {
        //参数判定
        if (TextUtils.isEmpty(hmac)) {
            // Each checked exit below reports ERROR_ILLEGAL_ARGUMENT or OK through the callback
            // exactly once and then returns, so a callback must be supplied.
            QNLogUtils.logAndWrite(logTag, "setFatThreshold,hmac \u4f20\u5165\u4e3a\u7a7a");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        // bleScaleData is set only by convertData, so an object built with the default constructor
        // or read from a Parcel fails here.
        if (bleScaleData == null) {
            QNLogUtils.logAndWrite(logTag, "setFatThreshold,scaleData \u4e3a\u7a7a");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }
        try {
            //解析hmac 获取之前的阻抗
            String decrypt = EncryptUtils.decrypt(hmac);
            JSONObject jsonObject = new JSONObject(decrypt);
            int r50Oderi = jsonObject.getInt("resistance_50_adjust");
            int r500Oderi = jsonObject.getInt("resistance_500_adjust");

            // Only the 50 resistance is checked for zero; the 500 value is passed on as read.
            if (r50Oderi == 0) {
                QNLogUtils.logAndWrite(logTag, "hmac \u4e0a\u4e00\u6b21\u4f20\u5165\u503c\u4e3a0");
                callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
                return;
            }

            //设置阻抗适配器
            ResistanceAdjustManager.getInstance().setResistanceAdapter(new ResistanceAdapter(r50Oderi, r500Oderi, fatConsumptionKcal));
            //重新生成新的测量数据
            ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
            // The adapter was installed on the process-wide manager just before this point and is
            // removed only after convertData. generate() therefore runs while the old resistances
            // and fatConsumptionKcal are in effect, and the order install, generate, convert,
            // remove must be kept.
            scaleMeasuredBean.setData(bleScaleData);

            // Needs user to be set; toBleUser is called on the user with itself as the argument.
            scaleMeasuredBean.setUser(user.toBleUser(user));
            scaleMeasuredBean.generate();
            // Rebuilds items and a new hmac from the same BleScaleData instance that was handed to
            // the bean, reusing the device and user stored by the earlier convertData.
            convertData(bleDevice, bleScaleData, user);


            // The manager is reset to no adapter only when the current one is a ResistanceAdapter,
            // so an adapter of another type installed there is left alone.
            ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
            if (null != adjustAdapter && adjustAdapter instanceof ResistanceAdapter) {
                ResistanceAdjustManager.getInstance().setResistanceAdapter(null);
            }
            // Success is reported only after the items have been rebuilt, so the caller can read
            // the new values inside the callback.
            callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());


        } catch (JSONException e) {
            // Covers both a bad hmac string and missing keys; the adapter has not been installed
            // yet on this path.
            QNLogUtils.logAndWrite(logTag, "hmac \u4f20\u5165\u7684\u52a0\u5bc6\u5b57\u7b26\u4e32\u6709\u9519\u8bef");
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            return;
        }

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

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is user, time, hmac, and the Parcel constructor must read in the same
        // order. items, bleScaleData and bleDevice are not written.
        dest.writeParcelable(user, flags);
        // -1 stands for a null time and is turned back into null on reading.
        dest.writeLong(measureTime != null ? measureTime.getTime() : -1);
        dest.writeString(hmac);

    }

    /**
     * Reads the three written values in write order; items stays an empty list, and bleScaleData
     * and bleDevice stay null.
     */
    protected QNScaleData(Parcel in) {
        user = in.readParcelable(QNUser.class.getClassLoader());
        long tmpMeasureTime = in.readLong();
        measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        hmac = in.readString();

    }


}
