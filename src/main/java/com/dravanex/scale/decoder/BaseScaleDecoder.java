/*
 * Common base for scale decoders that holds the scale, the user and the callback. It offers
 * helpers to scale raw weights, wrap readings in model objects and report measurement-state
 * changes. decodeData is left to subclasses, and changeMeasureState informs the callback only when
 * the state actually changes.
 */
package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

public abstract class BaseScaleDecoder implements ScaleDataDecoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected ScaleMeasureCallback mCallback;
    /**
     * Bound to the main looper, so work posted to it runs on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at 1; changeMeasureState ignores a request for the current state, so this initial
     * value reaches the callback only if the state leaves and later returns.
     */
    protected int mBleState = 1;

    public BaseScaleDecoder(BleScale scale, BleUser user, ScaleMeasureCallback callback) {
        mScale = scale;
        mUser = user;
        mCallback = callback;
    }

    protected ScaleMeasuredBean buildBean(BleScaleData scaleData, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(scaleData);
        bean.setUser(user);
        return bean;
    }

    /**
     * Raw and true resistances receive the same values. mScale must be set, because its MAC and
     * algorithm are copied into the data.
     */
    protected BleScaleData buildData(double weight, long systemTime,
                                     int resistance, int resistance2, boolean isStabilized) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(isStabilized);
        data.setWeight(weight);
        data.setMeasureTime(new Date(systemTime));
        data.setResistance50(resistance);
        data.setResistance500(resistance2);
        data.setTrueResistance50(resistance);
        data.setTrueResistance500(resistance2);
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        return data;
    }


    /**
     * Divides by divisor, then by 10 until the result is at most 250. E.g. 12345 with divisor 10
     * gives 1234.5, then 123.45.
     */
    protected double decodeWeight(int value, double divisor) {
        double weight = value / divisor;
        // Values at or below 250, negatives included, are returned after the single division.
        while (weight > 250) {
            weight /= 10;
        }

        return weight;
    }

    protected void changeMeasureState(int state) {
        if (mBleState == state) {
            return;
        }
        mBleState = state;

        if (mCallback != null) {
            mCallback.onMeasureStateChange(state);
        }
    }

    public void setScale(BleScale scale) {
        this.mScale = scale;
    }

    public void setUser(BleUser user) {
        this.mUser = user;
    }

    protected int bleVersion = 0;
    protected int scaleVersion = 0;

}
