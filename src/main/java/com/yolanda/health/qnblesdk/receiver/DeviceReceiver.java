/*
 * Turns scan-service broadcasts into discovery callbacks for one scan session tagged
 * "qn-sdk-scan". A start broadcast opens the session, clears the per-session device cache and
 * schedules an automatic stop from the configured duration. Device-appear broadcasts are filtered
 * down to the SDK's scales: type 130 devices get only a kitchen callback, type 120 devices also
 * get a broadcast-device callback, and the rest are cached by MAC and reported according to the
 * duplicate and screen-on settings. Fail and stop broadcasts close the session, clear the cache
 * and cancel the stop timer, which lives on the shared handler.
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
import com.yolanda.health.qnblesdk.support.ScanResultFilter;
import com.yolanda.health.qnblesdk.utils.ScanResultChecker;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.out.QNBleDeviceManager;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * desc: 扫描时蓝牙返回处理
 */

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    private QNBleDeviceDiscoveryListener discoveryListener;
    private Handler handler;
    /**
     * Used by stopScan, which may run from the timer after the broadcast context is gone.
     */
    private Context appContext;
    //扫描配置信息
    private QNConfig config;
    //扫描过的设备
    private List<QNBleDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Gates device-appear handling; set only by a start broadcast and cleared by stop or fail.
     */
    private boolean scanning;

    /**
     * 构造方法
     */
    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context appContext) {
        this.discoveryListener = discoveryListener;
        this.handler = handler;
        this.appContext = appContext;
        //获取配置
        config = QNConfigManager.getInstance().getQNConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            //启动扫描
            case "action_start_scan":
                String scanId = intent.getStringExtra("extra_scan_id");
                // Broadcasts carrying any other scan id are ignored, so a scan started elsewhere
                // does not reset this session or its timer.
                if (null == scanId || !scanId.equals("qn-sdk-scan")) {
                    return;
                }
                // The cache is cleared on every start, stop and fail, so duplicate suppression
                // only applies within one session.
                scanning = true;
                devices.clear();//清空正在扫描的设备
                //回调扫描回调
                discoveryListener.onStartScan();

                //停止定时器
                handler.removeCallbacks(stopScanRunnable);

                int duration = config.getDuration();
                // Short non-zero durations are raised to 3000 ms: 1000 becomes 3000, and -1 also
                // becomes 3000; 5000 stays 5000, and 0 means no automatic stop.
                if (duration != 0 && duration < 3000) {
                    duration = 3000;
                }
                //延时时间跟配置时间同步
                if (0 != duration) {
                    // Removing the old timer first means a second start restarts the countdown
                    // instead of being cut short by the first one.
                    handler.postDelayed(stopScanRunnable, duration);
                }
                QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            //发现设备
            case "action_device_appear":
                if (!scanning) {
                    return;
                }
                final ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (null == scanResult) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }
                QNBleDevice baseDevice = QNBleDeviceManager.getInstance().createDevice();
                // A result must pass the outer check and then ScanResultFilter.isQnScale; anything
                // else is dropped without a callback or a log.
                if (ScaleBleUtils.isQNScale(scanResult) || ScanResultChecker.isSpecialDevice(scanResult)) {
                    if (ScanResultFilter.isQnScale(scanResult)) {
                        // A one-to-one broadcast scale that is already connected is dropped before
                        // it can reach the cache or any callback.
                        if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                            QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                            return;
                        }
                        QNBleDevice device = baseDevice.getBleDevice(scanResult);
                        // -1 means no cached device has this MAC; the index is taken before any of
                        // the branches below use it.
                        int index = indexOfDevice(device);
                        if (null == config) {
                            QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                            return;
                        }
                        // Type 120 gets its broadcast-device callback and then falls through, so
                        // it is also cached and reported through onDeviceDiscover; type 130
                        // returns before the cache is touched.
                        if (device.getDeviceType() == 120) {
                            QNBleBroadcastDevice bleBroadcastDevice = new QNBleBroadcastDevice();
                            bleBroadcastDevice.buildData(context, scanResult);
                            discoveryListener.onBroadcastDeviceDiscover(bleBroadcastDevice);
                        } else if (device.getDeviceType() == 130) {
                            QNBleKitchenDevice qnBleKitchenDevice = new QNBleKitchenDevice();
                            qnBleKitchenDevice.buildData(scanResult);
                            discoveryListener.onKitchenDeviceDiscover(qnBleKitchenDevice);
                            return;
                        }
                        //如果允许重复搜索
                        if (config.isAllowDuplicates()) {
                            //是否只回调亮屏数据
                            if (config.isOnlyScreenOn()) {
                                // Screen-off sightings are neither cached nor reported, so a
                                // device first seen with its screen off is still reported later
                                // once it lights up.
                                if (device.isScreenOn()) {
                                    putDevice(device, index);
                                    //数据回调
                                    discoveryListener.onDeviceDiscover(device);
                                }
                            } else {
                                // With duplicates allowed, every advertisement is reported, and
                                // putDevice replaces the cached entry at index with the newer
                                // object.
                                putDevice(device, index);
                                discoveryListener.onDeviceDiscover(device);
                            }
                        }

                        // 不允许重复搜索
                        else {
                            // 缓存设备为空，将设备放入缓存并回调
                            if (index == -1) {
                                // Without duplicates, only a MAC not yet cached is reported.
                                // Example: first sighting with the screen off while only-screen-on
                                // is set leaves the cache empty, so the next screen-on sighting
                                // still counts as new and is reported once.
                                if (config.isOnlyScreenOn()) {
                                    if (device.isScreenOn()) {
                                        putDevice(device, index);
                                        //数据回调
                                        discoveryListener.onDeviceDiscover(device);
                                    }
                                } else {
                                    putDevice(device, index);
                                    //数据回调
                                    discoveryListener.onDeviceDiscover(device);
                                }
                            }
                        }
                        // Logged for every device that passes the filters, including ones
                        // suppressed as duplicates or screen-off.
                        QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
                    }
                }
                break;
            case "action_scan_fail":
                // Ends the session like a stop, but the listener gets no onStopScan.
                scanning = false;
                devices.clear();
                handler.removeCallbacks(stopScanRunnable);
                int failErrorCode = intent.getIntExtra("extra_scan_fail_type", 0);
                // Fail type 6 closes the session silently, with no onScanFail callback and no log
                // line.
                if (failErrorCode != 6) {
                    discoveryListener.onScanFail(failErrorCode);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + failErrorCode);
                }
                break;
            //结束搜索
            case "action_stop_scan":
                String stopScandId = intent.getStringExtra("extra_scan_id");
                if (null == stopScandId || !stopScandId.equals("qn-sdk-scan")) {
                    return;
                }
                // The listener hears onStopScan after the cache is cleared but before scanning is
                // cleared.
                devices.clear();
                discoveryListener.onStopScan();
                scanning = false;
                handler.removeCallbacks(stopScanRunnable);
                QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
        }
    }

    /**
     * Only asks the scan service to stop; the session state is changed by the action_stop_scan
     * handler, not here.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * 停止扫描
     */
    public void stopScan() {
        //停止扫描
        BleScanService.stopScan(appContext, "qn-sdk-scan");
        // Also cancels the timer, so a manual stop before the duration ends does not lead to a
        // second stop request.
        handler.removeCallbacks(stopScanRunnable);
    }

    /**
     * Advertise status callbacks are accepted and ignored.
     */
    @Override
    public void onStartSuccess() {
    }

    @Override
    public void onStartFailure() {
    }

    /**
     * 返回Devices列表中是否存在这个设备
     */
    private int indexOfDevice(QNBleDevice device) {
        // Linear search by MAC that returns the first match; since putDevice replaces existing
        // entries, each MAC appears at most once.
        for (int i = 0; i < devices.size(); i++) {
            QNBleDevice dv = devices.get(i);
            if (dv.getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 将搜索到的设备放入设备缓存
     *
     * @param device
     */
    private void putDevice(QNBleDevice device, int index) {
        // The index must come from indexOfDevice on the same cache: -1 appends a new entry, and
        // anything else overwrites the existing one.
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }
}
