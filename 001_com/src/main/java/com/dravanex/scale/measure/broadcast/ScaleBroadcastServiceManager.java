/*
 * Runs a measurement session with a scale that sends its readings in BLE advertisements instead of
 * over a connection. A lazily created singleton registers a local broadcast receiver for scan
 * events, and startConnect stores the scale and user, starts a scan under a fixed id and picks a
 * decoder by scale category. Advertisement packets from the scale's MAC go to the decoder, which
 * reports back through the MeasureCallback methods. These forward to the MeasurePresenter only
 * after isConnected is set. A 5 second watchdog on the main-thread handler ends the session when
 * packets stop, and stopSelf tears everything down and clears the singleton.
 */
package com.dravanex.scale.measure.broadcast;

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

public class ScaleBroadcastServiceManager implements BroadcastManagerCallbacks, MeasureCallback {
    private static final String TAG = "ScaleBroadcastServiceManager";

    /**
     * Passed to BleScanService; start and stop events whose extra_scan_id differs are ignored, so
     * other scans sharing the local broadcasts leave this session alone.
     */
    private static final String SCAN_ID = "BROADCAST_SCAN_ID";
    private BleScale mScale;
    private BleUser mUser;
    private Context mContext;
    private MeasurePresenter mPresenter;
    private MeasureDecoder mDecoder;
    /**
     * Set by the first matching packet, or by the decoder for category 124; until then readings
     * and every state except 5 are dropped.
     */
    private boolean isConnected;
    private String mDeviceAddress;
    private Handler mHandler;

    private static ScaleBroadcastServiceManager instance;

    /**
     * stopSelf nulls instance, so the next call after a session ends builds a new manager with a
     * freshly registered receiver.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }

    private ScaleBroadcastServiceManager() {
    }

    private ScaleBroadcastServiceManager(Context context) {
        this.mContext = context;
        // Main looper, so the timeout runnable runs on the main thread whichever thread arms it.
        mHandler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        // Registered only here; stopSelf unregisters it, so a stopped instance no longer hears
        // scan events.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, filter);
    }

    private void disConnect() {
        BleScanService.stopScan(mContext, SCAN_ID);
    }

    /**
     * isConnected is cleared first so late decoder callbacks are dropped during teardown; then the
     * receiver (exceptions caught), scan, watchdog, presenter state 0 and decoder are released in
     * turn.
     */
    private void stopSelf() {
        isConnected = false;

        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        disConnect();
        mHandler.removeCallbacks(mConnectedOut);

        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }

        if (mDecoder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only these two decoder types trigger stopAdvertise; below API 21 the decoder is
                // dropped without it.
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

    // Sends a placeholder advertisement and then stops advertising.
    private boolean stopAdvertise() {
        boolean enabledSuc=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean res = QNAdvertiseManager.getInstance(advertiseStatusCallback).advertise(mContext,"00:00:00:00:00:00","0000",1);
            QNLogUtils.logAndWrite(TAG,"发送增强型广播:"+ res);
            boolean isStop = QNAdvertiseManager.getInstance(advertiseStatusCallback).stop(mContext);
            QNLogUtils.logAndWrite(TAG, "stopAdvertise:" + isStop);
            // The result reflects only the stop call; the advertise result is just logged, and
            // below API 21 false is returned.
            enabledSuc = isStop;
        }
        return enabledSuc;
    }

    /**
     * Expects a non-null scale, since getMac is read directly; the scan starts before the decoder
     * is chosen.
     */
    public void startConnect(BleScale cacheScale, BleUser cacheUser, boolean needEnableDevice) {
        this.mUser = cacheUser;
        this.mScale = cacheScale;
        mDeviceAddress = mScale.getMac();
        BleScanService.startScan(mContext,SCAN_ID,needEnableDevice);
        if (mPresenter == null)
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        else
            mPresenter.setDeviceAddress(mDeviceAddress);


        // A reused decoder only gets the new scale and user, so its type is not re-chosen even if
        // the category changed. A category outside 120, 121, 122 and 124 leaves mDecoder null and
        // packets are not decoded, though the watchdog still runs.
        if (mDecoder == null) {
            if (cacheScale.getScaleCategory() == 121 || cacheScale.getScaleCategory() == 120)
                mDecoder = new BroadcastDecoderImpl(mContext, cacheScale, cacheUser, this);
            else if (cacheScale.getScaleCategory() == 122)
                mDecoder = new BroadcastNewDecoderImpl(mContext, cacheScale, cacheUser, this);
            else if (cacheScale.getScaleCategory() == 124)
                mDecoder = new BroadcastQS1DecoderImpl(mContext, cacheScale, cacheUser, this, this);
        } else {
            mDecoder.setScale(cacheScale);
            mDecoder.setUser(cacheUser);
        }
    }

    public void stopConnect() {
        stopSelf();
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State 5 passes before isConnected is set, which onDeviceConnected relies on since it
        // reports 5 while the flag is still false.
        if (state == 5) {
            if (mPresenter == null) {
                return;
            }
            mPresenter.onMeasureStateChange(state);
        } else {
            if (!isConnected) return;
            if (mPresenter == null) {
                return;
            }
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double randomPercent) {
        // Real-time weights, results and stored lists are dropped without a presenter or before
        // the first matching packet.
        if (mPresenter == null) {
            return;
        }
        if (!isConnected) {
            return;
        }
        mPresenter.onGetRealTimeWeight(weight, randomPercent);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter == null) {
            return;
        }

        if (!isConnected) {
            return;
        }

        mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> list) {
        if (mPresenter == null) {
            return;
        }
        if (!isConnected) {
            return;
        }

        mPresenter.onGetStoreData(list);
    }

    @Override
    public void onDeviceConnected() {
        // On the first call the presenter gets 5 then 1; later calls only keep the flag true.
        // Without a presenter no state is sent but the flag is still set.
        if (!isConnected) {
            if (mPresenter != null) {
                onMeasureStateChange(5);
                mPresenter.onMeasureStateChange(1);
            }
        }
        isConnected = true;
    }

    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        // Any disconnect ends the whole session, not just the connection.
        stopSelf();
    }

    // Stops the measurement when no broadcast data arrives within the timeout.
    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public void onError(String msg, int code) {
        // The presenter hears the error before stopSelf clears it.
        if (mPresenter != null) {
            mPresenter.onError(msg, code);
        }
        stopSelf();
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (TextUtils.isEmpty(action)) return;

            switch (action) {
                case "action_start_scan": {
                    final String scanID = intent.getStringExtra("extra_scan_id");
                    if (scanID == null || !scanID.equals(SCAN_ID)) {
                        return;
                    }
                        // Arms the watchdog at scan start: with no matching packet within 5000 ms
                        // the session stops.
                        mHandler.postDelayed(mConnectedOut, 5 * 1000);
                    break;
                }

                case "action_stop_scan": {
                    final String scanID = intent.getStringExtra("extra_scan_id");
                    if (scanID == null || !scanID.equals(SCAN_ID)) {
                        return;
                    }

                    // A stop before any packet is ignored; after connection it ends the session.
                    if (!isConnected) return;

                    onDeviceDisconnected();
                    break;
                }

                case "action_device_appear": {
                    final ScanResult scanResults = intent.getParcelableExtra("extra_device_appear");
                    if (scanResults == null) return;
                    // Scale or MAC missing: check exception 1212 is sent and the session ends.
                    if (mScale == null || TextUtils.isEmpty(mScale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        stopSelf();
                        return;
                    }
                    // Packets from other devices are dropped; String.equals makes the MAC match
                    // case sensitive.
                    if (!scanResults.getMac().equals(mScale.getMac())) return;

                    final byte[] broadcastData = scanResults.getScanRecord().getBytes();
                    if (broadcastData == null || broadcastData.length <= 0)
                        return;

                    // Each matching non-empty packet restarts the 5 s timer, so packets every 1 s
                    // keep the session alive and a 6 s gap ends it.
                    mHandler.removeCallbacks(mConnectedOut);
                    mHandler.postDelayed(mConnectedOut, 5 * 1000);
                    if (mDecoder != null)
                        mDecoder.decodeData(null, broadcastData);
                    // For category 124 the connected state is left to the QS1 decoder, which got
                    // this manager as its callbacks.
                    if (mScale.getScaleCategory() != 124)
                        onDeviceConnected();
                    break;
                }

                case "action_scan_fail": {
                    // A missing extra defaults to 0 and is ignored; any other type becomes onError
                    // and ends the session.
                    final int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) {
                        return;
                    }
                    onError("扫描广播秤失败", failType);
                    break;
                }
            }
        }
    };

    /**
     * Receives the outcome of the placeholder advertisement sent in stopAdvertise; both outcomes
     * are only logged.
     */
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
}
