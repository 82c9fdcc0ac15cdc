package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * 测量流程解析器
 */
public abstract class MeasureDecoder implements Decoder {

    protected BleScale mScale;       // 秤

    protected BleUser mUser;         // 测量人

    protected MeasureCallback mCallback;

    /**
     * Posts to the main looper, so delayed work runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The state starts at 1, so a change to 1 is not reported until some other state has been set
     * first.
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

    protected BleScaleData buildData(double weight, Date measureTime, int resistance, int resistance500, boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance);
        data.setResistance500(resistance500);
        // The true resistances start as copies of the raw readings.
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
        double weight = value * mul;
        while (weight > 250) {
            weight = weight / 10;
        }
        return weight;
    }

    /**
     * 测量状态改变
     */
    protected void changeMeasureState(int state) {
        // A repeated state is dropped so that listeners hear each change only once.
        if (mBleState == state) {
            return;
        }
        mBleState = state;
        if (null != mCallback) {
            mCallback.onMeasureStateChange(state);
        }
    }

    public void setScale(BleScale bleScale) {
        this.mScale = bleScale;
    }

    public void setUser(BleUser bleUser) {
        this.mUser = bleUser;
    }
}
