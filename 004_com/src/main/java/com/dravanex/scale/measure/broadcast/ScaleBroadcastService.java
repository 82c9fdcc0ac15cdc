/*
 * Runs a measurement against a broadcast-only scale: it asks the shared BleScanService to scan
 * under its own scan id, listens for that service's local broadcasts, and passes advertisement
 * bytes from the scale with the matching MAC to a decoder chosen by scale category. Decoder
 * results come back through the MeasureCallback methods and are forwarded to a MeasurePresenter.
 * Here "connected" only means advertisements from the scale are being seen. The first match sets
 * it, and a 5-second watchdog, restarted by each advertisement, stops the service once they cease.
 * onDestroy stops the scan, resets the presenter and the global decoder adapter, stops any decoder
 * advertising and unregisters the receiver.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.qnble.utils.ServiceUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.decoder.broadcast.BroadcastManagerCallbacks;
import com.dravanex.scale.decoder.broadcast.BroadcastNewDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleBroadcastService extends Service implements BroadcastManagerCallbacks, MeasureCallback {

    private static final String TAG = "ScaleBroadcastService";

    private BleUser mUser;
    private BleScale mScale;
    private String mDeviceAddress;
    private MeasureDecoder mDecoder;

    private MeasurePresenter mPresenter;

    /**
     * Set by the first matching advertisement and cleared only in onDestroy; while false, decoder
     * state changes are dropped and action_stop_scan is ignored.
     */
    private boolean isConnected;

    /**
     * Returns whether startService accepted the intent; any exception from startService is logged
     * and turned into false.
     */
    public static boolean start(Context context, BleScale bleScale, BleUser bleUser) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);

        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Same as the overload above but also sets the flag that onStartCommand forwards to
     * BleScanService.startScan; without it the flag reads as false.
     */
    public static boolean start(Context context, BleScale bleScale, BleUser bleUser, boolean isNotOpenGPS) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", bleScale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", bleUser);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", isNotOpenGPS);

        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            e.printStackTrace();
            QNLogUtils.logAndWrite(TAG, e.getLocalizedMessage());
            return false;
        }
    }

    public static boolean stop(Context context) {
        Intent intent = new Intent(context, ScaleBroadcastService.class);
        return context.stopService(intent);
    }

    /**
     * Tags this service's scan with BleScanService; start and stop broadcasts carrying any other
     * id are ignored.
     */
    private static final String SCAN_ID = "BROADCAST_SCAN_ID";

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    String id = intent.getStringExtra("extra_scan_id");
                    if (id == null || !id.equals(SCAN_ID)) {
                        return;
                    }
                    // State 5 reaches the presenter only if isConnected is already true, because
                    // onMeasureStateChange filters on it.
                    onMeasureStateChange(5);

                    // If no matching advertisement arrives within 5 seconds of the scan starting,
                    // the watchdog stops the service.
                    mHandler.postDelayed(mConnectedOut, 5000);
                    break;
                case "action_stop_scan":
                    String stopId = intent.getStringExtra("extra_scan_id");
                    if (stopId == null || !stopId.equals(SCAN_ID)) {
                        return;
                    }
                    // A stop before the scale was ever seen is ignored here; the watchdog ends the
                    // service in that case.
                    if (!isConnected) {
                        return;
                    }
                    onDeviceDisconnected();
                    break;
                case "action_scan_fail":
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // A missing extra defaults to 0, which counts as no failure.
                    if (failType == 0) {
                        return;
                    }
                    String errorMsg = "扫描广播秤失败";
                    onError(errorMsg, failType);
                    break;
                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    if (mScale != null && !TextUtils.isEmpty(mScale.getMac())) {
                        // Advertisements from other devices neither reach the decoder nor reset
                        // the watchdog.
                        if (!result.getMac().equals(mScale.getMac())) {
                            return;
                        }
                        // Runs for every matching advertisement, but only the first one moves the
                        // presenter to state 1.
                        onDeviceConnected();
                        byte[] datas = result.getScanRecord().getBytes();
                        if (datas != null && datas.length > 0) {
                            // Removing before posting keeps a single pending timeout, so each
                            // non-empty advertisement pushes the 5-second deadline forward.
                            mHandler.removeCallbacks(mConnectedOut);
                            mHandler.postDelayed(mConnectedOut, 5000);
                            // Skipped when mDecoder was not created. Categories other than 120,
                            // 121 and 122 leave it null.
                            if (mDecoder != null) {
                                mDecoder.decodeData(datas);
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        // Without a scale MAC nothing can be matched, so code 1212 is reported
                        // through CheckException and the service stops.
                        CheckException.sendCheckException(context, 1212);
                        stopSelf();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive; unregistered in onDestroy.
        IntentFilter i = new IntentFilter();
        i.addAction("action_start_scan");
        i.addAction("action_stop_scan");
        i.addAction("action_scan_fail");
        i.addAction("action_device_appear");
        LocalBroadcastManager.getInstance(this).registerReceiver(mScanReceiver, i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Bound to the main looper, so the watchdog and the delayed scan request run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mConnectedOut = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service without a start request, so nothing
        // is set up.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        BleUser bleUser = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
        BleScale bleScale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
        boolean isNotCheckGPS = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION", false);
        // Both the user and the scale are required; without either the service stops before
        // scanning.
        if (bleUser == null || bleScale == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A repeated start while running replaces the user and scale and sends another scan
        // request, while the presenter and decoder are reused and updated rather than recreated.
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        startConnect(isNotCheckGPS);
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, this);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }

        // The decoder is picked once: categories 120 and 121 get BroadcastDecoderImpl, 122 gets
        // BroadcastNewDecoderImpl, and any other leaves it null. A later start with another
        // category keeps the first decoder's type.
        if (mDecoder == null) {
            if (bleScale.getScaleCategory() == 120 ||
                    bleScale.getScaleCategory() == 121) {
                mDecoder = new BroadcastDecoderImpl(this, bleScale, bleUser, this);
            } else if (bleScale.getScaleCategory() == 122) {
                mDecoder = new BroadcastNewDecoderImpl(this, bleScale, bleUser, this);
            }
        } else {
            mDecoder.setScale(bleScale);
            mDecoder.setUser(bleUser);
        }

        // Service's default result is START_STICKY, so after the system kills the service it may
        // recreate it and pass the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startConnect(final boolean isNotCheckGPS) {

        // When BleScanService is not yet running it is started first and the scan request is
        // posted 200 ms later; otherwise it is posted with no delay.
        long delay = 0;
        if (!ServiceUtils.isServiceRunning(this, BleScanService.class.getName())) {
            delay = 200;
            BleScanService.start(this);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(ScaleBroadcastService.this, SCAN_ID, isNotCheckGPS);
            }
        }, delay);
    }

    private void disConnect() {
        // Stops only the scan registered under SCAN_ID.
        BleScanService.stopScan(this, SCAN_ID);
    }

    @Override
    public void onDestroy() {

        // Cleared first so that decoder state changes arriving during teardown are dropped by
        // onMeasureStateChange.
        isConnected = false;

        disConnect();

        mHandler.removeCallbacks(mConnectedOut);

        if (mPresenter != null) {
            // State 0 is sent to the presenter directly, bypassing the isConnected filter that was
            // just cleared.
            mPresenter.onMeasureStateChange(0);
        }
        // Clears the global adapter that onDeviceConnected set to this service's decoder.
        DecoderAdapterManager.getInstance().setConfigAdapter(null);
        if (mPresenter != null) {
            mPresenter = null;
        }

        if (mDecoder != null) {
            // Only a BroadcastDecoderImpl, used for categories 120 and 121, is told to stop
            // advertising, and only on Lollipop or later, where the BLE advertising API exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mDecoder instanceof BroadcastDecoderImpl) {
                    ((BroadcastDecoderImpl) mDecoder).stopAdvertise();
                }
            }
            mDecoder = null;
        }
        try {
            // Any failure while unregistering is only printed, so onDestroy still finishes.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
        super.onDestroy();
    }

    @Override
    public void onMeasureStateChange(int state) {
        // Decoder states reported before the first matching advertisement never reach the
        // presenter.
        if (!isConnected) {
            return;
        }
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean data) {
        if (mPresenter != null) {
            mPresenter.onGetData(data);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeDataList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeDataList);
        }
    }

    @Override
    public void onDeviceConnected() {
        if (!isConnected) {
            if (mPresenter != null) {
                mPresenter.onMeasureStateChange(1);
            }
        }
        isConnected = true;
        // Publishes the current decoder, which may be null, as the global config adapter on every
        // matching advertisement.
        DecoderAdapterManager.getInstance().setConfigAdapter(mDecoder);
    }

    @Override
    public void onDeviceDisconnected() {
        // Clears the watchdog before stopping; onDestroy removes it again as well.
        mHandler.removeCallbacks(mConnectedOut);
        stopSelf();
    }

    @Override
    public void onError(String message, int code) {
        if (mPresenter != null) {
            mPresenter.onError(message, code);
        }
        // Any error is first forwarded to the presenter and then ends the service.
        stopSelf();
    }
}
