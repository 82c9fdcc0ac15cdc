/*
 * Base for scale decoders. It holds the scale, the user, the callback and the last reported state,
 * and gives subclasses helpers to turn raw readings into result objects. A subclass decodes frames
 * in decodeData, scales readings with decodeWeight, wraps them with buildData and buildBean, and
 * reports progress through changeMeasureState. setScale and setUser swap the context between
 * measurements.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.config.DecoderConfigAdapter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * 解析抽象类
 */

public abstract class MeasureDecoder implements Decoder, DecoderConfigAdapter {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Must be non-null before buildData runs, because buildData reads the MAC and algorithm from
     * it.
     */
    protected BleScale mScale;
    protected BleUser mUser;

    /**
     * 当前秤的状态
     */
    protected int mBleState = 1;

    //软件版本
    protected int scaleVersion;
    //蓝牙模块版本
    protected int bleVersion;

    /**
     * May be null. changeMeasureState checks for that before calling it.
     */
    protected MeasureCallback mCallback;

    public MeasureDecoder(BleScale scale, BleUser bleUser, MeasureCallback callback) {
        this.mScale = scale;
        this.mUser = bleUser;
        mCallback = callback;
    }

    /**
     * 构建返回数据实体
     *
     * @param scaleData 本次解析的称量数据
     * @param user      本次测量的用户
     * @return 给上层的实体
     */
    protected ScaleMeasuredBean buildBean(BleScaleData scaleData, BleUser user) {
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(scaleData);
        measuredBean.setUser(user);
        return measuredBean;
    }

    /**
     * 构建本次的称量数据返回
     *
     * @param weight        本次的称量数据
     * @param measureTime   本次称量时间
     * @param resistance50  真实的50阻抗
     * @param resistance500 真实的500阻抗
     * @param hasMeasured   电阻是否测试过
     * @return 本次称量数据
     */
    protected BleScaleData buildData(double weight, long measureTime, int resistance50, int resistance500, boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weight);
        data.setMeasureTime(new Date(measureTime));
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        // The true resistances start equal to the given ones, and both pairs receive the same
        // inputs.
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        return data;
    }

    /**
     * 计算体重值
     *
     * @param value      原始数据
     * @param multiplier 比例
     * @return 体重值
     */
    protected double decodeWeight(int value, double multiplier) {
        // Keeps dividing by 10 until the weight is at most 250. A value of 6530 with multiplier 10
        // gives 653, then 65.3. Zero or negative values come back after the first division only.
        double weight = value / multiplier;
        while (weight > 250) {
            weight = weight / 10;
        }
        return weight;
    }

    /**
     * 随着秤的返回会更新状态，并通过回调反馈
     *
     * @param newState 新的秤状态
     */
    protected void changeMeasureState(int newState) {
        // Repeated states are dropped, so the callback fires only on real transitions.
        if (mBleState == newState) {
            return;
        }
        mBleState = newState;
        if (mCallback != null) {
            mCallback.onMeasureStateChange(newState);
        }
    }

    /**
     * 设置秤实体
     *
     * @param bleScale 当前使用的设备
     */
    public void setScale(BleScale bleScale) {
        this.mScale = bleScale;
    }

    /**
     * 设置用户
     *
     * @param bleUser 当前使用的用户
     */
    public void setUser(BleUser bleUser) {
        this.mUser = bleUser;
    }
}
