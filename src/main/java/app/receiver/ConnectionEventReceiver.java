/*
 * Turns BLE connection broadcasts into QNBleConnectionChangeListener callbacks, finding the device
 * by the address extra in each intent. Devices must be registered with addDevice before their
 * broadcasts arrive: while the map is empty, every broadcast is logged and dropped, and an
 * unregistered address gets no callback. After a connect, a main-thread task waits two seconds and
 * then sends the stored Wi-Fi SSID and password through the shared DoubleDecoderAdapter. A
 * disconnect of a known device clears that Wi-Fi data.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 连接状态的回调receiver
 */
public class ConnectionEventReceiver extends BroadcastReceiver {

    /**
     * Bound to the main looper, so the delayed Wi-Fi send runs on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between the connect broadcast and the Wi-Fi send.
     */
    private final long wifiSendDelay = 2000;
    private QNBleConnectionChangeListener connectionListener;
    /**
     * Keyed by getMac(), so adding a second device with the same MAC replaces the first.
     */
    private Map<String, QNBleDevice> devicesByMac = new HashMap<>();
    private QNWiFiConfig wifiConfig;
    /**
     * Last phase written by the switch: 0 disconnected or timed out, 1 connected or ready, 2
     * connecting or services found, 3 disconnecting or error.
     */
    private int connectionState;
    private WSPWiFIInfo wifiInfo;

    public void setConnectionListener(QNBleConnectionChangeListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void addDevice(QNBleDevice bleDevice) {
        // A null device is ignored instead of being stored under a null key.
        if (bleDevice != null) {
            devicesByMac.put(bleDevice.getMac(), bleDevice);
        }
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (devicesByMac.isEmpty()) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Reset on every broadcast, so actions that don't set a phase, such as a timeout or an
        // adapter toggle, leave it at 0.
        connectionState = 0;
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": {
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (state) {
                    // -1 reports disconnecting, like state 3, but records phase 0 instead of 3.
                    case -1: {
                        connectionState = 0;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onDisconnecting(devicesByMac.get(address));
                        }
                    }
                    break;

                    //连接断开
                    case 0: {
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            // The phase reset and Wi-Fi clear only happen when a listener is set
                            // and the device is known; otherwise the stored Wi-Fi config survives
                            // the disconnect and a later connect sends it again.
                            connectionState = 0;
                            connectionListener.onDisconnected(devicesByMac.get(address));
                            wifiConfig = null;
                            wifiInfo = null;
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                    }
                    break;

                    //已连接
                    case 1: {
                        connectionState = 1;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onConnected(devicesByMac.get(address));
                        }

                        // Posted even when no callback fired, and never cancelled. If a known
                        // device disconnects within the two seconds while a listener is set,
                        // wifiConfig is already null when the task runs, so nothing is sent.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DoubleDecoderAdapter decoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                                // Without a shared decoder adapter the Wi-Fi send is skipped
                                // entirely.
                                if (decoderAdapter == null) {
                                    return;
                                }

                                // wifiConfig is read when the task runs, not when it is posted, so
                                // a config set during the delay is still sent.
                                if (wifiConfig != null) {
                                    String ssid = wifiConfig.getSsid();
                                    String psw = wifiConfig.getPwd();
                                    decoderAdapter.sendWIFIInfo(ssid, psw, 3, 4);
                                }
                            }
                        }, wifiSendDelay);
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                    }
                    break;

                    //连接中
                    case 2: {
                        connectionState = 2;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onConnecting(devicesByMac.get(address));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                    }
                    break;

                    //断开连接中
                    case 3: {
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionState = 3;
                            connectionListener.onDisconnecting(devicesByMac.get(address));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                    }
                    break;
                    default:
                        break;
                }
            }
            break;

            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED": {
                // Service discovery is recorded as phase 2, the same phase as connecting.
                connectionState = 2;
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    connectionListener.onServiceSearchComplete(devicesByMac.get(address));
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
            }
            break;

            case "com.dravanex.ble.BROADCAST_ERROR": {
                connectionState = 3;
                // A missing error code extra is reported to the listener as 0.
                int error_code = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String error_msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + error_code + ";msg:" + error_msg);
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    connectionListener.onConnectError(devicesByMac.get(address), error_code);
                }
            }
            break;

            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME": {//出现连接超时错误
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                // The timeout path sends the CheckStatus overtime code and leaves the phase at 0.
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    connectionListener.onConnectError(devicesByMac.get(address), CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
            }
            break;

            // Adapter toggles are only logged here; no listener callback is made.
            case BluetoothAdapter.ACTION_STATE_CHANGED: {//蓝牙开关状态监听
                QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
            }
            break;

            case "com.dravanex.ble.DEVICE_READY":
                // Readiness only updates the phase; the listener gets no callback.
                connectionState = 1;
                break;

            default:
                break;
        }
    }
}
