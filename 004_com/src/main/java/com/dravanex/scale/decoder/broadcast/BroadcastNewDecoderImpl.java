/*
 * Decodes a shorter advertisement packet format into real-time weights and stable measurements,
 * with no way to set the unit or send anything back to the scale. decodeData reads the state byte
 * for stability, device type and unit, and reports unit changes to any registered scale-info
 * listener. It uses the serial byte at index 4 to report each stable result once.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.support.annotation.IntRange;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

public class BroadcastNewDecoderImpl extends MeasureDecoder {

    public static final String TAG = BroadcastNewDecoderImpl.class.getSimpleName();
    private Context mCtx;
    private ScaleInfo mScaleInfo;
    /**
     * Serial byte of the last stable frame, stored sign-extended from bytes[4] and compared the
     * same way.
     */
    private int serialNumber;

    public BroadcastNewDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void decodeData(byte[] bytes) {
        // Packets shorter than 17 bytes are ignored.
        if (bytes.length < 17) {
            return;
        }

        int impBodyFat = bytes[7];
        int deviceState = bytes[10];
        // Bit 3 of the state byte is the device type, 0 or 1; e.g. state 0x0B gives device type
        // (0x0B & 0x08) >> 3 = 1, unit (0x0B >> 1) & 3 = 1 and stable true.
        int deviceType = (deviceState & 0x08) >> 3;
        mScaleInfo.setBroadCastDeviceType(deviceType);

        int unitTemp = deviceState >> 1;
        int unit = unitTemp & 0x03;
        if (unit == 0) {
            unit = 1;
        }

        RealScaleInfoListener realScalePropertyListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScalePropertyListener != null && mScaleInfo != null) {
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit)) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                realScalePropertyListener.onScaleInfo(mScaleInfo);
            }
        }

        boolean isStable = (deviceState & 0x01) == 1;
        double weightKg = decodeWeight(ConvertUtils.bytes2Int(bytes[5], bytes[6]), 100.0);

        if (isStable) {
            BleScaleData bsd = buildData(weightKg, System.currentTimeMillis(), impBodyFat, 0, false);
            ScaleMeasuredBean scaleData = buildBean(bsd, mUser);
            // only report a stable result once per serial number
            if (serialNumber != bytes[4]) {
                mCallback.onGetData(scaleData);
                changeMeasureState(9);
            }
            // The serial is stored even for a repeat, and the bean is built before the check, so a
            // repeat still costs a build but reaches no callback.
            serialNumber = bytes[4];
        } else {
            mCallback.onGetRealTimeWeight(weightKg, 0);
            changeMeasureState(6);
        }
    }

    @Override
    public boolean setupUnit(int unit) {
        // This packet format has no unit setup, so the call always returns false.
        return false;
    }

    @Override
    public boolean setupLightTime(@IntRange(from = 10L, to = 20L) int second) {
        return false;
    }
}
