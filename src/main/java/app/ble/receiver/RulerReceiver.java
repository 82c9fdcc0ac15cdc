/*
 * Receives tape-measure data and BLE connection events through LocalBroadcastManager and forwards
 * them to a QNBleRulerListener for one ruler device. setRulerListener must be called before
 * register, because register only subscribes when a listener is present. Connection, timeout and
 * error events are passed on only when their device address equals the ruler device's MAC.
 * Device-appear intents are handed to a DeviceAppearTask on BleExecutor.executor.
 */
package app.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.tape.model.TapeMeasureResult;
import com.qn.device.constant.QNBleRulerUnit;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.out.QNBleRulerData;
import com.qn.device.out.QNBleRulerDevice;

import ble.receiver.BleExecutor;

/**
 * 与卷尺断交互的广播接收器
 */
public class RulerReceiver extends BroadcastReceiver {

    /**
     * Package-private, so other classes in this package can read it directly.
     */
    QNBleRulerListener rulerListener;
    /**
     * The MAC of this device filters every connection, timeout and error broadcast.
     */
    private QNBleRulerDevice rulerDevice;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Exceptions are swallowed, so calling this when not registered is harmless.
     */
    private void unregister(Context context) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    /**
     * Unregistering first means repeated calls leave a single registration. With no listener set,
     * the call only unregisters.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_device_appear");
        filter.addAction("com.dravanex.tape.ACTION_GET_TAPE_MEASURE_DATA");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        filter.addAction("com.dravanex.ble.BROADCAST_ERROR");
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECT_OUTTIME");
        unregister(context);
        if (rulerListener != null) {
            try {
                LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case "action_device_appear": {
                // Device-appear handling runs on BleExecutor.executor, off the thread that
                // delivered the broadcast.
                BleExecutor.executor.execute(new DeviceAppearTask(this, intent));
                break;
            }
            case "com.dravanex.tape.ACTION_GET_TAPE_MEASURE_DATA":
                TapeMeasureResult result = intent.getParcelableExtra("com.dravanex.tape.EXTRA_TAPE_MEASURE_DATA");
                // Measurements are dropped unless the result, listener and ruler device are all
                // present.
                if (result != null && rulerListener != null && rulerDevice != null) {
                    QNBleRulerData data = new QNBleRulerData();
                    data.setValue(result.getValue());
                    // Unit 0 maps to centimetres. Any other value maps to inches.
                    data.setUnit(result.getUnit() == 0 ? QNBleRulerUnit.QNBleRulerUnitCM : QNBleRulerUnit.QNBleRulerUnitIN);
                    // Saved results go to onGetReceiveResultData. All others are treated as live
                    // readings.
                    if (result.isSave()) {
                        rulerListener.onGetReceiveResultData(data, rulerDevice);
                    } else {
                        rulerListener.onGetReceiveRealTimeData(data, rulerDevice);
                    }
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                // A missing extra reads as 0 and is delivered as onRulerDisconnected.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                final String macStr = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (rulerListener == null || rulerDevice == null || !rulerDevice.getMac().equals(macStr)) {
                    return;
                }

                // Only states 0, 1 and 2 produce callbacks. Other values such as -1 or 3 are
                // ignored.
                switch (connectionState) {
                    case 1:
                        rulerListener.onRulerConnected(rulerDevice);
                        break;
                    case 2:
                        rulerListener.onRulerConnecting(rulerDevice);
                        break;
                    case 0:
                        rulerListener.onRulerDisconnected(rulerDevice);
                        break;
                }
                break;
            }
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME": {
                String mac2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (rulerListener == null || rulerDevice == null || !rulerDevice.getMac().equals(mac2)) {
                    return;
                }
                rulerListener.onRulerConnectFail(rulerDevice);
                break;
            }
            case "com.dravanex.ble.BROADCAST_ERROR": {
                int error_code = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMessage = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String mac2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (rulerListener == null || rulerDevice == null || !rulerDevice.getMac().equals(mac2)) {
                    return;
                }
                // A BLE error reaches the listener the same way as a timeout, through
                // onRulerConnectFail, without its code or message.
                rulerListener.onRulerConnectFail(rulerDevice);
                break;
            }
        }
    }

    public void setRulerListener(QNBleRulerListener rulerListener) {
        this.rulerListener = rulerListener;
    }

    public QNBleRulerDevice getRulerDevice() {
        return rulerDevice;
    }

    /**
     * Changing the device changes which MAC later broadcasts must match.
     */
    public void setRulerDevice(QNBleRulerDevice rulerDevice) {
        this.rulerDevice = rulerDevice;
    }

}
