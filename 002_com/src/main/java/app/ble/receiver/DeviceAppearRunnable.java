/*
 * Handles one device-appear broadcast for a DeviceReceiver. It stops early if the receiver is
 * disabled, the intent carries no ScanResult, the scan shows a one-to-one broadcast scale that is
 * already connected, no QNBleDevice can be built from the scan, or the receiver has no config.
 * Otherwise it posts a DeviceReadyTask to the receiver's handler.
 */
package app.ble.receiver;

import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.out.QNBleDevice;

import app.ble.util.QNLogger;

class DeviceAppearRunnable implements Runnable {
    final DeviceReceiver deviceReceiver;
    final Intent intent;
    final Context context;
    
    DeviceAppearRunnable(DeviceReceiver deviceReceiver, Intent intent, Context context) {
        this.deviceReceiver = deviceReceiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        // The flag is read when the runnable executes, not when it is built, so disabling the
        // receiver before this runs drops the event.
        if (!deviceReceiver.enabled) {
            return;
        }
        ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
        if (scanResult == null) {
            QNLogger.warn("DeviceReceiver", "mDeviceReceiver--scanResult==null");
            return;
        }
        QNBleDevice mDevice = com.qn.device.out.fro.fi().od();
        // a one-to-one broadcast scale that is already connected is not reported
        if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
            QNLogger.warn("DeviceReceiver", "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备");
            return;
        }
        // A null here means the scan could not be turned into a device, so nothing is reported.
        QNBleDevice bleDevice = mDevice.getBleDevice(scanResult);
        if (bleDevice == null) {
            return;
        }
        // The index is looked up and logged before the config check, so it is computed even for
        // events that are then dropped.
        int index = DeviceReceiver.indexOf(deviceReceiver, bleDevice);
        QNLogger.debug("DeviceReceiver", "mDeviceReceiver--index " + index);
        if (deviceReceiver.qnConfig == null) {
            QNLogger.debug("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
            return;
        }

        // Passes this runnable, which holds the receiver, intent and context, together with the
        // device, scan and index. The remaining work runs on the receiver's handler.
        deviceReceiver.handler.post(new DeviceReadyTask(this, bleDevice, scanResult, index));
    }
}
