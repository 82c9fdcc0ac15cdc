/*
 * Decodes advertising packets from a broadcast scale, decides from the packet's app MAC field
 * whether this phone owns the scale, answers with an advertisement of its own, and reports weights
 * through the MeasureCallback inherited from MeasureDecoder. Each decodeData call first settles
 * connection state, then refreshes version and unit info and sends the reply, and then branches
 * into stored records, a steady reading or a live weight. Stored records accumulate in storeList
 * until a packet reports a total of one, then are time-corrected and delivered as one batch. Two
 * self-reposting runnables on a shared main-looper Handler keep re-triggering the reply
 * advertisement until removed.
 */
package com.dravanex.scale.decoder.broadcast;

import static com.dravanex.scale.constant.DecoderConst.STATE_BODYFAT;
import static com.dravanex.scale.constant.DecoderConst.STATE_MEASURE_COMPLETED;
import static com.dravanex.scale.constant.DecoderConst.STATE_REAL_TIME;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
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
import com.dravanex.scale.utils.MacUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * QS1广播秤解析类
 */

public class BroadcastQS1DecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    private static final String TAG = "BroadcastQS1DecoderImpl";

    /**
     * 秤信息
     */
    private ScaleInfo mScaleInfo;

    private Context mCtx;

    /**
     * 数据保存临时集合
     */
    private CopyOnWriteArrayList<ScaleMeasuredBean> storeList = new CopyOnWriteArrayList<>();

    /**
     * The same list object is handed to onGetStoreData for every batch; it is cleared and refilled
     * each time.
     */
    private List<ScaleMeasuredBean> finalResult = new ArrayList<>();

    /**
     * Used only to format maxTime in the log line.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 重新发送连接广播间隔
     */
    private static final long CONNECT_RE_SEND = 3 * 1000;

    /**
     * 重新发送存储数据广播间隔
     */
    private static final long STORE_DATA_SEND = 2 * 1000;


    /**
     * Static, so the last steady measure code is shared by every instance of this decoder;
     * starting at -1 lets the first steady packet through unless its code is -1.
     */
    private static int countNum = -1;

    /**
     * Index of the last stored record accepted; it starts at 0, which decodeData never accepts as
     * an index.
     */
    private int currentCount;


    /**
     * 连接callback
     */
    private BroadcastManagerCallbacks broadcastManagerCallbacks;

    /**
     * 当前是否已连接
     */
    private boolean isConnect = false;

    /**
     * 用于延时
     */
    private static Handler timeHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 3 s until removed, which happens when the scale reports this phone's
     * MAC suffix or the decoder is discarded. Below Lollipop it runs once and stops.
     */
    private Runnable reSendConnectAdvertise = new Runnable() {
        @Override
        public void run() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
                timeHandler.postDelayed(this, CONNECT_RE_SEND);
            }
        }
    };

    /**
     * Each stored packet removes and re-posts this, so it fires only after 2 s with no new stored
     * packet, then repeats every 2 s until the batch with total count 1 is delivered or stopResend
     * runs.
     */
    private Runnable reSendStoreAdvertise = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                QNAdvertiseManager.getInstance(BroadcastQS1DecoderImpl.this).setResetAdvertise(true);
                timeHandler.postDelayed(this, STORE_DATA_SEND);
            }
        }
    };


    /**
     * The static Handler holds the connect runnable, and through it this instance, from the post
     * below until a matching MAC or stopResend removes it.
     */
    public BroadcastQS1DecoderImpl(Context ctx, BleScale scale, BleUser user, MeasureCallback callback, BroadcastManagerCallbacks broadcastManagerCallbacks) {
        super(scale, user, callback);

        mCtx = ctx;

        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());

        this.broadcastManagerCallbacks = broadcastManagerCallbacks;
        //启动重发连接广播
        timeHandler.postDelayed(reSendConnectAdvertise, CONNECT_RE_SEND);
    }

    /**
     * 改变存储数据的时间
     */
    private void changeStoreDataTime(long diffTime) {
        // Shifts records in place by giving each one a new Date.
        for (ScaleMeasuredBean scaleMeasuredBean : storeList) {
            long currentTime = scaleMeasuredBean.getData().getMeasureTime().getTime();
            // The shift equals the lead. Example: latest record 300000 ms ahead moves every
            // record back 300000 ms, so the latest lands at now.
            scaleMeasuredBean.getData().setMeasureTime(new Date(currentTime - diffTime));
        }
    }

    /**
     * 获取存储数据的时间最大值
     */
    private long getMaxData() {
        // Starting at 0 means an empty list yields 0; decodeData calls this only right after
        // adding a record, so the list is never empty there.
        long maxTime = 0;
        for (ScaleMeasuredBean scaleMeasuredBean : storeList) {
            long time = scaleMeasuredBean.getData().getMeasureTime().getTime();
            if (time > maxTime) {
                maxTime = time;
            }
        }

        return maxTime;
    }

    /**
     * 数据解析入口
     *
     * @param serviceUUID UUID
     * @param data        需要解析的数据段
     */
    @Override
    public void decodeData(UUID serviceUUID, byte[] data) {

        // Packets that buildData rejects with null are ignored before any connection state
        // changes.
        BaseBroadcastData broadcastData = BaseBroadcastData.buildData(data, 124);

        if (broadcastData == null) {
            return;
        }

        // The match key is the phone MAC's last three octets in reverse order, compared with the
        // scale's app MAC field; for AA:BB:CC:DD:EE:FF it is FFEEDD. The split must yield at least
        // six parts or the indexing throws.
        String[] bytes = MacUtils.getMacFromHardware().split(":");
        String matchMac = bytes[5] + bytes[4] + bytes[3];
        QNLogUtils.logAndWrite(TAG, "scaleMac=" + broadcastData.getAppMac() + ",matchMac=" + matchMac + ",phoneMac=" + Arrays.toString(bytes));

        // On Lollipop and later with advertising support, the app MAC decides ownership: this
        // phone's key or FFFFFF counts as connected, any other value marks the scale as taken,
        // calls onDeviceDisconnected on every such packet and stops here. Phones that cannot
        // advertise, and older systems, count as connected on the first packet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (BleUtils.isSupportAdviser(mCtx)) {
                if (broadcastData.getAppMac().equals(matchMac) || broadcastData.getAppMac().equals("FFFFFF")) {
                    // The isConnect flag makes onDeviceConnected fire once per transition to
                    // connected, not once per packet.
                    if (!isConnect) {
                        broadcastManagerCallbacks.onDeviceConnected();
                        isConnect = true;
                    }
                    QNLogUtils.logAndWrite("一对一已连接");
                }

                if (!broadcastData.getAppMac().equals("FFFFFF") && !broadcastData.getAppMac().equals(matchMac)) {
                    QNLogUtils.logAndWrite("一对一已被其他设备连接");
                    isConnect = false;
                    broadcastManagerCallbacks.onDeviceDisconnected();
                    return;
                }
            } else {
                if (!isConnect) {
                    broadcastManagerCallbacks.onDeviceConnected();
                    isConnect = true;
                }
                QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一直接连接");
            }
        } else {
            if (!isConnect) {
                broadcastManagerCallbacks.onDeviceConnected();
                isConnect = true;
            }
            QNLogUtils.logAndWrite("低于5.0的Android系统一对一直接连接");
        }
        // Only an exact key match stops the connect re-send; FFFFFF leaves it running.
        if (broadcastData.getAppMac().equals(matchMac)) {
            //此时设备已连接，不再发送连接广播
            timeHandler.removeCallbacks(reSendConnectAdvertise);
        }

        boolean steady = broadcastData.isSteady();

        int unit = broadcastData.getUnitType();


        bleVersion = broadcastData.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);

        scaleVersion = broadcastData.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);

        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();

        // The listener is told only when the mapped unit differs from the stored one; for example,
        // broadcast unit 3 maps to 4, and a second packet with unit 3 triggers nothing.
        if (realScaleInfoListener != null && mScaleInfo != null) {
            if (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit, broadcastData.isSupportStUnit())) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit, broadcastData.isSupportStUnit()));
                realScaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }


        //向秤发送应答广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reply echoes steadiness, the store flag and the current store index from the
            // incoming packet, while the unit comes from the app's scale config converted back to
            // the broadcast code.
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertiseQS1(mCtx, mScale.getMac(), mScale.getModelId(), UnitTransform.bleToBroadcast(bleScaleConfig.getScaleUnit(), broadcastData.isSupportStUnit())
                    , broadcastData.isSteady(), broadcastData.isStoreData(), broadcastData.getCurrentSendStoreDataCount());
        }
        if (!isConnect) {//当前并未连接 将不予处理任何测量信息
            return;
        }
        double weight = broadcastData.getWeight();

        if (broadcastData.isStoreData()) {//是否为存储数据

            QNLogUtils.error("当前数据：" + broadcastData.getCurrentSendStoreDataCount() + ",总数据:" + broadcastData.getTotalStoreDataCount());
            timeHandler.removeCallbacks(reSendStoreAdvertise);
            //定时重发存储数据广播
            timeHandler.postDelayed(reSendStoreAdvertise, STORE_DATA_SEND);

            //用于判断当前是否为同一条数据
            int dataCount = broadcastData.getCurrentSendStoreDataCount();
            //防止重复处理同一条存储数据
            if (currentCount != dataCount && dataCount != 0) {
                // Example: indexes 3, 3, 2, 1 store three records, skipping the repeated 3.
                currentCount = dataCount;
                int resistance = broadcastData.getResistanceValue();
                // Stored records keep the scale's own measure date, unlike steady readings, which
                // take the phone's current time.
                ScaleMeasuredBean storeBean = buildBean(buildData(weight, broadcastData.getMeasureDate(), resistance, 0, false), mUser);
                storeList.add(storeBean);
                //传递存储数据
                if (broadcastData.getTotalStoreDataCount() == 1) {
                    //若当前存储数据最大日期大于当前时间一分钟则更新存储数据时间
                    long currentTime = System.currentTimeMillis();
                    long maxTime = getMaxData();
                    // Only a lead over 60000 ms triggers the shift; a latest record 30 s in the
                    // future, or any record in the past, keeps the dates as sent.
                    long diffTime = maxTime - currentTime;

                    QNLogUtils.logAndWrite(TAG, "maxTime=" + simpleDateFormat.format(new Date(maxTime)) + ",diffTime=" + diffTime);

                    if (diffTime > 1000 * 60) {
                        changeStoreDataTime(diffTime);
                    }

                    // Copying into finalResult before clearing storeList lets the next batch start
                    // empty while the callback receives the finished one.
                    finalResult.clear();
                    finalResult.addAll(storeList);
                    storeList.clear();

                    mCallback.onGetStoreData(finalResult);

                    timeHandler.removeCallbacks(reSendStoreAdvertise);
                }
            }
        } else if (steady) {     //是否稳定数据
            // Steady packets repeat for the same measurement; the measure code lets each one reach
            // onGetData once, with the state set to body fat before and completed after.
            int measureCount = broadcastData.getMeasureCode();
            //相同测量次数实测数据已经上传,不再做之后的操作
            if (countNum == measureCount) {
                return;
            }
            countNum = measureCount;

            int resistance = broadcastData.getResistanceValue();

            changeMeasureState(STATE_BODYFAT);
            ScaleMeasuredBean scaleMeasuredBean = buildBean(buildData(weight, Calendar.getInstance().getTime(), resistance, 0, false), mUser);
            mCallback.onGetData(scaleMeasuredBean);
            changeMeasureState(STATE_MEASURE_COMPLETED);
        } else {
            // Non-steady live packets pass the weight with a second value of 0 and set the
            // real-time state on every packet.
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(STATE_REAL_TIME);
        }
    }

    /**
     * Removes the connect and store re-sends, for a decoder that is discarded.
     */
    public void stopResend() {
        timeHandler.removeCallbacks(reSendConnectAdvertise);
        timeHandler.removeCallbacks(reSendStoreAdvertise);
    }

    /**
     * Advertise start results are ignored; the re-send runnables run whether or not advertising
     * started.
     */
    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }
}
