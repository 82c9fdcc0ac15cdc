/*
 * Runs a measurement against a broadcast-only body scale. It scans for the scale's advertisements,
 * feeds matching packets to a decoder chosen by scale category, and relays decoder results to a
 * MeasurePresenter. Scan events reach it through a local receiver registered in the constructor. A
 * 5 s timeout on the main-thread handler ends the session when no packet arrives. The measuring
 * flag, set by onConnected, lets decoder results reach the presenter only during a live session.
 * release is the shared teardown for stop, timeout, scan stop, scan failure and bad scale data,
 * and it clears the singleton so the next getInstance starts over.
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.CheckException;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastConnectionCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastLegacyDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastQS1Decoder;
import com.dravanex.scale.decoder.broadcast.BroadcastDecoderImpl;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;

public class ScaleMeasureBroadcastManager implements MeasureCallback, BroadcastConnectionCallback {

    private static final String TAG = ScaleMeasureBroadcastManager.class.getSimpleName();
    private Context context;
    // 秤的MAC地址
    private String mac;
    // 数据解码器
    private MeasureDecoder decoder;
    // 测量数据回调
    private MeasurePresenter presenter;

    private Handler handler;
    private static ScaleMeasureBroadcastManager instance;
    // 是否正在测量
    private boolean measuring;
    private BleScale scale;
    private BleUser user;
    /**
     * This task runs on the main-looper handler. Every accepted packet reposts it, so it fires
     * only after 5 s without data.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // 扫不到秤，主动结束测量
            release();
        }
    };

    private ScaleMeasureBroadcastManager() {}

    private ScaleMeasureBroadcastManager(Context context) {

        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_scan_fail");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);

    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_start_scan":
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null || !scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }
                    // 开始扫描则延迟5s停止
                    handler.postDelayed(scanTimeoutTask, 5000L);
                    break;
                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (stopScanId == null || !stopScanId.equals("BROADCAST_SCAN_ID")) { // 不是广播秤的扫描
                        return;
                    } else if (!measuring) { // 不是正在测量中
                        return;
                    }
                    onDisconnected();
                    break;

                case "action_device_appear":
                    ScanResult result = intent.getParcelableExtra("extra_device_appear");
                    if (result == null) {
                        return;
                    }
                    // Without a target MAC no packet can be matched, so the problem is reported as
                    // a check exception and the session is torn down at once.
                    if (scale == null || TextUtils.isEmpty(scale.getMac())) {
                        QNLogUtils.logAndWrite(TAG, "广播秤中的当前设备信息异常");
                        CheckException.sendCheckException(context, CheckException.BLE_EXCEPTION_SCAN_BROADCAST_DATA);
                        release();
                        return;
                    }
                    if (!result.getMac().equals(scale.getMac())) { // 广播包不是指定的秤的信息.
                        return;
                    }
                    byte[] broadcastData = result.getScanRecord().getBytes();
                    if (broadcastData == null || broadcastData.length <= 0) { //没有获取到广播详情，过滤
                        return;
                    }
                    // 每次收到数据重置超时
                    handler.removeCallbacks(scanTimeoutTask);
                    handler.postDelayed(scanTimeoutTask, 5000L);//5秒内收不到数据自动结束测量
                    // If startMeasure picked no decoder for the scale's category, the packet still
                    // resets the timeout and still triggers onConnected, but it is not decoded.
                    if (null != decoder) {
                        decoder.decodeData(null, broadcastData);
                    }
                    // Non-QS1 scales count as connected on the first accepted packet, and
                    // onConnected emits states only that first time. For QS1 this step is skipped
                    // here; the QS1 decoder also holds this manager as its
                    // BroadcastConnectionCallback.
                    if (scale.getScaleCategory() != ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
                        onConnected();//解析后回调连接成功
                    }
                    break;
                case "action_scan_fail":
                    int failReason = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is the default when the extra is missing, and it is treated as no failure.
                    if (failReason == 0) {
                        return;
                    }
                    notifyError("扫描广播秤失败", failReason);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Creates the instance on first use. Because release clears it, each measurement after a
     * release gets a new manager and a new receiver.
     */
    public static ScaleMeasureBroadcastManager getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleMeasureBroadcastManager(context);
        }
        return instance;
    }


    /**
     * 开始测量
     */
    public void startMeasure(BleScale bleScale, BleUser bleUser, boolean notCheckGpsPermission) {
        this.user = bleUser;
        this.scale = bleScale;
        this.mac = bleScale.getMac();
        //开启扫描
        BleScanService.startScan(context, "BROADCAST_SCAN_ID",notCheckGpsPermission);
        if (presenter == null) {
            presenter = new MeasurePresenter(mac, context);
        } else {
            // A reused presenter is only given the new address.
            presenter.setDeviceAddress(mac);
        }
        // A new decoder is chosen by category: SCALE_BROADCAST_DOUBLE and SCALE_BROADCAST_SINGLE
        // share one class, while OKOK and QS1 each get their own, and any other category leaves
        // decoder null. An existing decoder is kept and only given the new scale and user, so its
        // class stays the one picked when it was created.
        if (decoder == null) {
            if (bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE || bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE) {
                decoder = new BroadcastDecoderImpl(context, bleScale, bleUser, this);
            } else if (bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_SINGLE_OKOK) {
                decoder = new BroadcastLegacyDecoder(context, bleScale, bleUser, this);
            } else if (bleScale.getScaleCategory() == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
                decoder = new BroadcastQS1Decoder(context, bleScale, bleUser, this, this);
            }
        } else {
            decoder.setScale(bleScale);
            decoder.setUser(bleUser);
        }
    }

    /**
     * 外部停止测量
     */
    public void stop() {
        release();
    }



    private void stopScan() {
        BleScanService.stopScan(context, "BROADCAST_SCAN_ID");
    }

    private void release() {
        // measuring is cleared first, so decoder results arriving during teardown no longer reach
        // the presenter.
        measuring = false;
        stopScan();
        handler.removeCallbacks(scanTimeoutTask);
        if (presenter != null) {
            // Disconnected goes out before the presenter is dropped, so listeners learn the
            // session ended.
            presenter.onMeasureStateChange(STATE_DISCONNECTED);
        }
        if (presenter != null) {
            presenter = null;
        }
        if (decoder != null) {
            // 停止解码器的广播
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (decoder instanceof BroadcastDecoderImpl) {
                    ((BroadcastDecoderImpl) decoder).stopAdvertise();
                } else if (decoder instanceof BroadcastQS1Decoder) {
                    ((BroadcastQS1Decoder) decoder).stopAdvertise();
                }
            }
            decoder = null;
        }
        try {
            // Any exception from unregistering is printed and teardown continues, so the singleton
            // below is still cleared.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        QNLogUtils.logAndWrite(TAG, "广播秤测量服务结束");

        instance = null;
    }


    @Override
    public void onMeasureStateChange(int stateCode) {
        // 状态5不受测量标记限制
        if (stateCode == STATE_START_MEASURE) {
            if (presenter != null) {
                presenter.onMeasureStateChange(stateCode);
            }
        } else if (!measuring) {
            return;
        } else if (presenter != null) {
            presenter.onMeasureStateChange(stateCode);
        }

    }

    @Override
    public void onGetRealTimeWeight(double weight, double impedance) {


        if (presenter != null && measuring) {
            presenter.onGetRealTimeWeight(weight, impedance, 0);
        }
    }

    @Override
    public void onGetSupportUnitList(byte[] data) {
        if (presenter != null && measuring) {
            presenter.onGetSupportUnitList(data);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {


        if (presenter != null && measuring) {
            presenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> bean) {

        if (presenter != null && measuring) {
            presenter.onGetStoreData(bean);
        }
    }

    /**
     * 开始收到第一包广播数据后回调
     */
    @Override
    public void onConnected() {

        // On the first call, START_MEASURE and then CONNECTED go out in that order; START_MEASURE
        // gets through even though measuring is still false. Later calls send nothing and only
        // keep measuring true. If the presenter is null, no state goes out but measuring is still
        // set.
        if (!measuring) {
            if (presenter != null) {
                onMeasureStateChange(STATE_START_MEASURE);
                presenter.onMeasureStateChange(STATE_CONNECTED);
            }
        }
        measuring = true;
    }

    @Override
    public void onDisconnected() {
        // Once the timeout is cancelled, release is the only remaining step, so a scan stop or
        // decoder disconnect ends the session at once.
        handler.removeCallbacks(scanTimeoutTask);
        release();
    }

    /**
     * The presenter sees the error first; release then sends it DISCONNECTED and drops it.
     */
    public void notifyError(String msg, int faultType) {

        if (presenter != null) {
            presenter.onError(msg, faultType);
        }
        release();
    }
}
