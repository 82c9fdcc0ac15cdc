/*
 * Turns broadcast body-scale frames into measurement callbacks. Each decodeData call parses the
 * frame with BaseBroadcastData and records the BLE and scale versions and the unit in mScaleInfo.
 * When a RealScaleInfoListener is registered, it is told about a unit change. On Android 5.0 and
 * later, each frame also re-issues an advertisement through QNAdvertiseManager that carries the
 * configured unit. Unstable frames go out as real-time weights, while stable frames become one
 * ScaleMeasuredBean per measure code and move the state to completed. stopAdvertise ends the
 * advertisement that decodeData keeps restarting.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastDecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {
    private static final String TAG = "BroadcastDecoderImpl";
    /**
     * Holds the unit and versions last seen in the broadcast, so the listener is called only when
     * the unit actually changes between frames.
     */
    private ScaleInfo mScaleInfo;
    private Context mCtx;
    /**
     * Holds the measure code of the last reported stable frame; it counts only once hasCountNum is
     * true, so a code of 0 on the first stable frame is not mistaken for a repeat.
     */
    private int countNum;
    private boolean hasCountNum;

    public BroadcastDecoderImpl(Context ctx, BleScale mBleDevice, BleUser mBleUser,
                                MeasureCallback callback) {
        super(mBleDevice, mBleUser, callback);
        mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mBleDevice.getScaleCategory());
    }

    @Override
    public void decodeData(UUID service_uuid, byte[] data) {
        // A null result means the bytes did not parse for this scale type, and the frame is
        // dropped before any state changes.
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 0x79);
        if (broadcastData == null) {
            return;
        }

        boolean isStable = broadcastData.isSteady();
        int unit = broadcastData.getUnitType();
        bleVersion = broadcastData.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);
        scaleVersion = broadcastData.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && mScaleInfo != null) {
            //与当前设备单位不一致的时候需要同步到本地
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit)) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }

        // Runs on every frame that parses, stable or not, so the advertisement is refreshed
        // continuously. The configured unit is converted to the broadcast form for the outgoing
        // data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScaleConfigManager scaleConfigManager = ScaleConfigManager.getInstance();
            BleScaleConfig scaleConfig = scaleConfigManager.getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertise(mCtx, mScale.getMac(), mScale
                    .getModelId(), UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit()));
        }
        double weight = broadcastData.getWeight();
        if (isStable) {
            int count = broadcastData.getMeasureCode();
            // A stable frame is reported once per measure code; repeats of the same code are
            // dropped. The first stable frame is always reported, whatever its code.
            if (hasCountNum && countNum == count) {
                return;
            }
            countNum = count;
            hasCountNum = true;
            int resistance = broadcastData.getResistanceValue();
            // A positive resistance switches to the body-fat state before the bean is built.
            // Without resistance, the state goes straight to completed.
            if (resistance > 0) {
                changeMeasureState(STATE_BODYFAT);
            }
            // The current time stamps the record; the 0 and false arguments are fixed for this
            // scale type.
            ScaleMeasuredBean bean = buildBean(buildData(weight, Calendar.getInstance()
                    .getTime(), resistance, 0, false), mUser);
            mCallback.onGetData(bean);
            changeMeasureState(STATE_MEASURE_COMPLETED);
        } else {
            // The second argument is always 0.00 for this decoder.
            mCallback.onGetRealTimeWeight(weight, 0.00);
            changeMeasureState(STATE_REAL_TIME);
        }
    }

    /**
     * Below Android 5.0 this returns false without calling the advertise manager.
     */
    public boolean stopAdvertise() {
        boolean isSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isSuccess = QNAdvertiseManager.getInstance(this).stop(mCtx);
            QNLogUtils.log(TAG, "stopAdvertise:" + isSuccess);
        }
        return isSuccess;
    }

    /**
     * The advertise start results are not acted on by this decoder.
     */
    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
