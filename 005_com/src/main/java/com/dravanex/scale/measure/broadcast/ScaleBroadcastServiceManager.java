/*
 * Runs a measurement with a scale that only advertises. startConnect starts a BLE scan tagged
 * SCAN_ID and picks a decoder by scale category. A LocalBroadcastManager receiver filters scan
 * events by that tag and by the scale's MAC, feeds raw scan records to the decoder, and rearms a
 * 5000 ms timeout. The decoder reports through the callback methods, which forward to
 * MeasurePresenter only once isConnected is set by a matched packet. stopSelf tears down the scan,
 * timer, presenter, decoder advertising and receiver, and clears the static instance, so the next
 * getInstance builds a fresh manager with a new receiver.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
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

    private static final String TAG = ScaleBroadcastServiceManager.class.getSimpleName();
    /**
     * Tags this manager's scan so start and stop events from other scans are ignored.
     */
    private static final String SCAN_ID = "BROADCAST_SCAN_ID";
    private MeasureDecoder mDecoder;
    private MeasurePresenter mPresenter;
    private Handler mHandler;
    private BleUser mUser;
    private BleScale mScale;

    private String mDeviceAddress;//当前连接蓝牙的Mac
    private Context mContext;
    /**
     * Set by onDeviceConnected and cleared in stopSelf; most callbacks are dropped while it is
     * false.
     */
    private boolean isConnected;//连接没有

    private static ScaleBroadcastServiceManager instance;

    private ScaleBroadcastServiceManager() {
    }

    /**
     * The handler uses the main looper, so the timeout runs on the main thread; the receiver
     * registered here is unregistered only in stopSelf.
     */
    private ScaleBroadcastServiceManager(Context context) {
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanReceiver, filter);
    }

    /**
     * After stopSelf clears instance, the next call creates a new manager and registers a new
     * receiver.
     */
    public static ScaleBroadcastServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleBroadcastServiceManager(context);
        }
        return instance;
    }

    /**
     * The presenter is reused with the new address. A decoder class is chosen only when none
     * exists; otherwise the existing decoder just receives the new scale and user.
     */
    public void startConnect(BleScale scale, BleUser user, boolean isNotOpenGPS) {
        mUser = user;
        mScale = scale;
        mDeviceAddress = scale.getMac();
        BleScanService.startScan(mContext, SCAN_ID, isNotOpenGPS);
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        if (mDecoder == null) {
            // Categories 120 and 121 share one decoder, and 122 and 124 each have their own; any
            // other category leaves mDecoder null, so packets are matched but never decoded.
            if (scale.getScaleCategory() == 121 || scale.getScaleCategory() == 120) {
                mDecoder = new BroadcastDecoderImpl(mContext, scale, user, this);
            } else if (scale.getScaleCategory() == 122) {
                mDecoder = new BroadcastNewDecoderImpl(mContext, scale, user, this);
            } else if (scale.getScaleCategory() == 124) {
                // This manager is passed twice, once for each callback interface the QS1 decoder
                // takes.
                mDecoder = new BroadcastQS1DecoderImpl(mContext, scale, user, this, this);
            }
        } else {
            mDecoder.setScale(scale);
            mDecoder.setUser(user);
        }
    }

    public void stopConnect() {
        stopSelf();
    }

    //5秒没扫描到，服务自动销毁
    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    private void disConnect() {
        BleScanService.stopScan(mContext, SCAN_ID);
    }

    /**
     * isConnected is cleared first so late decoder callbacks are dropped, and state 0 reaches the
     * presenter before the presenter is released.
     */
    private void stopSelf() {
        isConnected = false;
        disConnect();
        mHandler.removeCallbacks(mConnectedOut);
        if (null != mPresenter) {
            mPresenter.onMeasureStateChange(0);
        }
        if (mPresenter != null) {
            mPresenter = null;
        }
        if (mDecoder != null) {
            // Only the two decoders checked here are asked to stop advertising, and only on API 21
            // or later, where LE advertising exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mDecoder instanceof BroadcastDecoderImpl) {
                    ((BroadcastDecoderImpl) mDecoder).stopAdvertise();
                } else if (mDecoder instanceof BroadcastQS1DecoderImpl) {
                    ((BroadcastQS1DecoderImpl) mDecoder).stopAdvertise();
                }
            }
            mDecoder = null;
        }
        // Clearing the singleton makes the next start build a fresh manager rather than reuse this
        // torn-down one.
        instance = null;
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    // The timeout is armed when this manager's scan starts, so a scale that is
                    // never seen ends the session after 5000 ms.
                    if (scanId == null || !scanId.equals(SCAN_ID)) return;
                    mHandler.postDelayed(mConnectedOut, 5000);
                    break;
                case "action_stop_scan":
                    String id = intent.getStringExtra("extra_scan_id");
                    if (id == null || !id.equals(SCAN_ID)) return;
                    if (!isConnected) return;//在广播秤本地超时的时候，不回调离开
                    onDeviceDisconnected();
                    break;
                case "action_scan_fail":
                    final int errorCode = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is also the default when the extra is absent, and such events are ignored.
                    if (errorCode == 0) return;
                    String errorMsg = "扫描广播秤失败";
                    onError(errorMsg, errorCode);
                    break;
                case "action_device_appear":
                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) return;
                    // A scale without a MAC cannot be matched, so a check exception with code 1212
                    // is sent and the session ends.
                    if (null == mScale || TextUtils.isEmpty(mScale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        stopSelf();
                        return;
                    }
                    // The MAC comparison uses String.equals, so it is exact and case-sensitive.
                    if (!scanResult.getMac().equals(mScale.getMac())) return;

                    byte[] scanData = scanResult.getScanRecord().getBytes();
                    if (scanData == null || scanData.length <= 0) return;

                    // Each matched packet pushes the timeout out again; for example, packets at 0
                    // s and 3 s move the expiry from 5 s to 8 s.
                    mHandler.removeCallbacks(mConnectedOut);
                    mHandler.postDelayed(mConnectedOut, 5000);
                    if (mDecoder != null) mDecoder.decodeData(null, scanData);
                    // For category 124 the receiver does not mark the device connected itself.
                    if (mScale.getScaleCategory() == 124) return;
                    onDeviceConnected();
                    break;
            }
        }
    };

    /**
     * State 5 is forwarded even before isConnected is set; onDeviceConnected relies on this to
     * send 5 while the flag is still false.
     */
    @Override
    public void onMeasureStateChange(int state) {
        if (state == 5) {
            if (null != mPresenter) {
                mPresenter.onMeasureStateChange(state);
            }
        } else {
            if (!isConnected) return;
            if (null != mPresenter) {
                mPresenter.onMeasureStateChange(state);
            }
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double resistance) {
        if (null != mPresenter && isConnected) {
            mPresenter.onGetRealTimeWeight(weight, resistance);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleMeasuredBean) {
        if (null != mPresenter && isConnected) {
            mPresenter.onGetData(scaleMeasuredBean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (null != mPresenter && isConnected) {
            mPresenter.onGetStoreData(storeBeanList);
        }
    }

    /**
     * Only the first call, and only while a presenter exists, sends state 5 and then 1; later
     * calls just keep the flag set.
     */
    @Override
    public void onDeviceConnected() {
        if (!isConnected && mPresenter != null) {
            onMeasureStateChange(5);
            mPresenter.onMeasureStateChange(1);
        }
        isConnected = true;
    }

    /**
     * The timer is removed here and removed again inside stopSelf.
     */
    @Override
    public void onDeviceDisconnected() {
        mHandler.removeCallbacks(mConnectedOut);
        stopSelf();
    }

    /**
     * The error reaches the presenter before stopSelf releases it.
     */
    @Override
    public void onError(String message, int errorCode) {
        if (null != mPresenter) {
            mPresenter.onError(message, errorCode);
        }
        stopSelf();
    }
}
