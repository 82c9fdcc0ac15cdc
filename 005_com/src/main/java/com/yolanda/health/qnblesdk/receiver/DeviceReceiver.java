/*
 * Filters scan broadcasts from the BLE scan service and reports matching scales to a discovery
 * listener. Scan start and stop broadcasts are honoured only when they carry this SDK's scan id;
 * they switch isScanning, clear the per-scan device cache and, on start, arm a timer that stops
 * the scan after the configured duration. While scanning, each advertisement is turned into a
 * device, which is either reported as a broadcast or kitchen device or filtered by the duplicate
 * and screen-on options in the config. The device cache, keyed by MAC, is what makes the duplicate
 * filter work within one scan.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleDeviceManager;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.utils.QNScaleUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description : 设备扫描广播
 */
public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    private static final String TAG = "DeviceReceiver";
    private Handler mHandler;
    private Context mContext;
    private static final long UNIT_UPDATE_TIME = 10000;   //请求Unit的更新周期为10秒
    private QNBleDeviceDiscoveryListener mDeviceListener;

    /**
     * Devices already reported in the current scan, looked up by MAC; emptied on scan start, stop
     * and failure.
     */
    private List<QNBleDevice> mDevices = new CopyOnWriteArrayList<>();

    private boolean isAdvertise; // 是否打开了广播
    private QNConfig mQNConfig;

    /**
     * Set by the start-scan broadcast and cleared on stop or failure; advertisements arriving
     * while false are ignored.
     */
    private boolean isScanning;

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * The config is fetched once here, and onReceive uses this reference for the rest of the
     * receiver's life.
     */
    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener mDeviceListener, @NonNull Handler mHandler, @NonNull Context context) {
        this.mDeviceListener = mDeviceListener;
        this.mHandler = mHandler;
        mContext = context;
        mQNConfig = QNConfigManager.getInstance().getQNConfig();
    }

    /**
     * Posted on mHandler for the scan duration and removed whenever a scan starts, stops or fails,
     * so at most one pending stop stays queued.
     */
    private Runnable stopAction = new Runnable() {
        @Override
        public void run() {
            // 停止扫描
            stopScan();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":
                if (!isScanning) {
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--scanResult==null");
                    return;
                }

                // Advertisements from a one-to-one broadcast scale that is already connected are
                // not reported again.
                if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                    QNLogUtils.log(TAG, "mDeviceReceivery,一对一广播秤已处于连接，不再回调");
                    return;
                }

                QNBleDevice qnBleDevice = QNBleDeviceManager.getInstance().createDevice();

                // Only advertisements that are both a QN scale and match the scale filter go on;
                // all others end handling here.
                if (ScaleBleUtils.isQNScale(scanResult) && QNScaleUtils.isMatchScale(scanResult)) {
                    qnBleDevice = qnBleDevice.getBleDevice(scanResult);
                } else {
                    return;
                }

                // The cache position is looked up before the type branches, so broadcast devices
                // are checked against the cache too.
                int index = indexOf(qnBleDevice);

                if (mQNConfig == null) {
                    QNLogUtils.logAndWrite(TAG, "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // 120: 广播秤, 130: 厨房秤
                if (qnBleDevice.getDeviceType() == 120) {
                    // After the broadcast-device callback, control goes on to the normal discovery
                    // filter below, so the same device can also reach onDeviceDiscover; kitchen
                    // devices return right after their callback.
                    QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                    qnBleBroadcastDevice.buildData(context, scanResult);
                    mDeviceListener.onBroadcastDeviceDiscover(qnBleBroadcastDevice);
                } else if (qnBleDevice.getDeviceType() == 130) {
                    QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                    qnBleKitchenDevice.buildData(scanResult);
                    mDeviceListener.onKitchenDeviceDiscover(qnBleKitchenDevice);
                    return;
                }

                // With duplicates allowed, every advertisement is reported and replaces the cached
                // entry; without, only a MAC not yet in the cache is reported. With duplicates
                // off, two advertisements from one MAC give one callback.
                if (mQNConfig.isAllowDuplicates()) {
                    if (mQNConfig.isOnlyScreenOn()) {
                        if (qnBleDevice.isScreenOn()) {
                            cacheDev(qnBleDevice, index);
                            mDeviceListener.onDeviceDiscover(qnBleDevice);
                        }
                    } else {
                        cacheDev(qnBleDevice, index);
                        mDeviceListener.onDeviceDiscover(qnBleDevice);
                    }
                } else {
                    if (index == -1) {
                        if (mQNConfig.isOnlyScreenOn()) {
                            if (qnBleDevice.isScreenOn()) {
                                cacheDev(qnBleDevice, index);
                                mDeviceListener.onDeviceDiscover(qnBleDevice);
                            }
                        } else {
                            cacheDev(qnBleDevice, index);
                            mDeviceListener.onDeviceDiscover(qnBleDevice);
                        }
                    }
                }

                // Logged for every advertisement that reaches this point, including ones the
                // filters did not report.
                QNLogUtils.logAndWrite(TAG, "扫描到的设备：" + qnBleDevice.getMac() + "--" + qnBleDevice.getBluetoothName());
                break;
            case "action_start_scan":
                String code = intent.getStringExtra("extra_scan_id");
                // Start and stop broadcasts with any other scan id, or none, belong to other
                // scanners and are ignored.
                if (code == null || !code.equals("qn-sdk-scan")) {
                    return;
                }
                isScanning = true;
                mDevices.clear();
                mDeviceListener.onStartScan();
                mHandler.removeCallbacks(stopAction);
                // A nonzero duration under 3000 ms is raised to 3000 (1500 becomes 3000); 0 arms
                // no timer, so the scan runs until stopped.
                int scanDuration = mQNConfig.getDuration();
                if (scanDuration != 0 && scanDuration < 3000) {
                    scanDuration = 3000;
                }
                if (scanDuration != 0) {
                    mHandler.postDelayed(stopAction, scanDuration);
                }
                QNLogUtils.log(TAG, "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                code = intent.getStringExtra("extra_scan_id");
                if (code == null || !code.equals("qn-sdk-scan")) {
                    return;
                }
                mDevices.clear();
                mDeviceListener.onStopScan();
                isScanning = false;
                mHandler.removeCallbacks(stopAction);
                QNLogUtils.log(TAG, "停止扫描，清除设备缓存");
                break;
            case "action_scan_fail":
                // A failure clears the same state as a stop, but the listener gets onScanFail
                // rather than onStopScan.
                isScanning = false;
                mDevices.clear();
                mHandler.removeCallbacks(stopAction);
                int type = intent.getIntExtra("extra_scan_fail_type", 0);
                // Failure type 6 still resets the scan state but is neither reported nor logged.
                if (type != 6) {
                    mDeviceListener.onScanFail(type);
                    QNLogUtils.companyLog(TAG, "扫描反馈码:" + type);
                }
                break;

        }
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {

    }

    /**
     * Asks the scan service to stop this SDK's scan and drops any pending timed stop, so a manual
     * stop and the timer do not both fire.
     */
    public void stopScan() {
        BleScanService.stopScan(mContext, "qn-sdk-scan");
        mHandler.removeCallbacks(stopAction);
    }

    /**
     * Linear search by MAC string; returns the first matching position, or -1 when the device is
     * not cached.
     */
    private int indexOf(QNBleDevice qnBleDevice) {
        int index = -1;
        for (int i = 0; i < mDevices.size(); i++) {
            QNBleDevice appQNBleDevice = mDevices.get(i);
            if (appQNBleDevice.getMac().equals(qnBleDevice.getMac())) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * A non-negative index replaces the entry in place, keeping one entry per MAC; -1 appends.
     * With a cache of [A, B], index 1 overwrites B, and -1 gives [A, B, C].
     */
    private void cacheDev(QNBleDevice qnBleDevice, int index) {
        if (index > -1) {
            mDevices.set(index, qnBleDevice);
        } else {
            mDevices.add(qnBleDevice);
        }
    }

}
