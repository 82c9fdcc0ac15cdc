/*
 * Pairs one parsed scale reading with the user it belongs to and turns the pair into final results
 * in generate. That path first hands the bean to the resistance adjust adapter registered in
 * ResistanceAdjustManager, if there is one. It then subtracts the clothes weight, calls the data's
 * init with the user and fills in the heart index. Both parts travel through a Parcel as nested
 * Parcelables.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

/**
 * 体脂称的测量数据对象，包含了测量出来的信息以及用户相关的信息；
 */
public class ScaleMeasuredBean implements Parcelable {
    private static final String TAG = "ScaleMeasuredBean";
    /**
     * 体脂称的解析后测量数据
     */
    private BleScaleData data;

    /**
     * 蓝牙体脂称用户的基本数据模型
     */
    private BleUser user;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class so the constructor can rebuild it with the
        // matching class loader; data must be read before user.
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
    }

    public ScaleMeasuredBean() {
    }

    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
    }

    public static final Parcelable.Creator<ScaleMeasuredBean> CREATOR = new Parcelable.Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel source) {
            return new ScaleMeasuredBean(source);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "ScaleMeasuredBean{" +
                "data=" + data +
                ", user=" + user +
                '}';
    }

    /**
     * Returns null and logs when no user is set; data must also be set. Without an adjust adapter
     * the returned bean is this one and its data is changed in place, so generate a reading only
     * once or the clothes weight is taken off again.
     */
    public ScaleMeasuredBean generate() {
        if (user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }

        ScaleMeasuredBean bean = fixData(this);
        //data和user减少多次取值
        BleScaleData scaleData = bean.getData();
        BleUser bleUser = bean.getUser();

        //转换之后的体重数值
        double calcWeight = scaleData.getWeight() - bleUser.getClothesWeight();

        //减去衣物重量后，衣物重量应该小于总体重的一半
        if (bleUser.getClothesWeight() > scaleData.getWeight() / 2) {
            calcWeight = scaleData.getWeight() / 2;
            QNLogUtils.logAndWrite(TAG,"generate--生成测量数据时的衣物重量大于体重的一半");
        }
        scaleData.setWeight(calcWeight);

        // 初始化相关其他属性
        scaleData.init(scaleData.getMethod(), bleUser);

        //计算心脏指数
        if (scaleData.getHeartRate() > 0) {
            scaleData.setHeartIndex(scaleData.calcHeartIndex(bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender()
                    , scaleData.getWeight(), scaleData.getHeartRate()));
        }

        return bean;
    }

    private ScaleMeasuredBean fixData(ScaleMeasuredBean bean) {
        QNLogUtils.companyLog(TAG, "调整之前:" + bean);
        ResistanceAdjust mResistanceAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (mResistanceAdapter != null) {
            bean = mResistanceAdapter.adjustResistance(bean);
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + bean);
        return bean;
    }
}
