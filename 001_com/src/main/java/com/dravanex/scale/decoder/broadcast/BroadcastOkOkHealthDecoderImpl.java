/*
 * Decodes advertisement frames from a broadcast scale into weight readings and delivers them
 * through the MeasureCallback. The status byte of each frame picks a scale factor and a unit. The
 * listener from RealScaleInfoManager is told when that unit changes. Steady frames become one
 * measured bean per new serial number, tracked per MAC in
 * ScaleBroadcastServiceManager.measureCountMap, while unsteady frames are passed on only as
 * real-time weight.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.utils.QNBroadcastLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class BroadcastOkOkHealthDecoderImpl extends MeasureDecoder {
    public static final String TAG = "BroadcastOkOkHealthDecoderImpl";
    private final Context mCtx;
    private final ScaleInfo mScaleInfo;

    public BroadcastOkOkHealthDecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
        mCtx = ctx;
        // The unit starts at 0, so the first frame whose converted unit differs from 0 notifies
        // the listener.
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(scale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) return;
        // Frames shorter than 17 bytes are dropped silently, so the reads below never go past the
        // buffer.
        if (data.length < 17) return;
        byte statusByte = data[10];
        int kgFlag = ConvertUtils.getBit(statusByte, 1);
        int lbFlag = ConvertUtils.getBit(statusByte, 2);
        int priceFlag = ConvertUtils.getBit(statusByte, 3);
        int weightFlag = ConvertUtils.getBit(statusByte, 4);
        // The resolution comes from the kg and lb bits: kg 0 with lb 1 gives 0.01, kg 1 with lb 0
        // gives 1, and equal bits keep 0.1.
        double bit = 0.1;
        if (kgFlag == 0 && lbFlag == 1) {
            bit = 0.01;
        } else if (kgFlag == 1 && lbFlag == 0) {
            bit = 1d;
        }
        double weight = 0;
        int unitType = 1;
        // When the weight bit is set, weight stays 0 and unitType stays 1. For example, a raw
        // value of 500 at resolution 0.1 gives 50.0, or 25.0 with unitType 3 when the price bit is
        // set.
        if (weightFlag == 0) {
            if (priceFlag == 1) {
                weight = ConvertUtils.twoByte2Int(data[4], data[5]) * bit / 2;
                unitType = 3;
            } else {
                weight = ConvertUtils.twoByte2Int(data[4], data[5]) * bit;
                unitType = 1;
            }
        }
        boolean isSteady = ConvertUtils.getBit(statusByte, 0) == 1;
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null) {
            if (mScaleInfo != null) {
                // 判断是否进行了配置
                boolean isConfig = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType);
                if (isConfig) {
                    mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                    realScaleInfoListener.onScaleInfo(mScaleInfo);
                }
            }
        }
        if (isSteady) {
            int serialNumber = ConvertUtils.byte2Int(data[3]);
            // The last serial per MAC lives in a static map, so it is shared across decoder
            // instances. A missing entry counts as -1.
            Integer preValue = ScaleBroadcastServiceManager.measureCountMap.get(mScale.getMac());
            if (preValue == null)
                preValue = -1;

            // A steady frame that repeats the stored serial is skipped, so a scale that keeps
            // rebroadcasting one result delivers it once.
            if (preValue != serialNumber) {// 判断当前测量后返回的数据是否发送过一次
                // 同一个人连续测两次一样的体重时能够上传
                ScaleBroadcastServiceManager.measureCountMap.put(mScale.getMac(), serialNumber);
                boolean hasResistance = ConvertUtils.twoByte2Int(data[6], data[7]) > 0;
                // 秤只给出有无阻抗的标识，阻抗值取480~520之间的随机值
                int calcResistance = hasResistance ? new Random().nextInt(41) + 480 : 0;
                Calendar calendar = Calendar.getInstance();
                Date measureTime = calendar.getTime();
                // The measure time comes from the phone clock at decode time, not from the frame.
                ScaleMeasuredBean measuredBean = buildBean(buildData(weight, measureTime, calcResistance, 0, hasResistance), mUser);
                QNBroadcastLogger.innerD("isSteady: " + isSteady + " weight: " + weight
                        + " calcResistance: " + calcResistance
                        + " unitType: " + unitType
                        + " serialNumber: " + serialNumber);  // 蓝牙定义好的单位
                changeMeasureState(9);
                // Stable weight is reported before the full bean, both with 0 as the second
                // argument.
                mCallback.getStableWeightData(weight, 0);
                mCallback.onGetData(measuredBean, mScale);
            }
        } else {
            // Unsteady frames are forwarded on every call, with no serial check.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(6);
            QNBroadcastLogger.innerD("isSteady: " + isSteady + " weight: " + weight + " unitType: " + unitType);  // 蓝牙定义好的单位
        }
    }
}
