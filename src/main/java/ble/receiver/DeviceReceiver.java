/*
 * Follows one scan session through scan start, stop, device-appear and failure broadcasts. It
 * keeps the devices seen so far and forwards session events to the discovery listener. Each
 * appearance is handed to ScanAppearRunnable on BleExecutor, which posts a DeviceDiscoverRunnable
 * to the main thread. Both read and write this receiver's scanning flag, config, listener and
 * scannedDevices. A configured duration stops the scan through a delayed task on the supplied
 * handler.
 */
package ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.config.ConfigManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    private Handler handler;
    private Context context;
    QNBleDeviceDiscoveryListener listener;
    /**
     * Copy-on-write list, since it is searched on the executor thread while the main thread stores
     * into it and clears it.
     */
    List<QNBleDevice> scannedDevices = new CopyOnWriteArrayList();
    QNConfig config;
    /**
     * Set by a matching start broadcast and cleared by stop or failure; while false,
     * ScanAppearRunnable drops appearances.
     */
    boolean scanning;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted on the supplied handler as the automatic end of a timed scan.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener listener, @NonNull Handler handler, @NonNull Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        // The config is read once here, so later changes in ConfigManager are not seen by this
        // receiver.
        this.config = ConfigManager.getInstance().getConfig();
    }

    /**
     * Linear search comparing MACs; it returns the first match, or -1 when no cached device has
     * that MAC.
     */
    private int indexOfDevice(QNBleDevice device) {
        for (int i = 0; i < scannedDevices.size(); i++) {
            QNBleDevice sd = scannedDevices.get(i);
            if (sd.getMac().equals(device.getMac())) return i;
        }
        return -1;
    }

    /**
     * An index inside the list replaces that slot, while -1 or an index past the end appends. Any
     * exception is logged and swallowed, so the caller's listener callback still runs.
     */
    final void storeDevice(QNBleDevice device, int idx) {
        try {
            if (idx > -1 && scannedDevices.size() > idx)
                scannedDevices.set(idx, device);
            else scannedDevices.add(device);
        } catch (Exception e) {
            QNLogUtils.logAndWrite("DeviceReceiver", "存储扫描设备信息出错 " + e);
        }
    }

    /**
     * Static bridge that lets ScanAppearRunnable reach the private lookup.
     */
    static int deviceIndexOf(DeviceReceiver receiver, QNBleDevice device) {
        return receiver.indexOfDevice(device);
    }

    @Override
    public void onStartSuccess() {
    }

    @Override
    public void onStartFailure() {
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String extraScanId;

        switch (action) {
            case "action_start_scan":// 扫描开始

                extraScanId = intent.getStringExtra("extra_scan_id");

                // Scans started under any other scan id are ignored, so other scanners do not
                // reset this session.
                if (extraScanId == null || !extraScanId.equals("qn-sdk-scan")) {
                    return;
                }

                scanning = true;
                scannedDevices.clear();
                listener.onStartScan();
                // Drops the auto-stop of an earlier scan so that only the new duration applies.
                handler.removeCallbacks(stopScanTask);
                int duration = config.getDuration();
                // 扫描时长最少3000ms，0表示不自动停止
                if (duration != 0 && duration < 3000) duration = 3000;
                if (duration != 0) handler.postDelayed(stopScanTask, duration);
                QNLogUtils.logAndWrite("DeviceReceiver", "开始扫描，清除设备缓存");
                break;
            case "action_stop_scan":// 扫描停止

                extraScanId = intent.getStringExtra("extra_scan_id");

                if (extraScanId == null || !extraScanId.equals("qn-sdk-scan")) return;
                scannedDevices.clear();
                listener.onStopScan();
                scanning = false;
                handler.removeCallbacks(stopScanTask);

                QNLogUtils.logAndWrite("DeviceReceiver", "停止扫描，清除设备缓存");
                break;

            case "action_device_appear":// 设备出现
                // Parsing runs off the main thread; the listener is reached later through the main
                // handler.
                BleExecutor.executor.execute(new ScanAppearRunnable(this, intent, context));
                break;
            case "action_scan_fail":// 扫描失败
                scanning = false;
                int code;
                scannedDevices.clear();
                handler.removeCallbacks(stopScanTask);
                code = intent.getIntExtra("extra_scan_fail_type", 0);
                // Code 6 still ends the session and clears the cache, but the listener is not
                // told.
                if (code != 6) {
                    listener.onScanFail(code);

                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + code);
                }
                break;
        }
    }

    /**
     * Only asks the scanner to stop and cancels the timer; clearing the cache and calling
     * onStopScan happen in the action_stop_scan branch.
     */
    public void stopScan() {
        BleScanService.stopScan(context, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }

}
