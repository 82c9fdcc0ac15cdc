/*
 * Handles one device-appear broadcast off the main thread. It reads the scan result from the
 * intent and derives an internal model from it. When that model is non-empty, it builds a ruler
 * device and posts it to the receiver's main handler. The listener field is read only inside the
 * posted runnable, so a listener removed in the meantime gets nothing.
 */
package app.ble.receiver;

import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.util.TapeUtils;
import com.qn.device.out.QNBleRulerDevice;

/**
 * 在后台线程解析一次设备出现的广播；是围度尺时，在主线程回调发现了围度尺
 */
class DeviceAppearTask implements Runnable {
    private final RulerReceiver receiver;
    private final Intent intent;

    DeviceAppearTask(RulerReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public void run() {
        ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
        if (scanResult == null) {
            return;
        }
        String internalModel = TapeUtils.decodeInternalModel(scanResult);
        // TextUtils.isEmpty covers null as well; a result without a model is dropped with no log
        // and no callback.
        if (TextUtils.isEmpty(internalModel)) {
            return;
        }
        final QNBleRulerDevice device = new QNBleRulerDevice();
        device.setMac(scanResult.getMac());
        device.setModeId(internalModel);
        device.setBluetoothName(scanResult.getDevice().getName());
        device.setRSSI(scanResult.getRssi());
        QNLogUtils.log("RulerReceiver", "发现围度尺:" + device);
        receiver.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (receiver.rulerListener != null) {
                    receiver.rulerListener.onRulerDeviceDiscover(device);
                }
            }
        });
    }
}
