/*
 * Pairs one raw scale reading with the user it belongs to and the scale's protocol type, and turns
 * them into final results in generate. generate first passes the bean through fixData, which
 * applies the resistance adapter from the ResistanceAdjustManager singleton when one is
 * registered. It then removes the clothes weight from the adjusted data and has the data recompute
 * itself for that user. The bean is Parcelable, writing data, user and protocol type in a fixed
 * order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

public class ScaleMeasuredBean implements Parcelable {
    private static final String TAG = "ScaleMeasuredBean";

    private BleScaleData data;
    private BleUser user;
    private int scaleProtocolType;

    public ScaleMeasuredBean() {
    }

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
                ", scaleProtocolType=" + scaleProtocolType +
                '}';
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * Returns null, after logging, when no user is set; data must be set, since it is read without
     * a check. The clothes deduction is capped: weight 60 with clothes 2 gives 58, but clothes of
     * 40 exceed half of 60, so the weight becomes 30 rather than 20. The heart index is computed
     * only when a heart rate above zero was measured.
     */
    public ScaleMeasuredBean generate() {
        BleUser user = this.user;
        if (user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }
        // Later steps read user and data from the bean fixData returns, which may be a different
        // object from this one.
        ScaleMeasuredBean measuredBean = fixData(this);
        BleScaleData scaleData = measuredBean.getData();
        BleUser bleUser = measuredBean.getUser();
        double realWeight = scaleData.getWeight() - bleUser.getClothesWeight();
        if (bleUser.getClothesWeight() > scaleData.getWeight() / 2) {
            realWeight = scaleData.getWeight() / 2;
            QNLogUtils.logAndWrite(TAG, "generate--生成测量数据时的衣物重量大于体重的一半");
        }

        // The net weight is stored before init so that init and the heart index work from it.
        scaleData.setWeight(realWeight);
        scaleData.init(scaleData.getMethod(), bleUser);
        if (scaleData.getHeartRate() > 0)
            scaleData.setHeartIndex(scaleData.calcHeartIndex(bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), scaleData.getWeight(), scaleData.getHeartRate()));
        return measuredBean;
    }

    /**
     * 纠正数据，主要是阻抗的纠正
     */
    private ScaleMeasuredBean fixData(ScaleMeasuredBean measuredBean) {
        QNLogUtils.companyLog(TAG, "调整之前:" + measuredBean);
        // With no adapter registered the bean passes through unchanged; the before and after logs
        // bracket the adjustment.
        ResistanceAdjust resistanceAdjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (resistanceAdjust != null)
            measuredBean = resistanceAdjust.adjustResistance(measuredBean);
        QNLogUtils.companyLog(TAG, "调整之后:" + measuredBean);
        return measuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.scaleProtocolType);
    }

    /**
     * Reads in the order writeToParcel wrote, using each nested class's own loader.
     */
    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
        this.scaleProtocolType = in.readInt();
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
}
