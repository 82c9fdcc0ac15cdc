/*
 * Runs a one-to-one link with a scale, using advertisements in both directions. Each incoming
 * packet is parsed with BaseBroadcastData and its app MAC is checked against the phone's MAC. On
 * API 21 or later the decoder answers with its own QS1 advertisement that echoes the steady flag,
 * store flag and store count. Readings are delivered only after a match sets paired: stored
 * records in batches, a stable reading once per measure code, and unstable weights as real-time
 * values. A failed advertising start stops advertising through the AdvertiseStatusCallback
 * methods.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.MacUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 新一对一的数据解码器,广播形式
 *
 */
public class BroadcastQS1Decoder extends MeasureDecoder implements AdvertiseStatusCallback {
    /**
     * 上一次收到的存储数据序号，用于过滤重复发送的存储数据
     */
    private int lastStoreCount;

    private List<ScaleMeasuredBean> storeDatas = new ArrayList<>();
    private ScaleInfo scaleInfo;
    private Context context;

    /**
     * Once true, paired stays true for the life of the decoder; nothing here sets it back, even
     * after a mismatch.
     */
    private boolean paired = false;

    private BroadcastConnectionCallback broadcastCallback;
    private int lastMeasureCode = -1;

    /**
     * broadcastCallback is called without a null check, so it must not be null.
     */
    public BroadcastQS1Decoder(Context context, BleScale scale, BleUser user, MeasureCallback callback, BroadcastConnectionCallback broadcastCallback) {
        super(scale, user, callback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(scale.getScaleCategory());
        this.broadcastCallback = broadcastCallback;
    }

    @Override
    public void decodeData(UUID characteristic, byte[] rawData) {
        BaseBroadcastData transformBroadcast = BaseBroadcastData.buildData(rawData, 124);
        if (transformBroadcast == null) {
            return;
        }
        // For a phone MAC of AA:BB:CC:DD:EE:FF, the match string is values[5]+values[4]+values[3]
        // = FFEEDD; the string needs six colon-separated parts, or indexing throws
        // ArrayIndexOutOfBoundsException.
        String phoneMac = MacUtils.getMacFromHardware();
        String values[] = phoneMac.split(":");
        String dataOfPhone = values[5] + values[4] + values[3];
        QNLogUtils.logAndWrite("BroadcastQS1DecoderImpl", "scaleMac=" + transformBroadcast.getAppMac() + ",matchMac=" + dataOfPhone + ",phoneMac=" + Arrays.toString(values));
        // onConnected fires on every matching packet, not only on the first.
        if (transformBroadcast.getAppMac().equals(dataOfPhone)) {
            //连接回调
            broadcastCallback.onConnected();
            paired = true;
            QNLogUtils.logAndWrite("一对一已连接");
        }
        //判断手机mac是否匹配上，如果不匹配，则停止广播
        if (!transformBroadcast.getAppMac().equals("FFFFFF") && !transformBroadcast.getAppMac().equals(dataOfPhone)) {
            stopAdvertise();
            QNLogUtils.logAndWrite("一对一已被其他设备连接");
            broadcastCallback.onDisconnected();
            return;
        }


        boolean isStable = transformBroadcast.isSteady();
        //秤返回的单位和库里定义的单位不一样
        int unitType = transformBroadcast.getUnitType();

        //设置版本号
        bleVersion = transformBroadcast.getBleVersion();
        scaleInfo.setBleVersion(bleVersion);
        //设置秤号
        scaleVersion = transformBroadcast.getScaleVersion();
        scaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null && scaleInfo != null) {
            boolean isSetScaleUnit = scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType);
            if (isSetScaleUnit) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }

        // LE advertising needs API 21. The reply sends the configured unit converted with
        // bleToBroadcast and runs before the paired check, so unpaired packets are answered too.
        if (Build.VERSION.SDK_INT >= 21) {
            BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertiseQS1(context,
                    mScale.getMac(),
                    mScale.getModelId(),
                    UnitTransform.bleToBroadcast(scaleConfig.getScaleUnit()),
                    transformBroadcast.isSteady(),
                    transformBroadcast.isStoreData(),
                    transformBroadcast.getCurrentSendStoreDataCount());
        }

        if (!paired) {
            return;
        }

        double weightKg = transformBroadcast.getWeight();

        //判断是存储数据、稳定体重还是动态体重
        boolean isStoreData = transformBroadcast.isStoreData();
        if (isStoreData) { //存储数据
            QNLogUtils.error("当前数据：" + transformBroadcast.getCurrentSendStoreDataCount() + ",总数据:" + transformBroadcast.getTotalStoreDataCount());
            int currentCount = transformBroadcast.getCurrentSendStoreDataCount();
            //判断是否是需要补发的数据,不是则舍弃。
            if (lastStoreCount == currentCount || currentCount == 0) {
                return;
            }
            lastStoreCount = currentCount;

            int resistance = transformBroadcast.getResistanceValue();
            // Stored records take their date from the packet, unlike stable readings, which use
            // the current time.
            BleScaleData data = buildData(weightKg, transformBroadcast.getMeasureDate(), resistance, 0, false);

            ScaleMeasuredBean buildBean = buildBean(data, mUser);
            // Records build up in storeDatas. A new list is started after each delivery, so each
            // delivery passes only the records gathered since the previous one.
            storeDatas.add(buildBean);
            if (transformBroadcast.getTotalStoreDataCount() == 1) {
                mCallback.onGetStoreData(storeDatas);
                // Replacing the list instead of clearing it means later records do not change the
                // list already passed to onGetStoreData.
                storeDatas = new ArrayList<>();
            }
        } else {
            if (isStable) {
                // Since lastMeasureCode starts at -1, a first stable reading is reported whatever
                // its code.
                int measureCode = transformBroadcast.getMeasureCode();
                //稳定体重，通过测量码是否改变来判断是否是新数据
                boolean isNewData = lastMeasureCode != measureCode;
                if (!isNewData) {
                    return;
                }
                lastMeasureCode = measureCode;
                int resistance = transformBroadcast.getResistanceValue();
                BleScaleData data = buildData(weightKg, Calendar.getInstance().getTime(), resistance, 0, false);
                ScaleMeasuredBean buildBean = buildBean(data, mUser);
                mCallback.onGetData(buildBean);
                changeMeasureState(STATE_MEASURE_COMPLETED);
            } else {
                // Unstable weights go out as real-time values, with 0.0 as the second argument.
                mCallback.onGetRealTimeWeight(weightKg, 0.0);
                changeMeasureState(STATE_REAL_TIME);
            }
        }
    }

    /**
     * Returns false below API 21; otherwise returns the result of QNAdvertiseManager.stop.
     */
    public boolean stopAdvertise() {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= 21) {
            res = QNAdvertiseManager.getInstance(this).stop(context);
            QNLogUtils.log("BroadcastQS1DecoderImpl", "stopAdvertise:" + res);
        }
        return res;
    }

    @Override
    public void onStartSuccess() {

    }

    /**
     * A failed start is answered by stopping advertising; a successful start needs no action.
     */
    @Override
    public void onStartFailure() {
        stopAdvertise();
    }

}
