/*
 * Runs one measurement session against a scale that only advertises. startConnect stores the scale
 * and user, starts a BLE scan under this manager's scan id, picks a decoder by scale category, and
 * creates or re-targets a MeasurePresenter. The receiver registered in the constructor keeps only
 * advertisements from the chosen MAC, hands their bytes to the decoder and restarts a 5 s timeout
 * on every packet. The decoder reports back through the MeasureCallback methods, which reach the
 * presenter only once isConnected is set. stopSelf tears down the scan, receiver, decoder,
 * presenter and singleton reference, so a new session must call getInstance again.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_CONNECTED;
import static com.dravanex.qnble.blemanage.profile.BleProfileService.STATE_DISCONNECTED;
import static com.dravanex.scale.constant.DecoderConst.STATE_START_MEASURE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.decoder.broadcast.BroadcastNewDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastQS1DecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

/**
 * 广播秤测量服务
 *
 */
public class ScaleBroadcastServiceManager implements BroadcastManagerCallbacks, MeasureCallback {
    private static final String TAG = ScaleBroadcastServiceManager.class.getSimpleName();

    /**
     * Cleared at the end of stopSelf, so the next getInstance builds a new manager with a new
     * receiver registration.
     */
    private static ScaleBroadcastServiceManager instance;

    /**
     * Passed to startScan and stopScan; the receiver ignores start and stop broadcasts that carry
     * any other id, so other scans on the same local broadcast channel do not move this session's
     * timeout or stop it.
     */
    private static final String SCAN_ID = "BROADCAST_SCAN_ID";

    /**
     * Set by onDeviceConnected and cleared by stopSelf; it gates forwarding of weight, data and
     * most state callbacks, and a scan stop is only acted on once it is true.
     */
    public boolean isConnected = false;
    private String mDeviceAddress;

    /**
     * Built on the main looper, so the timeout runnable runs on the main thread alongside the
     * receiver callbacks.
     */
    private Handler mHandler;

    private Context mContext;
    private MeasureDecoder mDecoder;

    private BleScale mScale;
    private BleUser mUser;

    private MeasurePresenter mPresenter;

    /**
     * Posted when the scan starts and removed and re-posted on every non-empty packet, so it fires
     * only after 5 s pass with no data from the scale, and then ends the whole session.
     */
    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            // 广播接收超时
            stopSelf();
        }
    };
    //广播状态回调,仅记录日志
    private AdvertiseStatusCallback advertiseStatusCallback = new AdvertiseStatusCallback() {
        @Override
        public void onStartSuccess() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartSuccess");
        }

        @Override
        public void onStartFailure() {
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:onStartFailure");
        }
    };

    private ScaleBroadcastServiceManager() {
    }

    /**
     * Private so that getInstance is the only way in; the receiver is registered once per instance
     * here and unregistered in stopSelf.
     */
    private ScaleBroadcastServiceManager(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        final IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, filter);
    }

    /**
     * Only the context passed on the first call after the instance was cleared is stored; contexts
     * passed on later calls are ignored while that instance lives.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }


    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_device_appear":
                    final ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    // Packets from any other MAC are dropped. If no scale with a MAC has been set,
                    // for example because startConnect was not called first, a scan-data check
                    // exception is sent and the session stops.
                    if (mScale != null && !TextUtils.isEmpty(mScale.getMac())) {
                        if (!result.getMac().equals(mScale.getMac())){
                            return;
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context,CheckException.BLE_EXCEPTION_SCAN_BROADCAST_DATA);
                        stopSelf();
                        return;
                    }
                    final byte[] data = result.getScanRecord().getBytes();
                    if (data != null && data.length > 0) {
                        // Remove-then-post restarts the 5 s window: packets at t=0 s and t=3 s
                        // move the timeout from t=5 s to t=8 s.
                        mHandler.removeCallbacks(mConnectedOut);
                        mHandler.postDelayed(mConnectedOut, 5000L);
                        QNLogUtils.logAndWrite(TAG, "收到广播秤数据:" + QNLogUtils.byte2hex(data));
                        if (mDecoder != null) {
                            mDecoder.decodeData(null, data);
                        } else {
                            QNLogUtils.logAndWrite(TAG, "广播秤Decoder为空");
                        }
                        // For every category except QS1, the first non-empty packet counts as the
                        // connection; for QS1 the connection is not signalled here.
                        if (mScale.getScaleCategory()!= ScaleType.SCALE_BROADCAST_DOUBLE_QS1){
                            onDeviceConnected();
                        }
                    }
                    break;
                case "action_start_scan":
                    final String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals(SCAN_ID)) {
                        return;
                    }
                    // 扫描开始后超过5s未获取到广播数据则认为广播接收超时
                    mHandler.postDelayed(mConnectedOut, 5000L);
                    break;
                case "action_stop_scan":
                    final String scanIdStop = intent.getStringExtra("extra_scan_id");
                    if (scanIdStop == null || !scanIdStop.equals(SCAN_ID)) {
                        return;
                    }

                    // 扫描停止时
                    if(!isConnected) return;
                    onDeviceDisconnected();
                    break;
                case "action_scan_fail":
                    // A type of 0 is what getIntExtra returns when the extra is missing, and it is
                    // treated as no failure.
                    final int type = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (type == 0) {
                        return;
                    }
                    onError("扫描广播秤失败", type);
                    break;
            }
        }
    };


    /**
     * 开启扫描，同时连接设备
     */
    public void startConnect(BleScale scale, BleUser user, boolean notCheckGpsPermission) {
        this.mUser = user;
        this.mScale = scale;
        this.mDeviceAddress = scale.getMac();

        BleScanService.startScan(mContext, SCAN_ID,notCheckGpsPermission);
        // The presenter lives as long as this instance, and only its device address is updated on
        // a later startConnect.
        if (mPresenter == null){
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        }else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // The category is consulted only when no decoder exists yet. A category outside the four
        // listed leaves mDecoder null, and incoming packets then only log that the decoder is
        // empty.
        if (mDecoder == null){
            if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE || scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE) {
                mDecoder = new BroadcastDecoderImpl(mContext, mScale, mUser, this);
            } else if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
                mDecoder = new BroadcastNewDecoderImpl(mContext, mScale, mUser, this);
            } else if (scale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
                mDecoder = new BroadcastQS1DecoderImpl(mContext, mScale, mUser, this, this);
            }
        }else {
            mDecoder.setScale(mScale);
            mDecoder.setUser(mUser);
        }
    }

    /**
     * 结束测量
     */
    public void stopConnect() { stopSelf();}

    /**
     * 取消连接
     */
    private void disConnect() {
        BleScanService.stopScan(mContext, SCAN_ID);
    }

    /**
     * 停止服务
     */
    private void stopSelf() {
        // Cleared first so that data callbacks arriving during teardown are no longer forwarded to
        // the presenter.
        isConnected = false;


        // Wrapped so that a failure to unregister does not stop the rest of the teardown.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disConnect();

        // Cancels a pending timeout so that it cannot run stopSelf a second time.
        mHandler.removeCallbacks(mConnectedOut);

        // The presenter hears STATE_DISCONNECTED before it is released below.
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(STATE_DISCONNECTED);
        }

        // 关闭广播
        if (mDecoder != null) {
            // The QS1 resend is stopped while the decoder reference is still held.
            if (mDecoder instanceof BroadcastQS1DecoderImpl) {
                ((BroadcastQS1DecoderImpl) mDecoder).stopResend();
            }
            // On API 21 and above, only the BroadcastDecoderImpl and QS1 decoders trigger
            // stopAdvertise; the OKOK decoder is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mDecoder instanceof BroadcastDecoderImpl || mDecoder instanceof BroadcastQS1DecoderImpl) {
                    mDecoder = null;
                    stopAdvertise();
                } else {
                    QNLogUtils.logAndWrite(TAG, "不是需要停止广播的广播秤");
                }
            }
            mDecoder = null;
        } else {
            QNLogUtils.logAndWrite(TAG, "mDecoder为null");
        }

        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
        if (mPresenter != null) {
            mPresenter = null;
        }
        instance = null;
    }

    /**
     * 关闭广播,并且返回停止广播的结果
     */
    private boolean stopAdvertise() {
        // Returns false below API 21 or when stop reports failure. A short advertisement is sent
        // first, then stop is called on the same manager with the same callback, and both results
        // are only logged.
        boolean value = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean tryResult = QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(mContext, "00:00:00:00:00:00", "0000", 1);
            QNLogUtils.logAndWrite(TAG, "发送增强型广播:" + tryResult);
            value = QNAdvertiseManager.getInstance(advertiseStatusCallback).stop(mContext);
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:" + value);
        }
        return value;
    }

    @Override
    public void onMeasureStateChange(int status) {
        // STATE_START_MEASURE always reaches the presenter; every other status is passed on only
        // after connection.
        if (status == STATE_START_MEASURE) {
            if (mPresenter != null) {
                mPresenter.onMeasureStateChange(status);
            }

        } else if (isConnected) {
                if (mPresenter != null) {
                    mPresenter.onMeasureStateChange(status);
                }
        }
    }

    @Override
    public void onGetRealTimeWeight(double kgWeight, double unKnowData) {
        if (mPresenter != null && isConnected) {
            mPresenter.onGetRealTimeWeight(kgWeight, unKnowData, 0);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (mPresenter != null && isConnected) {
            mPresenter.onGetData(scaleMeasuredBean, 3);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeanList) {
        if (mPresenter != null && isConnected) {
            mPresenter.onGetStoreData(scaleMeasuredBeanList);
        }
    }

    /**
     * Unit lists from the decoder are not used by this manager.
     */
    @Override
    public void onGetSupportUnitList(byte[] supportUnitList) {

    }

    @Override
    public void onDeviceConnected() {
        // The presenter is notified only on the first call after a reset. STATE_START_MEASURE goes
        // through onMeasureStateChange, which lets it pass ungated. STATE_CONNECTED is sent
        // straight to the presenter because isConnected is still false and would block it. The
        // DEVICE_READY broadcast then carries the MAC. With no presenter, the flag is still set
        // and none of these are sent.
        if (!isConnected) {
            if(mPresenter!=null){
                onMeasureStateChange(STATE_START_MEASURE);
                mPresenter.onMeasureStateChange(STATE_CONNECTED);
                final Intent broadcast = new Intent("com.dravanex.ble.DEVICE_READY");
                broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
            }
        }
        isConnected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopSelf();
    }

    @Override
    public void onError(String errorMsg, int type) {
        // The error reaches the presenter before stopSelf releases it.
        if (mPresenter != null) {
            mPresenter.onError(errorMsg, type);
        }
        stopSelf();
    }
}
