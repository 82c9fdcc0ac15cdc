/*
 * Holds one scale measurement (reading, user, protocol type, firmware version, height-mode status)
 * and turns it into final results in generate(). generate() either finishes a height-unit reading
 * at once, or sends the bean through the registered resistance adapter, then subtracts clothes
 * weight and fills the derived indices, heart index and BMI on the same BleScaleData.
 * isBleElectrodesMeasure() picks both the adapter path and whether local indices run. The fields
 * travel between components as a Parcelable, written and read in one fixed order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ResistanceAdjust;
import com.dravanex.scale.config.ResistanceAdjustManager;

import java.math.BigDecimal;

public class ScaleMeasuredBean implements Parcelable {

    private static final String TAG = "ScaleMeasuredBean";
    private BleScaleData data;    // 体脂测量结果数据
    private BleUser user;    // 返回体脂测量结果的用户对象
    private int scaleProtocolType; // 本次数据的协议类型
    private int bleScaleVersion; // 本次数据，当前联网固件的版本
    HeightModeStatus heightModeStatus; // 身高模式的状态信息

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

    public int getBleScaleVersion() {
        return bleScaleVersion;
    }

    public void setBleScaleVersion(int bleScaleVersion) {
        this.bleScaleVersion = bleScaleVersion;
    }

    public HeightModeStatus getHeightModeStatus() {
        return heightModeStatus;
    }

    public void setHeightModeStatus(HeightModeStatus heightModeStatus) {
        this.heightModeStatus = heightModeStatus;
    }

    public int getScaleProtocolType() {
        return scaleProtocolType;
    }

    public void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    public ScaleMeasuredBean() {

    }

    /**
     * Same as generate(false), so an eight-electrode reading outside single-Bluetooth mode gets no
     * resistance adjustment.
     */
    public ScaleMeasuredBean generate() {
        return generate(Boolean.FALSE);
    }

    public ScaleMeasuredBean generate(Boolean wspMode) {
        // Every later step reads the user's clothes weight, height, age or gender, so without a
        // user nothing is computed and the caller gets null.
        if (null == user) {
            QNLogUtils.logAndWrite("生成测量数据时，没有设置用户信息");
            return null;
        }
        QNLogUtils.logAndWrite("生成测量数据时对应的用户 生日" + user.getBirthday());
        QNLogUtils.logAndWrite("生成测量数据时对应的用户 身高" + user.getHeight());
        QNLogUtils.logAndWrite("生成测量数据时对应的用户 性别" + user.getGender());
        ScaleMeasuredBean measuredBean = this;
        BleScaleData scaleData = measuredBean.getData();
        double height = scaleData.getHeight();
        // Height-unit reading: only BMI is set here, and the bean returns without resistance
        // adjustment, clothes-weight subtraction or index calculation; a positive 50 resistance
        // moves the mode from 1 to 2.
        if (height > 0 && scaleData.getHeightMode() == 1) {
            QNLogUtils.logAndWrite("身高一体机模式");
            double bmi = calcBmi(height, scaleData.getWeight());
            scaleData.setBmi(bmi);
            if (scaleData.getResistance50() > 0) {
                scaleData.setHeightMode(2);
            }
            QNLogUtils.logAndWrite("最终得到 " + measuredBean);
            return measuredBean;
        }

        // Read before any adjustment, because the adapter may return a different bean, and this
        // value still drives the index calculation below.
        int method = scaleData.getMethod();    // 算法
        QNLogUtils.logAndWrite("算法: " + method);
        if (this.data.isEightData()) {
//                只有八电极的类型  包括 蓝牙 WIFI
            if (this.isBleElectrodesMeasure()) {
                // 单蓝牙
                measuredBean = fixBleEightElectrodesData(this);
                QNLogUtils.logAndWrite("单蓝牙八电极阻抗调整");
            } else if (wspMode) {
                // 双模
                measuredBean = fixWspEightElectrodesData(this);
                QNLogUtils.logAndWrite("双模八电极阻抗调整");
            }
        } else {
//                只有人体电阻的 包括 蓝牙 WIFI
            QNLogUtils.logAndWrite("普通阻抗调整");
            measuredBean = fixData(this);
        }
        // Re-read because the adapter may have returned another bean whose data and user replace
        // the ones read above.
        scaleData = measuredBean.getData();
        BleUser user = measuredBean.getUser();

        double weightValue = scaleData.getWeight();
        double resWeightValue = weightValue - user.getClothesWeight();
        // Caps the deduction at half the weight: at 60 kg, 5 kg of clothes gives 55, while 40 kg
        // exceeds 30 and gives 30.
        if (user.getClothesWeight() > weightValue / 2) {
            resWeightValue = measuredBean.getData().getWeight() / 2;
            QNLogUtils.logAndWrite(TAG, "generate--生成测量数据时的衣物重量大于体重的一半");
        }
        scaleData.setWeight(resWeightValue);

//            单蓝牙电极测量不走本地算法计算指标
        if (!this.isBleElectrodesMeasure()) {

            // height still holds the value read before adjustment, so a reading that arrived with
            // height takes the height-scale formulas.
            if (height > 0) {
                QNLogUtils.logAndWrite("身高>0 计算指标");
                scaleData.initHeightScale(method, user, height);
            } else {
                QNLogUtils.logAndWrite("身高=0 计算指标");
                scaleData.init(method, user, measuredBean.getScaleProtocolType());
            }
        }

        if (scaleData.getHeartRate() > 0) {
            QNLogUtils.logAndWrite("心率>0 计算指标");
            int heartIndex = scaleData.calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(),
                    scaleData.getWeight(), scaleData.getHeartRate());
            scaleData.setHeartIndex(heartIndex);
        }

        // Recomputed from the weight after clothes deduction, replacing any BMI set during the
        // index calculation.
        if (height > 0) {
            QNLogUtils.logAndWrite("心率>0 调整bmi");
            double bmi = calcBmi(height, scaleData.getWeight());
            scaleData.setBmi(bmi);
            if (scaleData.getResistance50() > 0) {
                scaleData.setHeightMode(2);
            }
        }

        QNLogUtils.logAndWrite("最终得到 " + measuredBean);
        return measuredBean;
    }

    /**
     * Height is in centimetres and weight in the same unit as the scale data; 170 cm and 65 kg
     * gives 65 / 2.89 = 22.49..., rounded half up to 22.5. Every caller passes height above zero.
     */
    private double calcBmi(double height, double weight) {
        double heightPowerValue = height / 100;
        double heightPowerResultValue = Math.pow(heightPowerValue, 2.0);
        double weightValue = weight / heightPowerResultValue;
        // Built from the decimal string of the double so rounding works on the printed value, not
        // the binary expansion.
        BigDecimal bigWeightValue = new BigDecimal(String.valueOf(weightValue));
        double resultValue = bigWeightValue.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        return resultValue;
    }

    /**
     * 是否为单蓝牙电极测量
     */
    public boolean isBleElectrodesMeasure() {
        // True only when protocol type is 0 or 2 and method is 7; any other protocol gives false
        // whatever the method.
        if (this.scaleProtocolType == 0 || this.scaleProtocolType == 2) {
            return this.data.getMethod() == 7;
        } else {
            return false;
        }
    }

    public boolean isDoubleElectrodesMeasure() {
        // Same method check as isBleElectrodesMeasure(), but for protocol type 1.
        if (this.scaleProtocolType == 1) {
            return this.data.getMethod() == 7;
        } else {
            return false;
        }
    }

    /**
     * 蓝牙单模八电极模式数据调整
     */
    private ScaleMeasuredBean fixBleEightElectrodesData(ScaleMeasuredBean data) {
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之前:" + data);
        ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // With no adapter registered the bean passes through unchanged; true marks the
        // single-Bluetooth case for the adapter, which receives this bean's user field.
        if (adjustAdapter != null && data.isBleElectrodesMeasure()) {
            data = adjustAdapter.eightElectrodesAdjustResistance(data, true, user);
        }
        QNLogUtils.companyLog(TAG, "单蓝牙八电极调整之后:" + data);
        return data;
    }

    /**
     * 双模八电极模式数据调整
     */
    private ScaleMeasuredBean fixWspEightElectrodesData(ScaleMeasuredBean data) {
        QNLogUtils.companyLog(TAG, "双模八电极调整之前:" + data);
        ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        // Same as the single-Bluetooth path but flagged false, and gated on the eight-electrode
        // flag instead of the protocol check.
        if (adjustAdapter != null && data.getData().isEightData()) {
            data = adjustAdapter.eightElectrodesAdjustResistance(data, false, user);
        }
        QNLogUtils.companyLog(TAG, "双模八电极调整之后:" + data);
        return data;
    }

    /**
     * 普通模式数据调整
     */
    private ScaleMeasuredBean fixData(ScaleMeasuredBean data) {
        QNLogUtils.logAndWrite(TAG, "调整之前:" + data);
        ResistanceAdjust adjustAdapter = ResistanceAdjustManager.getInstance().getAdjustAdapter();
        if (adjustAdapter != null) {
            QNLogUtils.logAndWrite(TAG, "真正进行了调整");
            // The result replaces the bean, so generate() continues with whatever object the
            // adapter returns.
            data = adjustAdapter.adjustResistance(data);
        }
        QNLogUtils.logAndWrite(TAG, "调整之后:" + data);
        return data;
    }

    @Override
    public String toString() {
        // JSON-shaped text used by the log calls above; nested objects print through their own
        // toString().
        return "{\"ScaleMeasuredBean\":" +
                "{\"data\":" + data +
                ", \"user\":" + user +
                ", \"scaleProtocolType\":" + scaleProtocolType +
                ", \"bleScaleVersion\":" + bleScaleVersion +
                ", \"heightModeStatus\":" + heightModeStatus +
                "}}";
    }

    /**
     * Must read in exactly the order writeToParcel() writes: data, user, protocol type, version,
     * height status.
     */
    protected ScaleMeasuredBean(Parcel in) {
        data = in.readParcelable(BleScaleData.class.getClassLoader());
        user = in.readParcelable(BleUser.class.getClassLoader());
        scaleProtocolType = in.readInt();
        bleScaleVersion = in.readInt();
        heightModeStatus = in.readParcelable(HeightModeStatus.class.getClassLoader());
    }

    public static final Creator<ScaleMeasuredBean> CREATOR = new Creator<ScaleMeasuredBean>() {
        @Override
        public ScaleMeasuredBean createFromParcel(Parcel in) {
            return new ScaleMeasuredBean(in);
        }

        @Override
        public ScaleMeasuredBean[] newArray(int size) {
            return new ScaleMeasuredBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeParcelable(user, flags);
        dest.writeInt(scaleProtocolType);
        dest.writeInt(bleScaleVersion);
        dest.writeParcelable(heightModeStatus, flags);
    }

    public void readFromParcel(Parcel source) {
        data = source.readParcelable(BleScaleData.class.getClassLoader());
        user = source.readParcelable(BleUser.class.getClassLoader());
        scaleProtocolType = source.readInt();
        bleScaleVersion = source.readInt();
        // Repeats the constructor's read order so an existing bean can be refilled from the same
        // parcel layout.
        heightModeStatus = source.readParcelable(HeightModeStatus.class.getClassLoader());
    }
}
