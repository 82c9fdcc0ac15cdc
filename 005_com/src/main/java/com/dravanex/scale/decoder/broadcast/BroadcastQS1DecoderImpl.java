/*
 * Decodes advertisement packets from a QS1 body scale that is matched to the phone by MAC, and
 * answers each accepted packet by advertising. decodeData first compares the app MAC in the packet
 * with three bytes of the phone's hardware MAC in reverse order. A match calls onDeviceConnected
 * and sets isConnect, while a packet with another non-wildcard MAC before any match stops
 * advertising. Accepted packets update version and unit info and restart the QS1 advertisement,
 * then branch to stored records, a de-duplicated stable reading, or a live weight.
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
import com.dravanex.scale.utils.MacUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BroadcastQS1DecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    private static final String TAG = "BroadcastQS1DecoderImpl";
    private Context mCtx;

    /**
     * Last stable measure code reported; -1 lets the first stable reading through.
     */
    private int countNum = -1;

    /**
     * Index of the last stored record taken, so a repeated advertisement of the same record is
     * skipped; it starts at 0.
     */
    private int currentCount;

    private ScaleInfo mScaleInfo;
    /**
     * Stored records collected until a batch is handed to onGetStoreData.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    private BroadcastManagerCallbacks broadcastManagerCallbacks;

    /**
     * Set once a packet's app MAC matches this phone and never cleared in this class, so later
     * packets keep being accepted.
     */
    private boolean isConnect = false;

    public BroadcastQS1DecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback, BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(scale, user, callback);
        this.mCtx = ctx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(datas, 124);
        if (baseBroadcastData == null) {
            return;
        }
        // The phone MAC is split at colons and the pieces at indexes 5, 4 and 3 are joined; for
        // example, 11:22:33:AA:BB:CC gives CCBBAA, which is compared with the scale's app MAC
        // string.
        String masMac = MacUtils.getMacFromHardware();
        String[] masMacArray = masMac.split(":");
        String mackMac = masMacArray[5] + masMacArray[4] + masMacArray[3];
        QNLogUtils.logAndWrite(TAG, "scaleMac=" + baseBroadcastData.getAppMac() + ",matchMac=" + mackMac + ",phoneMac=" + Arrays.toString(masMacArray));
        //广播需要匹配
        if (baseBroadcastData.getAppMac().equals(mackMac)) {
            broadcastManagerCallbacks.onDeviceConnected();
            isConnect = true;
        }

        // The literal FFFFFF passes without a match. Any other MAC seen before isConnect is set
        // stops advertising and drops the packet. A matching MAC has already set isConnect above,
        // so it passes.
        if (!baseBroadcastData.getAppMac().equals("FFFFFF")) {
            if (!isConnect) {
                stopAdvertise();
                return;
            }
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
            boolean isChange = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit);
            if (isChange) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                mRealScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }

        // On API 21 and later, the reply advertisement carries the configured unit plus this
        // packet's steadiness, stored-data flag and current stored count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertiseQS1(mCtx, mScale.getMac(), mScale.getModelId(),
                    UnitTransform.bleToBroadcast(config.getScaleUnit()), baseBroadcastData.isSteady(), baseBroadcastData.isStoreData(), baseBroadcastData.getCurrentSendStoreDataCount());

        }
        double weight = baseBroadcastData.getWeight();
        boolean isStoreData = baseBroadcastData.isStoreData();

        // Stored-data packets take priority over the stable and live branches, even when the
        // packet is also steady.
        if (isStoreData) {
            QNLogUtils.error("当前数据：" + baseBroadcastData.getCurrentSendStoreDataCount() + ",总数据:" + baseBroadcastData.getTotalStoreDataCount());
            int current = baseBroadcastData.getCurrentSendStoreDataCount();
            // A record is taken only when its index changes and is non-zero; for example, indexes
            // 1, 1, 2 yield two records. Stored records use the packet's measure date rather than
            // the phone clock.
            if (currentCount != current && current != 0) {
                currentCount = current;
                int impedance = baseBroadcastData.getResistanceValue();
                BleScaleData bleData = buildData(weight, baseBroadcastData.getMeasureDate(), impedance, 0, false);
                ScaleMeasuredBean bean = buildBean(bleData, mUser);
                storeList.add(bean);

                //缓存数据默认只有一组,完成数据即可以
                if (baseBroadcastData.getTotalStoreDataCount() == 1) {
                    // The list is delivered and replaced only when the total store count is 1;
                    // with any other total, records stay in storeList.
                    mCallback.onGetStoreData(storeList);
                    storeList = new ArrayList<>();
                }
            }

        } else if (isStabilized) {
            // Same de-duplication as the plain broadcast decoder: a stable packet repeating the
            // last measure code is ignored.
            int num = baseBroadcastData.getMeasureCode();
            if (countNum == num) {
                return;
            }
            countNum = num;
            int impedance = baseBroadcastData.getResistanceValue();
            BleScaleData bleData = buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false);
            ScaleMeasuredBean bean = buildBean(bleData, mUser);
            mCallback.onGetData(bean);
            changeMeasureState(9);
        } else {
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
