/*
 * Runs a measurement against a scale whose readings arrive in its BLE advertisements instead of
 * over a connection. startMeasure stores the scale and user, starts a scan under the id
 * BROADCAST_SCAN_ID and picks a decoder by scale category. The local-broadcast receiver passes
 * each scan record from the matching MAC to that decoder. The decoder reports back through the
 * callback methods here, which forward to the MeasurePresenter once measuring is set. A 5000 ms
 * timeout, re-armed on every matching record, ends everything through release, which also clears
 * the singleton.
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
import com.dravanex.scale.decoder.ScaleDecoder;
import com.dravanex.scale.decoder.broadcast.BasicScaleDecoder;
import com.dravanex.scale.decoder.broadcast.ScaleDecodeCallback;
import com.dravanex.scale.decoder.broadcast.ScaleDecoder122;
import com.dravanex.scale.decoder.broadcast.ScaleDecoderWithNotify;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class BroadcastMeasureManager implements MeasureCallback, ScaleDecodeCallback {
    private static final String TAG = BroadcastMeasureManager.class.getSimpleName();
    /**
     * Shared manager, created by getInstance and set back to null by release, so it lasts from the
     * first getInstance until the measurement ends.
     */
    private static BroadcastMeasureManager instance;
    private Context context;
    private BleUser user;
    private BleScale scale;
    private String mac;

    private MeasurePresenter presenter;
    private ScaleDecoder decoder;
    /**
     * False until onMeasureStart runs; the data callbacks check it so nothing reaches the
     * presenter before the start states are sent.
     */
    private boolean measuring;
    private Handler handler;

    /**
     * Builds the manager on the first call only; the context passed on later calls is ignored
     * until release clears the instance.
     */
    public static BroadcastMeasureManager getInstance(Context context) {
        if (null == instance)
            instance = new BroadcastMeasureManager(context);
        return instance;
    }

    private BroadcastMeasureManager() {
    }

    private BroadcastMeasureManager(Context context) {
        this.context = context;
        // Main-looper handler, so timeoutTask runs on the main thread whatever thread posted it.
        handler = new Handler(Looper.getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");
        // The receiver stays registered until release unregisters it.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /**
     * 开始测量
     *
     * @param scale                   测量设备信息
     * @param user                    测量用户信息
     * @param isNotCheckGpsPermission 为true时扫描不检查GPS权限
     */
    public void startMeasure(BleScale scale, BleUser user, boolean isNotCheckGpsPermission) {
        this.user = user;
        this.scale = scale;
        this.mac = scale.getMac();
        // The scan id ties later action_start_scan and action_stop_scan broadcasts to this
        // manager; the receiver drops broadcasts that carry any other id.
        BleScanService.startScan(context, "BROADCAST_SCAN_ID", isNotCheckGpsPermission);

        // An existing presenter is kept and only its address is changed; release nulls it, so a
        // start after release builds a new one.
        if (presenter == null) {
            presenter = new MeasurePresenter(mac, context);
        } else {
            presenter.setDeviceAddress(mac);
        }
        if (decoder == null) {
            // Categories other than 120, 121, 122 and 124 leave decoder null, and
            // action_device_appear then ignores their records.
            if (scale.getScaleCategory() == 121 || scale.getScaleCategory() == 120) {
                // 类别120、121的秤
                decoder = new BasicScaleDecoder(context, scale, user, this);
            } else if (scale.getScaleCategory() == 122) {
                // 类别122的秤
                decoder = new ScaleDecoder122(context, scale, user, this);
            } else if (scale.getScaleCategory() == 124) {
                // 类别124的秤
                decoder = new ScaleDecoderWithNotify(context, scale, user, this, this);
            }
        } else {
            // An existing decoder keeps its type even if the new scale has another category; only
            // its scale and user are replaced.
            decoder.setScale(scale);
            decoder.setUser(user);
        }
    }

    /**
     * 退出测量
     */
    public void disconnect() {
        release();
    }


    private void stopScan() {
        BleScanService.stopScan(context, "BROADCAST_SCAN_ID");
    }

    /**
     * Common teardown for disconnect, the timeout, finishMeasure, reportError and a bad current
     * scale. measuring is cleared first so later decoder callbacks are dropped; the scan stops and
     * the timeout is cancelled; the presenter gets state 0 before it and the decoder are dropped.
     */
    private void release() {
        measuring = false;
        stopScan();
        handler.removeCallbacks(timeoutTask);
        if (presenter != null) {
            presenter.onMeasureStateChange(0);
        }
        if (presenter != null) {
            presenter = null;
        }
        if (decoder != null) {
            // The decoder-specific release runs only on API 21 and above; on older versions the
            // decoder is simply dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (decoder instanceof BasicScaleDecoder) {
                    ((BasicScaleDecoder) decoder).release();
                } else if (decoder instanceof ScaleDecoderWithNotify) {
                    ((ScaleDecoderWithNotify) decoder).release();
                }
            }
            decoder = null;
        }
        // With the singleton cleared, the next getInstance builds a new manager and registers a
        // new receiver, so this one is finished.
        instance = null;
        // Any exception from unregistering is printed and ignored, so the end-of-service log line
        // still runs.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");
    }

    /**
     * Ends the measurement when no matching record has arrived for 5000 ms. It is posted when the
     * scan starts and posted again after each record.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            release();
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_start_scan":
                    String scanIdStart = intent.getStringExtra("extra_scan_id");
                    if (scanIdStart == null || !scanIdStart.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }

                    // Arms the first timeout; if the scale is never seen, release runs 5000 ms
                    // after the scan starts.
                    handler.postDelayed(timeoutTask, 5000);
                    break;

                case "action_stop_scan":
                    String scanIdStop = intent.getStringExtra("extra_scan_id");
                    if (scanIdStop == null || !scanIdStop.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }

                    // If the scan stops before any record started the measurement, the measurement
                    // is not ended here and the timeout ends it instead.
                    if (!measuring)
                        return;
                    finishMeasure();
                    break;

                case "action_scan_fail":
                    // 0表示没有失败类型
                    int failCode = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failCode == 0)
                        return;
                    // Any nonzero fail code goes to the presenter as an error and ends the
                    // measurement.
                    reportError("扫描广播秤失败", failCode);
                    break;

                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }

                    // Reached when a device record arrives before startMeasure has set a scale, or
                    // when the scale has no MAC. It reports check code 1212 and tears everything
                    // down.
                    if (scale == null || TextUtils.isEmpty(scale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, 1212);
                        release();
                        return;
                    }

                    // Only records from the chosen scale's MAC are decoded; the string comparison
                    // is exact and case-sensitive.
                    if (!result.getMac().equals(scale.getMac())) {
                        return;
                    }

                    byte[] scanRecord = result.getScanRecord().getBytes();
                    if (scanRecord == null || scanRecord.length <= 0) {
                        return;
                    }

                    if (decoder == null) {
                        return;
                    }

                    // The timeout is reset before decoding, so the 5000 ms count starts at the
                    // latest matching record. For example, records at 0 s and 4 s move the
                    // teardown to 9 s.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 5000);
                    decoder.decodeData(null, scanRecord);
                    // Category 124 skips this call. For other categories onMeasureStart is called
                    // on every record, but it only acts the first time.
                    if (scale.getScaleCategory() != 124) {
                        onMeasureStart();
                    }
                    break;
            }
        }
    };

    @Override
    public void onMeasureStateChange(int state) {
        if (state == 5) {
            if (presenter != null) {
                presenter.onMeasureStateChange(state);
            }
        } else {
            if (!measuring)
                return;
            if (presenter != null) {
                presenter.onMeasureStateChange(state);
            }
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double impedanceResist) {
        if (presenter != null && measuring) {
            presenter.onGetRealTimeWeight(weight, impedanceResist);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (presenter != null && measuring) {
            presenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleMeasuredBeans) {
        if (presenter != null && measuring) {
            presenter.onGetStoreData(scaleMeasuredBeans);
        }
    }

    /**
     * 首次开始测量时通知测量状态
     */
    @Override
    public void onMeasureStart() {
        if (!measuring && presenter != null) {
            onMeasureStateChange(5);
            presenter.onMeasureStateChange(1);
        }
        measuring = true;
    }

    /**
     * 外部通知测量结束方法
     */
    public void finishMeasure() {
        // Ends the measurement at once instead of waiting for the timeout; the receiver calls this
        // when the scan stops after measuring has started.
        handler.removeCallbacks(timeoutTask);
        release();
    }

    public void reportError(String msg, int code) {
        // The error goes to the presenter before release, because release nulls the presenter.
        if (presenter != null) {
            presenter.onError(msg, code);
        }
        release();
    }
}
