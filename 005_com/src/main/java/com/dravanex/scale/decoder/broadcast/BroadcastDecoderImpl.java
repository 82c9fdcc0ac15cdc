/*
 * Decodes advertisement packets from a broadcast-only body scale into measurement callbacks, and
 * answers each packet by advertising from the phone. decodeData parses a packet through
 * BaseBroadcastData and reports unit changes to the global RealScaleInfoListener. It then restarts
 * the phone's advertisement with the configured unit, and finally sends either a live weight or
 * one stable result to the MeasureCallback. countNum carries the last reported measure code across
 * calls, so repeats of a stable reading are dropped, and onStartFailure answers an advertising
 * failure with stopAdvertise.
 */
package com.dravanex.scale.decoder.broadcast;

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
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.UUID;

/**
 * @类名： 普通秤广播解码协议
 *
 */
public class BroadcastDecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    private static final String TAG = "BroadcastDecoderImpl";

    private Context mCtx;

    /**
     * Measure code of the last stable reading passed on; it is -1 until the first one.
     */
    private int countNum = -1;

    /**
     * ScaleInfo kept across packets and handed to the info listener; its stored unit is compared
     * with each packet so the listener fires only when the unit changes.
     */
    private ScaleInfo mScaleInfo;

    public BroadcastDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        // A null result means the bytes did not parse as a packet for this decoder, so the packet
        // is dropped before any state is touched.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(datas, 121);
        if (baseBroadcastData == null) {
            return;
        }
        boolean isStabilized = baseBroadcastData.isSteady();
        int unit = baseBroadcastData.getUnitType();
        bleVersion = baseBroadcastData.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);
        scaleVersion = baseBroadcastData.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener mRealScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        //返回连接信息
        if (null != mRealScaleInfoListener && null != mScaleInfo) {
            // The packet's unit is mapped with broadcastToBle before comparing, because the stored
            // unit is kept in that mapped form.
            boolean isChange = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit);
            if (isChange) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                mRealScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        // Advertising is attempted only on API 21 or later; on older devices this step is skipped
        // and decoding still proceeds. The unit sent is the app's configured unit, mapped back
        // with bleToBroadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertise(mCtx, mScale.getMac(), mScale.getModelId(),
                    UnitTransform.bleToBroadcast(config.getScaleUnit()));
        }
        double weight = baseBroadcastData.getWeight();
        if (isStabilized) {
            int num = baseBroadcastData.getMeasureCode();
            // The measure code tells measurements apart; a stable packet repeating the last code
            // is the same reading and is ignored. countNum starts at -1, so the first stable packet
            // is reported whatever its code.
            if (countNum == num) {
                return;
            }
            countNum = num;
            int impedance = baseBroadcastData.getResistanceValue();
            // Stable readings are stamped with the phone's current time, not a time from the
            // packet.
            BleScaleData bleData = buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false);
            ScaleMeasuredBean bean = buildBean(bleData, mUser);
            mCallback.onGetData(bean);
            changeMeasureState(9);
        } else {
            // Unstable packets are streamed as real-time weight on every call, with no
            // de-duplication.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(6);
        }
    }


    /**
     * Returns false without calling the manager below API 21; otherwise returns what the manager's
     * stop reports.
     */
    public boolean stopAdvertise() {
        boolean isSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isSuccess = QNAdvertiseManager.getInstance(this).stop(mCtx);
            QNLogUtils.log(TAG, "stopAdvertise:" + isSuccess);
        }
        return isSuccess;
    }

    @Override
    public void onStartSuccess() {

    }

    /**
     * A failed advertisement start is answered by stopping advertising.
     */
    @Override
    public void onStartFailure() {
        stopAdvertise();
    }
}
