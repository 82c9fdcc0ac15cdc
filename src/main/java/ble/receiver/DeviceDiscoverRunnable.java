/*
 * Runs on the main thread for each parsed advertisement and decides which discovery callback, if
 * any, the receiver's listener gets. Broadcast fat scales and kitchen scales get their own device
 * objects first. Other reports then pass the config rules for duplicates and screen state. The
 * device's cached index from ScanAppearRunnable chooses between first sighting and repeat, and
 * each reported device is written back into the receiver's cache.
 */
package ble.receiver;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNScreenState;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

class DeviceDiscoverRunnable implements Runnable {
    /**
     * Gives access to the receiver's listener, config and device cache, and to the context used to
     * build broadcast devices.
     */
    final ScanAppearRunnable scanAppearRunnable;
    final QNBleDevice device;
    final ScanResult scanResult;
    /**
     * Position of the device's MAC in scannedDevices, measured on the executor thread, or -1 if it
     * was not cached then; the list may have changed since.
     */
    final int index;

    DeviceDiscoverRunnable(ScanAppearRunnable run, QNBleDevice device, ScanResult scanResult, int index) {
        this.scanAppearRunnable = run;
        this.device = device;
        this.scanResult = scanResult;
        this.index = index;
    }

    @Override
    public void run() {
        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--getDeviceType " + device.getDeviceType());
        QNLogUtils.logAndWrite("DeviceReceiver", "mQNConfig.isAllowDuplicates " + scanAppearRunnable.receiver.config.isAllowDuplicates());
        QNLogUtils.logAndWrite("DeviceReceiver", "mQNConfig.isOnlyScreenOn() " + scanAppearRunnable.receiver.config.isOnlyScreenOn());
        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver is null ? " + (scanAppearRunnable.receiver.listener == null));
        if (scanAppearRunnable.receiver.listener != null)
            QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver hashcode " + System.identityHashCode(scanAppearRunnable.receiver.listener));

        // A type-120 device that is not one-to-one goes to onBroadcastDeviceDiscover and then
        // still falls through to the filtering below. This means it can also reach
        // onDeviceDiscover.
        if (device.getDeviceType() == 120 && !device.getOneToOne()) {//广播体脂秤
            QNBleBroadcastDevice broadcastDevice = new QNBleBroadcastDevice();
            broadcastDevice.buildData(scanAppearRunnable.context, scanResult);
            scanAppearRunnable.receiver.listener.onBroadcastDeviceDiscover(broadcastDevice);
        } else if (device.getDeviceType() == 130) {//厨房秤
            boolean isBleKitchen = device.isBleKitchen();

            QNBleKitchenDevice bleKitchenDevice = new QNBleKitchenDevice();

            bleKitchenDevice.setBluetooth(isBleKitchen);
            bleKitchenDevice.buildData(scanResult, isBleKitchen);
            scanAppearRunnable.receiver.listener.onKitchenDeviceDiscover(bleKitchenDevice);
            // Kitchen scales return here, so they are reported on every advertisement and never
            // enter scannedDevices or the screen filter.
            return;
        }

        // In duplicate mode, each advertisement that passes the screen filter is reported and
        // replaces the cached entry. For example, the same scale seen five times gives five
        // callbacks.
        if (scanAppearRunnable.receiver.config.isAllowDuplicates()) {//允许重复回调
            if (scanAppearRunnable.receiver.config.isOnlyScreenOn()) {//需要过滤亮屏状态
                QNScreenState screenState = device.getScreenState();
                // Only OPEN and NEW_MODE_OPEN pass; any other state skips both the store and the
                // callback.
                if (screenState == QNScreenState.OPEN || screenState == QNScreenState.NEW_MODE_OPEN) {
                    scanAppearRunnable.receiver.storeDevice(device, index);
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceListener.onDeviceDiscover 1");
                    scanAppearRunnable.receiver.listener.onDeviceDiscover(device);
                }
            } else {
                scanAppearRunnable.receiver.storeDevice(device, index);
                QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceListener.onDeviceDiscover 2");
                scanAppearRunnable.receiver.listener.onDeviceDiscover(device);
            }
        } else {//非重复回调
            // With -1 the device was not cached, so storeDevice appends it and the first sighting
            // is reported.
            if (index == -1) {//设备首次回调
                if (scanAppearRunnable.receiver.config.isOnlyScreenOn()) {//回调过滤
                    QNScreenState deviceScreenState = device.getScreenState();
                    if (deviceScreenState == QNScreenState.OPEN || deviceScreenState == QNScreenState.NEW_MODE_OPEN) {
                        scanAppearRunnable.receiver.storeDevice(device, index);
                        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceListener.onDeviceDiscover 3");
                        scanAppearRunnable.receiver.listener.onDeviceDiscover(device);
                    }
                } else {
                    scanAppearRunnable.receiver.storeDevice(device, index);
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceListener.onDeviceDiscover 4");
                    scanAppearRunnable.receiver.listener.onDeviceDiscover(device);
                }
            } else {//设备已经存在了
                // A known device is reported again only when its screen state differs from the
                // cached copy. For example, cached closed and now open gives a store and a
                // callback, while an unchanged state is dropped. The bounds check covers a list
                // that was cleared after the index was taken.
                if (index >= 0 && index < scanAppearRunnable.receiver.scannedDevices.size() && scanAppearRunnable.receiver.scannedDevices.get(index).getScreenState() != device.getScreenState()) {

                    scanAppearRunnable.receiver.storeDevice(device, index);
                    QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceListener.onDeviceDiscover 5");
                    scanAppearRunnable.receiver.listener.onDeviceDiscover(device);
                }
            }
        }
        // Logged on every path except the kitchen one, which returned earlier.
        QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
    }
}
