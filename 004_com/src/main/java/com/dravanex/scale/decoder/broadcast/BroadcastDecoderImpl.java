/*
 * Decodes advertisement packets from a broadcast-only scale into real-time weights and stable
 * measurements, and sends the configured unit back to the scale by advertising from the phone.
 * decodeData reads the packet's state byte, versions, weight and counter, and pushes unit changes
 * to any registered scale-info listener. It then stops or starts advertising by comparing the
 * scale's unit with the unit in the shared scale config. Advertising state lives in isAdvertise,
 * which setupScaleConfig, stopAdvertise and the two advertise callbacks set, so these calls must
 * keep it in step with what the advertise manager is doing.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntRange;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

public class BroadcastDecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    private static final String TAG = "BroadcastDecoderImpl";

    private Context mCtx;
    private boolean isAdvertise;
    /**
     * Counter of the last stable frame, read from bytes 29 and 30; it starts at -1, and any stable
     * frame whose counter equals it is dropped as a repeat.
     */
    private int countNum = -1;
    private ScaleInfo mScaleInfo;

    public BroadcastDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;

        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());

    }

    @Override
    public void decodeData(byte[] bytes) {
        // Packets shorter than 31 bytes are ignored, since the highest index read is 30.
        if (bytes.length < 31) {
            return;
        }
        byte deviceState = bytes[20];
        boolean isStable = (deviceState & 0x01) == 1;
        // Bits 1 and 2 of the state byte carry the unit, and the mask after the shift drops the
        // sign bits that a negative byte brings in; e.g. state 0x05 gives stable true and unit
        // (0x05 >> 1) & 3 = 2, while state 0x01 gives unit 0, which is treated as 1.
        int unitTemp = deviceState >> 1;
        int unit = unitTemp & 0x03;
        if (unit == 0) {
            unit = 1;
        }

        bleVersion = bytes[25];
        mScaleInfo.setBleVersion(bleVersion);

        scaleVersion = bytes[26];
        mScaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener realScalePropertyListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScalePropertyListener != null && mScaleInfo != null) {
            // The listener is told only when the unit differs from the last one recorded, and the
            // comparison uses BLE unit codes.
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit)) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                realScalePropertyListener.onScaleInfo(mScaleInfo);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // The configured unit is mapped to a broadcast code so it can be compared with the
            // unit decoded from the packet; once they match, advertising the unit command is no
            // longer needed.
            int configUnit = UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit());
            if (configUnit == unit) {
                // 设置了单位，并且和广播称单位一致是执行stopAdvertise
                stopAdvertise();
            } else if (mScale.getScaleCategory() == 121 && !isAdvertise) {
                //设置单位
                setupScaleConfig(scaleConfig.getScaleUnit());
            }
        }

        double weightKg = decodeWeight(ConvertUtils.bytes2Int(bytes[22], bytes[21]), 100.0);
        if (isStable) {
            // The counter is read only for stable frames, so real-time frames never update it.
            int countNum = ConvertUtils.bytes2Int(bytes[29], bytes[30]);
            if (this.countNum == countNum) {
                //次数没变化，说明数据和上次一样，不处理。
                return;
            }
            this.countNum = countNum;

            int imp = ConvertUtils.bytes2Int(bytes[24], bytes[23]);

            BleScaleData bsd = buildData(weightKg, System.currentTimeMillis(), imp, 0, false);
            ScaleMeasuredBean scaleData = buildBean(bsd, mUser);

            mCallback.onGetData(scaleData);
            // A stable result moves the measure state to 9, while real-time frames set 6.
            changeMeasureState(9);
        } else {
            mCallback.onGetRealTimeWeight(weightKg, 0);
            changeMeasureState(6);
        }

    }

    @Override
    public boolean setupUnit(int unit) {
        // Only category 121 scales accept a unit. The unit is saved to the shared config first, so
        // later packets in decodeData keep advertising it until the scale reports the same unit.
        if (mScale.getScaleCategory() == 121) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            scaleConfig.setScaleUnit(unit);
            ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);

            return setupScaleConfig(unit);
        }
        return false;
    }

    /**
     * When already advertising, the current advertise is stopped first so that the new unit is
     * sent; returns false if that stop fails.
     */
    private boolean setupScaleConfig(int unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else {
            // When the stop fails, the new unit is not advertised and isAdvertise stays true.
            if (isAdvertise && !stopAdvertise()) {
                return false;
            } else {
                int cmd = UnitTransform.bleToBroadcast(unit);
                String mac = mScale.getMac();
                String broadcastId = mScale.getModelId();
                boolean advertise = QNAdvertiseManager.getInstance(this).advertise(mCtx, mac, broadcastId, cmd);
                // isAdvertise follows the immediate result of advertise, and onStartSuccess can
                // set it to true later.
                isAdvertise = advertise;
                QNLogUtils.log(TAG, "setupScaleConfig--advertise:" + advertise);
                return advertise;
            }
        }
    }

    public boolean stopAdvertise() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        } else {
            // When not advertising, the stop counts as success without calling the manager.
            if (!isAdvertise) {
                QNLogUtils.log(TAG, "stopAdvertise时，已经不在发送广播");
                return true;
            }
            boolean stop = QNAdvertiseManager.getInstance(this).stop(mCtx);
            // A failed stop leaves isAdvertise true, so a later call tries the stop again.
            isAdvertise = !stop;
            QNLogUtils.log(TAG, "stopAdvertise:" + stop);
            return stop;
        }
    }


    @Override
    public boolean setupLightTime(@IntRange(from = 10L, to = 20L) int second) {
        // This decoder has no light-time setting and always returns false.
        return false;
    }

    @Override
    public void onStartSuccess() {
        isAdvertise = true;
    }

    @Override
    public void onStartFailure() {
        // On a start failure, stopAdvertise calls the manager only if isAdvertise is already true;
        // otherwise it returns at once.
        stopAdvertise();
    }
}
