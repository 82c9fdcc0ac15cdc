/*
 * Tracks one scan session from the broadcast intents a scanner service sends and turns device
 * sightings into listener callbacks. A start intent with the matching scan id sets the scanning
 * flag, clears the seen-device list and may post a timeout on the handler. Sightings are then
 * filtered, deduplicated by MAC against that list and reported. Stop and failure intents clear the
 * flag, the list and any pending timeout, while the config drives the duplicate, screen-on and
 * duration rules.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.utils.LogUtils;
import com.yolanda.health.qnblesdk.utils.ScaleDeviceFilter;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.BleDeviceManager;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    private QNBleDeviceDiscoveryListener discoveryListener;

    /**
     * Devices reported in the current scan, one per MAC; cleared whenever a scan starts, stops or
     * fails.
     */
    private List<QNBleDevice> devices = new ArrayList<>();

    private Context context;

    private Handler handler;

    private QNConfig config;

    /**
     * Posted only when a scan starts with a nonzero duration, and removed on every start, stop,
     * failure and stopScan, so at most one timeout is pending.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * 是否正在搜索
     */
    private boolean scanning;


    /**
     * The config reference is taken once here; if it is null, every sighting is dropped after
     * filtering and scans get no timeout.
     */
    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context context) {
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.context = context;

        //获取配置的信息
        this.config = QNConfigManager.getInstance().getConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_device_appear":

                // Sightings outside a started scan are ignored, including late ones arriving after
                // a stop or failure.
                if (!scanning) {
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (null == scanResult) {
                    LogUtils.warn("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                QNBleDevice bleDevice = BleDeviceManager.getInstance().getDevice();
                if (!ScaleBleUtils.isQNScale(scanResult) || !ScaleDeviceFilter.isAcceptableDevice(scanResult)) {
                    return;
                }
                bleDevice = bleDevice.getBleDevice(scanResult);
                // An index of -1 means this MAC has not yet been reported in the current scan.
                int index = findDeviceIndex(bleDevice);

                //获取设备列表配置，如果参数为空就返回
                if (null == this.config) {
                    LogUtils.warn("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }
                // Type 120 devices are also reported as broadcast devices on every sighting,
                // regardless of the duplicate and screen-on rules below.
                if (bleDevice.getDeviceType() == 120) {
                    QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                    broadcastDevice.buildData(context, scanResult);
                    discoveryListener.onBroadcastDeviceDiscover(broadcastDevice);
                }
                // With duplicates allowed, every qualifying sighting is reported, and the stored
                // entry is replaced by the newest object.
                if (config.isAllowDuplicates()) {
                    //允许搜索重复设备
                    if (config.isOnlyScreenOn()) {
                        //亮屏状态上报广播
                        if (bleDevice.isScreenOn()) {
                            updateDevice(bleDevice, index);
                            discoveryListener.onDeviceDiscover(bleDevice);
                        }
                    } else {
                        updateDevice(bleDevice, index);
                        discoveryListener.onDeviceDiscover(bleDevice);
                    }
                } else {
                    //不允许重复设备
                    if (index == -1) {
                        // When onlyScreenOn skips a screen-off sighting, the device is not stored,
                        // so a later screen-on sighting of it is still reported once.
                        if (config.isOnlyScreenOn()) {
                            //亮屏状态上报广播
                            if (bleDevice.isScreenOn()) {
                                updateDevice(bleDevice, index);
                                discoveryListener.onDeviceDiscover(bleDevice);
                            }
                        } else {
                            updateDevice(bleDevice, index);
                            discoveryListener.onDeviceDiscover(bleDevice);
                        }
                    }
                }
                // Logged for every sighting that gets this far, whether it was reported or not.
                LogUtils.warn("DeviceReceiver", "扫描到的设备：" + bleDevice.getMac() + "--" + bleDevice.getBluetoothName());
                break;
            case "action_start_scan":
                String startScanActionID = intent.getStringExtra("extra_scan_id");
                // Intents carrying another scan id, or none, are ignored and leave all state
                // unchanged.
                if (startScanActionID == null || !startScanActionID.equals("qn-sdk-scan")) {
                    return;
                }
                this.scanning = true;
                this.devices.clear();
                discoveryListener.onStartScan();
                // Removing the old task first keeps an earlier timeout from cutting this new scan
                // short.
                handler.removeCallbacks(stopScanTask);
                int duration = null == this.config ? 0 : config.getDuration();
                // Any nonzero duration below 3000 ms, negatives included, is raised to 3000: 1000
                // becomes 3000 and 5000 stays; 0 means no automatic stop.
                if (duration != 0 && duration < 3000) {
                    duration = 3000;
                }
                if (duration != 0) {
                    handler.postDelayed(stopScanTask, duration);
                }
                LogUtils.info("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":
                String stopScanActionID = intent.getStringExtra("extra_scan_id");
                if (stopScanActionID == null || !stopScanActionID.equals("qn-sdk-scan")) {
                    return;
                }
                this.devices.clear();
                discoveryListener.onStopScan();
                this.scanning = false;
                handler.removeCallbacks(stopScanTask);
                LogUtils.info("DeviceReceiver", "停止扫描，清除设备缓存");
                break;

            case "action_scan_fail":
                this.scanning = false;
                this.devices.clear();
                handler.removeCallbacks(stopScanTask);
                // A missing extra reads as 0; code 6 still resets state but is neither passed to
                // the listener nor logged.
                int errorCode = intent.getIntExtra("extra_scan_fail_type", 0);
                if (errorCode != 6) {
                    discoveryListener.onScanFail(errorCode);
                    LogUtils.error("DeviceReceiver", "扫描反馈码:" + errorCode);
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
     * 停止扫描
     */
    public void stopScan() {
        // Changes neither the scanning flag nor the device list itself; it only asks the service
        // to stop this id and cancels the timeout.
        BleScanService.stopScan(context, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

    /**
     * Linear search comparing MAC strings; returns the first match or -1.
     */
    private int findDeviceIndex(QNBleDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    private void updateDevice(QNBleDevice device, int index) {
        // Replacing at a found index keeps one object per MAC; otherwise the device is appended.
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }
}
