/*
 * Turns scan-service broadcasts into callbacks on a discovery listener, and runs a short-lived
 * advertise that pushes the configured unit to broadcast scales. Start, stop and fail intents
 * toggle the scanning flag and clear the device list, which caches one entry per MAC so repeat
 * sightings can be suppressed. Device-appear intents are handled only while scanning, are filtered
 * to QN scales, and are reported according to the config's duplicate and screen-on rules. One
 * Handler runs two delayed tasks: one ends the scan after the configured duration, and the other
 * stops advertising ten seconds after the last unit update.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.QNDeviceType;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.config.QNConfigManager;
import com.yolanda.health.qnblesdk.out.DeviceFactory;
import com.yolanda.health.qnblesdk.support.ScanResultFilter;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceScanReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {

    /**
     * Devices seen in the current scan, at most one entry per MAC address; the list is cleared
     * whenever a scan starts, stops or fails.
     */
    private List<QNBleDevice> devices = new ArrayList<>();
    private Context mContext;
    /**
     * Both stopScanTask and stopAdvertiseTask are posted to and removed from this single Handler.
     */
    private Handler handler;
    //是否扫描中
    private boolean scanning;
    private QNBleDeviceDiscoveryListener listener;

    /**
     * Config snapshot taken at construction and used for the scan duration and the reporting
     * rules; the unit-update branch re-reads the current config instead.
     */
    private QNConfig config;


    public DeviceScanReceiver(@NonNull QNBleDeviceDiscoveryListener listener
            , @NonNull Handler handler
            , @NonNull Context context) {
        this.listener = listener;
        this.handler = handler;
        this.mContext = context;
        this.config = QNConfigManager.getInstance().getQNConfig();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "action_start_scan":
                String scanId = intent.getStringExtra("extra_scan_id");
                // Only broadcasts tagged with this scan id change state, so scans started under
                // other ids are ignored.
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    scanning = true;
                    devices.clear();
                    listener.onStartScan();
                    // Drops any pending stop from an earlier scan, so a restarted scan gets its
                    // full new duration.
                    handler.removeCallbacks(stopScanTask);

                    // A duration of 0 means the scan never stops automatically; any other value is
                    // raised to at least 3000 ms. For example, 1500 becomes 3000, while 5000 is
                    // kept.
                    int duration = config.getDuration();
                    if (duration != 0 && duration < 3000) {
                        duration = 3000;
                    }
                    if (duration != 0) {
                        handler.postDelayed(stopScanTask, duration);
                    }
                    LogUtils.debug("DeviceReceiver", "开始扫描，清除设备缓存");
                }
                break;
            case "action_stop_scan":
                scanId = intent.getStringExtra("extra_scan_id");
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    devices.clear();
                    listener.onStopScan();
                    scanning = false;
                    handler.removeCallbacks(stopScanTask);
                    LogUtils.debug("DeviceReceiver", "停止扫描，清除设备缓存");
                }
                break;

            case "action_scan_fail":
                // Failures carry no scan-id check, so any failure resets this receiver's state and
                // cancels the pending stop.
                scanning = false;
                devices.clear();
                handler.removeCallbacks(stopScanTask);
                //此时扫描失败
                int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                if (failType != 6) {
                    //失败类型6不回调
                    listener.onScanFail(failType);
                    LogUtils.log("DeviceReceiver", "扫描反馈码:" + failType);
                }
                break;
            case "action_device_appear":

                // Sightings that arrive before a start or after a stop or failure are dropped.
                if (!scanning) {
                    return;
                }

                ScanResult scanResult = intent.getParcelableExtra
                        ("extra_device_appear");
                if (scanResult == null) {
                    LogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");

                    return;
                }
                QNBleDevice qnBleDevice = DeviceFactory.getInstance().newDevice();
                //过滤其他设备
                if (!(ScaleBleUtils.isQNScale(scanResult) && ScanResultFilter.isQnScale(scanResult))) {
                    return;
                }
                // The device reported from here on is the one built from the scan result; its
                // cache index, found by MAC, decides whether it replaces an entry or is appended.
                QNBleDevice device = qnBleDevice.getBleDevice(scanResult);
                int index = findDeviceIndex(device);

                if (config == null) {
                    LogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // Broadcast-type devices (120, 121 and 122) are also reported through
                // onBroadcastDeviceDiscover. There is no early return, so they then go through the
                // normal reporting below as well.
                if (device.getDeviceType() == QNDeviceType.SCALE_BROADCAST_SINGLE||
                        device.getDeviceType() == QNDeviceType.SCALE_BROADCAST_DOUBLE||
                        device.getDeviceType()==122) {

                    QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
                    qnBleBroadcastDevice.buildData(context, scanResult);
                    listener.onBroadcastDeviceDiscover(qnBleBroadcastDevice);
                }
                // With duplicates allowed, every sighting is reported and overwrites its cached
                // entry; otherwise only the first sighting of a MAC in this scan is reported. In
                // both modes, the screen-on option further limits reports to devices whose screen
                // is on.
                if (config.isAllowDuplicates()) {
                    //重复上报
                    if (config.isOnlyScreenOn()) {
                        boolean bright = device.isScreenOn();
                        if (bright) {
                            saveDevice(device, index);
                            listener.onDeviceDiscover(device);
                        }
                    } else {
                        saveDevice(device, index);
                        listener.onDeviceDiscover(device);
                    }

                } else {
                    // 历史记录中不存在
                    if (index == -1) {
                        if (config.isOnlyScreenOn()) {
                            boolean bright = device.isScreenOn();
                            if (bright) {
                                saveDevice(device, index);
                                listener.onDeviceDiscover(device);
                            }
                        } else {
                            saveDevice(device, index);
                            listener.onDeviceDiscover(device);
                        }
                    }
                }

                LogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
                break;

            case "ACTION_UPDATE_UNIT":

                // Each unit update cancels the pending stop and reposts it at the end of the
                // branch, so advertising ends 10 seconds after the last update.
                handler.removeCallbacks(stopAdvertiseTask);
                QNBleBroadcastDevice qnBleBroadcastDevice = intent.getParcelableExtra("EXTRA_UPDATE_UNIT_DATA");
                // Re-reads the config rather than using the snapshot field, so a unit changed
                // after construction is the one advertised.
                QNConfig config = QNConfigManager.getInstance().getQNConfig();
                if (null != config) {
                    //广播的单位和配置的单位不一致才广播
                    if (config.getUnit() != qnBleBroadcastDevice.getUnit()) {
                        if (!advertising) {
                            startAdvertise(qnBleBroadcastDevice.getMac(), qnBleBroadcastDevice.getModeId(), config.getUnit());
                        }
                    } else {
                        stopAdvertise();
                    }
                }
                handler.postDelayed(stopAdvertiseTask, 10 * 1000);
                break;
        }
    }

    /**
     * Only asks the scan service to stop and cancels the timer; scanning and the device list are
     * reset in the action_stop_scan branch.
     */
    public void stopScan() {
        BleScanService.stopScan(mContext, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

    /**
     * Linear search by MAC that returns -1 when nothing matches. For example, with 3 cached
     * devices and no match, the loop ends at i == 3, which becomes -1.
     */
    private int findDeviceIndex(QNBleDevice device) {
        int i = 0;
        for (; i < devices.size(); i++) {
            QNBleDevice temp = devices.get(i);
            if (temp.getMac().equals(device.getMac())) {
                break;
            }
        }
        if (i == devices.size()) {
            i = -1;
        }
        return i;
    }

    /**
     * Replaces the entry in place for a known index, keeping one entry per MAC; an index of -1
     * appends instead.
     */
    private void saveDevice(QNBleDevice device, int index) {
        if (index > -1) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
    }

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };


    private Runnable stopAdvertiseTask = new Runnable() {
        @Override
        public void run() {
            stopAdvertise();
        }
    };

    /**
     * True while an advertise is believed active; it is set from the start result, the success
     * callback and the stop result.
     */
    private boolean advertising;

    /**
     * Below Android 5.0 nothing is sent and false is returned; if already advertising, it returns
     * true without starting a second advertise.
     */
    @SuppressLint("NewApi")
    private boolean startAdvertise(String mac, String modeId, int unit) {
        boolean advertise = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!advertising) {
                // The configured unit is converted with UnitTransform.bleToBroadcast before being
                // advertised with the device's MAC and mode id.
                int transformUnit = UnitTransform.bleToBroadcast(unit);
                advertise = QNAdvertiseManager.getInstance(this).advertise(mContext, mac, modeId, transformUnit);
                advertising = advertise;
                LogUtils.debug("DeviceReceiver", "setupScaleConfig--advertise:" + advertise);
            } else {
                advertise = true;
            }
        }
        return advertise;
    }

    /**
     * Returns true at once when not advertising. After a real stop, the flag becomes the opposite
     * of the result, so a failed stop leaves it set and a later call retries.
     */
    @SuppressLint("NewApi")
    private boolean stopAdvertise() {
        boolean stop = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!advertising) {
                LogUtils.debug("DeviceReceiver", "stopAdvertise时，已经不在发送广播");
                return true;
            }
            stop = QNAdvertiseManager.getInstance(this).stop(mContext);
            advertising = !stop;
            LogUtils.debug("DeviceReceiver", "stopAdvertise:" + stop);
            handler.removeCallbacks(stopAdvertiseTask);
        }
        return stop;
    }

    /**
     * Callback from QNAdvertiseManager, which receives this receiver through getInstance(this).
     */
    @Override
    public void onStartSuccess() {
        advertising = true;
    }

    @Override
    public void onStartFailure() {
        stopAdvertise();
        advertising = false;
    }
}
