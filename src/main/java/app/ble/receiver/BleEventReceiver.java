/*
 * Turns BLE broadcast intents into QNBleConnectionChangeListener callbacks for devices added
 * through addDevice. The extra device address picks an entry in the MAC map, and an unknown
 * address gives no callback. Each intent first resets the connection state field, and some actions
 * then set it again. A successful connection also schedules the sending of the Wi-Fi config set
 * with setWifiConfig. A disconnect clears that config again when the listener is set and the
 * device is known.
 */
package app.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

import java.util.HashMap;
import java.util.Map;

import com.dravanex.qnble.utils.QNLogUtils;

public class BleEventReceiver extends BroadcastReceiver {
    /**
     * Bound to the main looper, so the delayed Wi-Fi send always runs on the main thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay before the Wi-Fi details are sent, counted from the connected callback.
     */
    private final long delayMillis = 2000;
    private QNBleConnectionChangeListener listener;
    /**
     * Keyed by MAC. Adding a second device with the same MAC replaces the first.
     */
    private Map<String, QNBleDevice> devicesByMac = new HashMap<>();
    private QNWiFiConfig wifiConfig;
    /**
     * Holds the last state this receiver derived: 0, 1, 2 or 3, as set in onReceive.
     */
    private int state;
    private WSPWiFIInfo wifiInfo;

    public void setConnectionListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Null devices are ignored, so the map never holds a null value.
     */
    public void addDevice(QNBleDevice mDevice) {
        if (mDevice != null) {
            devicesByMac.put(mDevice.getMac(), mDevice);
        }
    }

    public void setWifiConfig(QNWiFiConfig config) {
        this.wifiConfig = config;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Until at least one device has been added, every intent is dropped, including Bluetooth
        // on/off changes.
        if (devicesByMac.isEmpty()) {
            QNLogUtils.log("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        String action = intent.getAction();
        // Reset on every intent. Actions that do not set it, such as a Bluetooth switch change or
        // a connect timeout, leave it at 0.
        state = 0;
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                /**
                 * 蓝牙开关状态发生变化
                 */
                QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
            // Only records state 1. No listener callback is made for this action.
            case "com.dravanex.ble.DEVICE_READY":
                /**
                 * 蓝牙秤准备就绪
                 */
                state = 1;
                break;
            case "com.dravanex.ble.BROADCAST_ON_START_INTERACTING":
                /**
                 * 设备开始交互
                 */
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // The callback needs both a listener and a MAC that was added. The property
                // logging below runs even without a listener.
                if (listener != null && devicesByMac.get(mac) != null) {
                    listener.onStartInteracting(devicesByMac.get(mac));
                }

                if (devicesByMac.get(mac) != null) {
                    QNLogUtils.log("获取 isSupportControlFatMeasurement " + devicesByMac.get(mac).isSupportControlFatMeasurement());
                    QNLogUtils.log("获取 isSupportIdentifyWeight " + devicesByMac.get(mac).isSupportUpdateIdentifyWeight());
                }
                QNLogUtils.log("BleEventReceiver", "设备开始交互");
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":   // 连接状态
                // A missing extra reads as 0, which is handled as a disconnect.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                final String macStr = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (connectionState) {
                    // Both -1 and 3 call onDisconnecting. However, -1 sets state 0
                    // unconditionally, while 3 sets state 3 only when the callback is actually
                    // made.
                    case -1: // 连接状态-正在断开连接
                        state = 0;
                        if (listener != null && devicesByMac.get(macStr) != null) {
                            listener.onDisconnecting(devicesByMac.get(macStr));
                        }
                        break;
                    case 1:  // 连接状态-已连接
                        state = 1;
                        if (listener != null && devicesByMac.get(macStr) != null) {
                            listener.onConnected(devicesByMac.get(macStr));
                        }
                        // 延时配置WiFi
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DoubleDecoderAdapter decoder = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                                // Nothing is sent if no double decoder adapter is registered or no
                                // Wi-Fi config was set.
                                if (decoder != null && wifiConfig != null) {
                                    decoder.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                }
                            }
                        }, delayMillis);

                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case 2: // 连接状态-正在连接
                        state = 2;
                        if (listener != null && devicesByMac.get(macStr) != null) {
                            listener.onConnecting(devicesByMac.get(macStr));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case 3: // 连接状态-正在断开连接
                        if (listener != null && devicesByMac.get(macStr) != null) {
                            state = 3;
                            listener.onDisconnecting(devicesByMac.get(macStr));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    // The Wi-Fi config and info are cleared only when the listener is set and the
                    // MAC is known. Otherwise they survive the disconnect.
                    case 0: // 连接状态-蓝牙已断开连接
                        if (listener != null && devicesByMac.get(macStr) != null) {
                            state = 0;
                            listener.onDisconnected(devicesByMac.get(macStr));
                            this.wifiConfig = null;
                            this.wifiInfo = null;
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                /**
                 * 出现连接超时错误,形成错误码
                 */
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                String macKey = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A timeout is reported through onConnectError with the overtime code from
                // CheckStatus, not as a disconnect.
                if (listener != null && devicesByMac.get(macKey) != null) {
                    listener.onConnectError(devicesByMac.get(macKey), CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                /**
                 * 出现蓝牙错误,形成错误码
                 */
                state = 3;
                // A missing code reads as 0 and is passed on to onConnectError unchanged.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMessage = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                String mac2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMessage);
                if (listener != null && devicesByMac.get(mac2) != null) {
                    listener.onConnectError(devicesByMac.get(mac2), errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                /**
                 * 启动扫描服务搜索完成
                 */
                state = 2;
                String macStr2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devicesByMac.get(macStr2) != null) {
                    listener.onServiceSearchComplete(devicesByMac.get(macStr2));
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
                break;
        }
    }
}
