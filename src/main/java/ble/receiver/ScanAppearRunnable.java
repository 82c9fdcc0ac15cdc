/*
 * Runs on the executor thread for each appearance broadcast. It parses the scan result into a
 * device and looks up that device's cached index. It then posts a DeviceDiscoverRunnable to the
 * main handler, which does the filtering and reporting.
 */
package ble.receiver;

import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.out.BleDeviceHelper;
import com.qn.device.out.QNBleDevice;

class ScanAppearRunnable implements Runnable {
    final DeviceReceiver receiver;
    final Intent intent;
    final Context context;

    ScanAppearRunnable(DeviceReceiver receiver, Intent intent, Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    public void run() {
        // Checked only at this point, so a task already posted to the main thread can still report
        // after a stop.
        if(receiver.scanning == false){
            //停止扫描后不回调
            return;
        }
        ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");

        if (scanResult == null) {
            QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
            return;
        }

        QNBleDevice qnDevice = BleDeviceHelper.getInstance().newDevice();

        // A one-to-one broadcast scale that is already connected is skipped before it is parsed.
        if (ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
            QNLogUtils.logAndWrite(
                    "DeviceReceiver",
                    "mDeviceReceiver一对一广播秤已被连接，不回调当前连接设备"
            );
            return;
        }

        QNBleDevice qnBleDevice = qnDevice.getBleDevice(scanResult);
        if (qnBleDevice == null) {
            QNLogUtils.logAndWrite("DeviceReceiver", "qnBleDevice == null");
            return;
        }
        // The index is taken here on the executor thread and may be stale by the time the
        // main-thread task uses it.
        int index = DeviceReceiver.deviceIndexOf(receiver, qnBleDevice);
        QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--index " + index);

        // Without a config nothing is posted, since the filtering rules depend on it.
        if (receiver.config == null) {
            QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
            return;
        }

        receiver.mainHandler.post(new DeviceDiscoverRunnable(this, qnBleDevice, scanResult, index));
    }
}
