/*
 * Turns scan broadcasts from BleScanService into callbacks on a QNBleDeviceDiscoveryListener. A
 * start broadcast tagged with the "qn-sdk-scan" id clears the cache of reported devices, marks
 * scanning as active and arms a timer that calls stopScan after the configured duration. Stop and
 * failure broadcasts clear the cache and cancel that timer. Each device-appear broadcast passes
 * through scale-type, model and connection filters, then goes to the broadcast, kitchen or
 * ordinary discovery callback. Repeat reports of the same MAC are suppressed according to the
 * QNConfig that ConfigManager held when this receiver was built.
 */
package app.receiver;

import app.config.ConfigManager;
import app.util.ScanFilterUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.BleDeviceFactory;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备扫描的回调receiver
 */
public class DeviceScanReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {
    /**
     * Devices already reported in the current scan, with at most one entry per MAC; used to
     * suppress repeat callbacks.
     */
    private List<QNBleDevice> discoveredDevices = new CopyOnWriteArrayList<>();
    private QNBleDeviceDiscoveryListener listener;
    private Context context;
    private Handler handler;
    /**
     * A snapshot taken at construction; a later ConfigManager.setConfig is not seen by this
     * receiver.
     */
    private QNConfig config;
    /**
     * Gates device-appear handling; set by a tagged start broadcast and cleared by stop or failure
     * broadcasts.
     */
    private boolean scanning;
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceScanReceiver(@NonNull QNBleDeviceDiscoveryListener listener,
                              @NonNull Handler handler,
                              @NonNull Context context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
        this.config = ConfigManager.getInstance().getConfig();
    }

    /**
     * Filters a device out only when its decoded model is in SEB_INTERNAL_MODEL_LIST and its local
     * name is exactly "QN-Scale"; a listed model with any other name still passes.
     */
    private boolean isSebDevice(ScanResult result) {
        String model = ScaleBleUtils.decodeInternalModel(result);
        boolean isSeb = false;
        for (String sebModel : BleConst.SEB_INTERNAL_MODEL_LIST) {
            if (sebModel.equals(model)) {
                isSeb = true;
                break;
            }
        }

        if (isSeb && result.getLocalName().equals("QN-Scale")) {
            return true;
        }

        return false;
    }

    /**
     * Linear search by MAC; returns -1 when the device has not been reported in this scan.
     */
    private int indexOfDevice(QNBleDevice device) {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (discoveredDevices.get(i).getMac().equals(device.getMac())) {
                return i;
            }
        }
        return -1;
    }

    private void putDevice(QNBleDevice bleDevice, int index) {
        // Replacing in place keeps the list position and the single entry per MAC.
        if (index > -1) {
            discoveredDevices.set(index, bleDevice);
            return;
        }

        discoveredDevices.add(bleDevice);
    }

    @Override
    public void onReceive(Context context1, Intent intent) {
        switch (intent.getAction()) {
            case "action_start_scan": {
                String scanId = intent.getStringExtra("extra_scan_id");
                // Broadcasts for scans with other ids are ignored, so other scanners' start and
                // stop events don't touch this cache.
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    scanning = true;
                    discoveredDevices.clear();
                    listener.onStartScan();

                    // Cancels any earlier timer so that a restarted scan isn't cut short by the
                    // previous one.
                    handler.removeCallbacks(stopScanTask);
                    int duration = config.getDuration();
                    // A nonzero duration is raised to at least 3000 ms: 1000 becomes 3000, 5000
                    // stays 5000, and negatives also become 3000. A duration of 0 arms no timer,
                    // so the scan runs until it is stopped.
                    if (duration != 0 && duration < 3000) {
                        duration = 3000;
                    }

                    if (duration != 0) {
                        handler.postDelayed(stopScanTask, duration);
                    }

                    QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
                }
            }
            break;

            case "action_stop_scan": {
                String scanId = intent.getStringExtra("extra_scan_id");
                if (scanId != null && scanId.equals("qn-sdk-scan")) {
                    discoveredDevices.clear();
                    listener.onStopScan();
                    scanning = false;

                    handler.removeCallbacks(stopScanTask);
                    QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
                }
            }
            break;

            case "action_scan_fail": {
                // Unlike start and stop, failures are handled without checking the scan id.
                scanning = false;
                discoveredDevices.clear();
                handler.removeCallbacks(stopScanTask);

                int scanFailType = intent.getIntExtra("extra_scan_fail_type", 0);
                // Fail type 6 is swallowed: the state is reset, but neither the listener nor the
                // log hears of it.
                if (scanFailType != 6) {
                    listener.onScanFail(scanFailType);
                    QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + scanFailType);

                }
            }
            break;

            case "action_device_appear": {
                // Appearances that arrive after a stop or failure broadcast are dropped.
                if (!scanning) {
                    return;
                }
                ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                if (scanResult == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
                    return;
                }

                // A placeholder that is replaced by getBleDevice(scanResult) once all the filters
                // pass.
                QNBleDevice bleDevice = BleDeviceFactory.getInstance().createDevice();
                boolean normal = ScaleBleUtils.isQNScale(scanResult) || ScanFilterUtils.isHealthScale(scanResult) || ScanFilterUtils.isHeightWeightScale(scanResult);
                // The device must match one of the three scale checks and must also pass
                // isQnDevice.
                if (!normal || !ScanFilterUtils.isQnDevice(scanResult)) {
                    return;
                }

                if (isSebDevice(scanResult)) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "SEB设备，需要过滤，不回调当前连接设备");
                    return;
                }

                //当前设备是否已经是：一对一模式的广播设备的用户已经链接
                if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
                    return;
                }

                bleDevice = bleDevice.getBleDevice(scanResult);
                // The index is taken before the config check, against the cache as it stood before
                // this appearance.
                int deviceIndex = indexOfDevice(bleDevice);
                if (config == null) {
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
                    return;
                }

                // Type 120 without one-to-one mode is reported as a broadcast device and, since
                // there is no return, also continues to the ordinary path below. Type 130 goes
                // only to the kitchen callback.
                if (bleDevice.getDeviceType() == 120 && !bleDevice.getOneToOne()) {
                    QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
                    broadcastDevice.buildData(context1, scanResult);
                    listener.onBroadcastDeviceDiscover(broadcastDevice);
                } else if (bleDevice.getDeviceType() == 130) {
                    boolean isBleKitchen = bleDevice.isBleKitchen();
                    QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                    kitchenDevice.setBluetooth(isBleKitchen);
                    kitchenDevice.buildData(scanResult, isBleKitchen);
                    listener.onKitchenDeviceDiscover(kitchenDevice);
                    return;
                }

                // With duplicates disallowed and onlyScreenOn set, a device first seen with its
                // screen off is neither reported nor cached, so it is still reported once it
                // appears with the screen on. With duplicates allowed, every qualifying appearance
                // is reported and its cache entry is updated in place.
                boolean needCallback = false;
                /*
                 * 1.允许重复回调时，每次扫描到都回调
                 * 2.不允许重复回调时，同一把秤只回调一次
                 * 两种情况下，若只需要亮屏的秤，则过滤未亮屏的设备
                 */
                if (config.isAllowDuplicates()) {
                    //允许重复回调时，只需要区分是否只要亮屏的秤
                    needCallback = !(config.isOnlyScreenOn() && !bleDevice.isScreenOn());
                } else if (deviceIndex == -1) {//没有回调过这把秤
                    //区分是否只需要亮屏的秤
                    needCallback = !(config.isOnlyScreenOn() && !bleDevice.isScreenOn());
                }

                if (needCallback) {
                    putDevice(bleDevice, deviceIndex);
                    listener.onDeviceDiscover(bleDevice);
                }


                // Logged for every device that passes the filters, whether or not the listener was
                // called.
                QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + bleDevice.getMac() + "--" + bleDevice.getBluetoothName());
            }
            break;

            default:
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
     * Asks the service to stop the tagged scan and cancels the timer; the cache and the scanning
     * flag change only when the resulting stop broadcast arrives.
     */
    public void stopScan() {
        BleScanService.stopScan(this.context, "qn-sdk-scan");
        handler.removeCallbacks(stopScanTask);
    }
}
