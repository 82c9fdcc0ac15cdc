/*
 * Pairs a raw BleScaleData reading with its BleUser and the scale's protocol type, and turns them
 * into final results in generate. A height-mode-1 reading with a height only gets BMI. Every other
 * reading goes through resistance adjustment by the adapter from ResistanceAdjustManager, has
 * clothes weight subtracted, is run through BleScaleData init unless it is an eight-electrode BLE
 * reading, and then gets heart index and BMI. generate changes the BleScaleData in place and needs
 * the user set first. The bean travels as a Parcelable carrying data, user and protocol type.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.math.BigDecimal;

public class ScaleMeasuredBean implements Parcelable {

    private static final String TAG = "ScaleMeasuredBean";

    private BleScaleData data;
    private BleUser user;
    private int scaleProtocolType;


    public ScaleMeasuredBean() {

    }

    /**
     * 计算BMI（保留一位小数）
     *
     * @param height 身高
     * @param weight 体重
     * @return BMI
     */
    private double calcBmi(double height, double weight) {
        // Height is in centimetres and is converted to metres. Example: height 170 and weight 65
        // give 65 / 2.89 ≈ 22.49, rounded half-up to 22.5.
        double h = height / 100;
        double tmpBmi = Math.pow(h, 2);
        // String.valueOf gives BigDecimal the short decimal form of the double rather than its
        // exact binary expansion, so the rounding works on the printed digits.
        BigDecimal e = new BigDecimal(String.valueOf(weight / tmpBmi));
        return e.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    private ScaleMeasuredBean fixData(ScaleMeasuredBean scaleMeasuredBean) {
        QNLogUtils.companyLog(TAG, "调整之前:" + scaleMeasuredBean);
        ResistanceAdjust freadjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // protocol type 2 is never adjusted
        if (freadjust != null
                && !scaleMeasuredBean.data.isEightData()
                && scaleMeasuredBean.scaleProtocolType != 2) {
            // The adapter may return another bean, so the returned reference is the one used from
            // here on.
            scaleMeasuredBean = freadjust.adjustResistance(scaleMeasuredBean);
        }
        QNLogUtils.companyLog(TAG, "调整之后:" + scaleMeasuredBean);
        return scaleMeasuredBean;
    }

    private ScaleMeasuredBean fixBleEightElectrodesData(ScaleMeasuredBean scaleMeasuredBean) {
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之前:" + scaleMeasuredBean);
        ResistanceAdjust adjust = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // Only beans that isBleElectrodesMeasure accepts are adjusted, and the returned bean
        // replaces the input.
        if (adjust != null && scaleMeasuredBean.isBleElectrodesMeasure()) {
            scaleMeasuredBean = adjust.bleEightElectrodesAdjustResistance(scaleMeasuredBean);
        }
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之后:" + scaleMeasuredBean);
        return scaleMeasuredBean;
    }

    /**
     * Reads data, then user, then protocol type, mirroring writeToParcel.
     */
    protected ScaleMeasuredBean(Parcel in) {
        this.data = in.readParcelable(BleScaleData.class.getClassLoader());
        this.user = in.readParcelable(BleUser.class.getClassLoader());
        scaleProtocolType = in.readInt();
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

    public ScaleMeasuredBean generate() {
        // Without a user there is no age, gender or clothes weight to work from, so it logs and
        // returns null.
        if (this.user == null) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }

        BleScaleData data = this.getData();
        double height = data.getHeight();
        // Height-mode-1 path: BMI comes from the measured height and the raw weight, with no
        // adjustment and no clothes subtraction. The height mode becomes 2 when resistance50 is
        // positive, and the same bean is returned.
        if (height > 0 && data.getHeightMode() == 1) {
            data.setBmi(calcBmi(height, data.getWeight()));
            if (data.getResistance50() > 0) {
                data.setHeightMode(2);
            }
            return this;
        }

        // method and height are taken from the data before adjustment and reused afterwards.
        int method = data.getMethod();
        ScaleMeasuredBean scaleMeasuredBean;
        if (isBleElectrodesMeasure()) {
            scaleMeasuredBean = fixBleEightElectrodesData(this);
        } else {
            scaleMeasuredBean = fixData(this);
        }
        BleScaleData scaleData = scaleMeasuredBean.getData();
        BleUser bleUser = scaleMeasuredBean.getUser();
        // Clothes weight is capped at half the weight. Example: weight 60 with clothes 40 (more
        // than 30) gives 30, while clothes 2 gives 58.
        double weight = scaleData.getWeight() - bleUser.getClothesWeight();
        if (bleUser.getClothesWeight() > scaleData.getWeight() / 2) {
            weight = scaleData.getWeight() / 2;
            QNLogUtils.logAndWrite(TAG, "generate--生成测量数据时的衣物重量大于体重的一半");
        }
        scaleData.setWeight(weight);
        // Eight-electrode BLE readings skip both init paths.
        if (!isBleElectrodesMeasure()) {
            if (height > 0) {
                scaleData.initHeightScale(method, bleUser, height);
            } else {
                scaleData.init(method, bleUser);
            }
        }
        if (scaleData.getHeartRate() > 0) {
            // Uses the profile height and the clamped age from calcAge, together with the weight
            // after clothes removal.
            scaleData.setHeartIndex(scaleData.calcHeartIndex(bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), scaleData.getWeight(), scaleData.getHeartRate()));
        }
        if (height > 0) {
            // This BMI is set after init and uses the weight after clothes removal, so it is the
            // value left on the data.
            scaleData.setBmi(calcBmi(height, scaleData.getWeight()));
            if (scaleData.getResistance50() > 0) {
                scaleData.setHeightMode(2);
            }
        }
        return scaleMeasuredBean;
    }

    public boolean isBleElectrodesMeasure() {
        // Reads data, so data must be set before this is called.
        return this.scaleProtocolType == 0 && this.data.getMethod() == 7;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.data, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(scaleProtocolType);
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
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
