/*
 * Base for measurement decoders that holds the scale, user and callback and offers helpers
 * subclasses combine to turn raw values into results. The weight and resistance helpers decode
 * values, and buildData and buildEightData wrap them in a BleScaleData stamped with the scale's
 * MAC and algorithm. buildBean pairs that data with a user. changeMeasureState keeps the current
 * state and notifies the callback only when it changes.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;

/**
 * 测量流程解析器
 */
public abstract class MeasureDecoder implements ScaleDataDecoder {

    protected BleScale mScale;       // 秤

    protected BleUser mUser;         // 测量人

    protected MeasureCallback mCallback;

    /**
     * The handler is bound to the main looper, so runnables posted by subclasses, such as retries,
     * run on the main thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The state starts at 1, so a first changeMeasureState(1) is not reported.
     */
    protected int mBleState = 1;

    protected int scaleVersion;

    protected int bleVersion;

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        mScale = scale;
        mUser = user;
        mCallback = callback;
    }

    /**
     * @param data 测量后的数据
     */
    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }

    /**
     * Reads mScale for the MAC and method, so the scale must be set before this is called. The
     * given resistances fill both the normal and the true fields.
     */
    protected BleScaleData buildData(double weight, Date measureTime, int resistance, int resistance500, boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance);
        data.setTrueResistance500(resistance500);
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        return data;
    }

    /**
     * 计算体重      （体重超过250时 自动除10）
     */
    protected double decodeWeight(int value, double dev) {
        // Divides, then shrinks by ten until the weight is at most 250. For example, 65300 / 100 =
        // 653, which becomes 65.3.
        double weight = value / dev;
        while (weight > 250) {
            weight = weight / 10;
        }
        return weight;
    }

    /**
     * 计算体重      （体重超过250时 自动除10）
     */
    protected double decodeWeightByMultiplication(int value, double mul) {
        // Same reduction after multiplying. For example, 6530 × 0.1 = 653, which becomes 65.3.
        double weight = value * mul;
        while (weight > 250) {
            weight = weight / 10;
        }
        return weight;
    }

    /**
     * 四电极阻抗：高字节在前的两个字节
     */
    protected int fourResTwoByte2Int(byte highByte, byte lowByte) {
        return ConvertUtils.bytes2Int(highByte, lowByte);
    }

    /**
     * 八电极阻抗：高字节在前的两个字节乘以阻抗系数
     */
    protected double eightResTwoByte2Double(byte highByte, byte lowByte, double ratio) {
        return ConvertUtils.bytes2Int(highByte, lowByte) * ratio;
    }

    /**
     * 反写阻抗时每个字节的编码。秤发来的阻抗按 eightResTwoByte2Double 的同一形式读取（不变换），
     * 所以反写的字节也原样发送。
     */
    protected int resistanceCrypt(int value) {
        // Keeps only the low eight bits, so 0x1F4 becomes 0xF4.
        return value & 0xFF;
    }

    /**
     * 八电极阻抗按固定顺序拼成字符串：先20K，再100K，每组依次为左手、右手、左脚、右脚、躯干
     */
    protected String createOriginResistances(double lh20, double rh20, double lf20, double rf20, double t20,
                                             double lh100, double rh100, double lf100, double rf100, double t100) {
        // Values are joined in Double's string form, so 500 prints as 500.0, and their order is
        // fixed.
        return lh20 + "," + rh20 + "," + lf20 + "," + rf20 + "," + t20 + ","
                + lh100 + "," + rh100 + "," + lf100 + "," + rf100 + "," + t100;
    }

    /**
     * 用数据中的八电极阻抗生成原始阻抗字符串
     */
    protected void buildOriginResistances(BleScaleData data) {
        data.setOriginResistances(createOriginResistances(data.getResistanceLH20(), data.getResistanceRH20(),
                data.getResistanceLF20(), data.getResistanceRF20(), data.getResistanceT20(),
                data.getResistanceLH100(), data.getResistanceRH100(), data.getResistanceLF100(),
                data.getResistanceRF100(), data.getResistanceT100()));
    }

    /**
     * 构建八电极测量数据：50/500阻抗取左右手之和，原始阻抗取秤未修正前的值
     */
    protected BleScaleData buildEightData(double weight, Date measureTime, boolean hasMeasured,
                                          double lh20, double lh100, double rh20, double rh100,
                                          double lf20, double lf100, double rf20, double rf100,
                                          double t20, double t100,
                                          double originLH20, double originLH100, double originRH20, double originRH100,
                                          double originLF20, double originLF100, double originRF20, double originRF100,
                                          double originT20, double originT100) {
        // The 50 and 500 fields take the hand 20K and 100K sums, truncated, so 250.6 + 249.7 gives
        // 500. Method 7 then replaces the scale algorithm that buildData set. The origin string
        // uses the origin arguments, not the corrected values stored in the fields.
        int resistance50 = (int) (lh20 + rh20);
        int resistance500 = (int) (lh100 + rh100);
        BleScaleData data = buildData(weight, measureTime, resistance50, resistance500, hasMeasured);
        data.setMethod(7);
        data.setResistanceLH20(lh20);
        data.setResistanceLH100(lh100);
        data.setResistanceRH20(rh20);
        data.setResistanceRH100(rh100);
        data.setResistanceLF20(lf20);
        data.setResistanceLF100(lf100);
        data.setResistanceRF20(rf20);
        data.setResistanceRF100(rf100);
        data.setResistanceT20(t20);
        data.setResistanceT100(t100);
        data.setOriginResistances(createOriginResistances(originLH20, originRH20, originLF20, originRF20, originT20,
                originLH100, originRH100, originLF100, originRF100, originT100));
        return data;
    }

    /**
     * 测量状态改变
     */
    protected void changeMeasureState(int state) {
        // Repeated states are dropped, so callers may report the same state many times. A null
        // callback only updates mBleState.
        if (mBleState == state) {
            return;
        }
        mBleState = state;
        if (null != mCallback) {
            mCallback.onMeasureStateChange(state);
        }
    }

    /**
     * Replacing the scale affects only data built afterwards, because buildData reads mScale at
     * call time.
     */
    public void setScale(BleScale bleScale) {
        this.mScale = bleScale;
    }

    public void setUser(BleUser bleUser) {
        this.mUser = bleUser;
    }
}
