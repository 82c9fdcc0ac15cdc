/*
 * Turns connection broadcasts from the BLE profile service into listener callbacks for devices
 * cached by MAC address. A broadcast is mapped to a device only through its address extra, so
 * callers must cache a device before its events arrive. It also tracks a numeric connection state.
 * When a connection is made, it posts a delayed task that sends the stored WiFi credentials
 * through the shared decoder adapter. A disconnect clears those credentials again.
 */
package ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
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

public class BleEventReceiver extends BroadcastReceiver {

    /**
     * Main-looper handler, so the delayed WiFi send always runs on the main thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Wait in milliseconds between a connected broadcast and sending the WiFi credentials.
     */
    private final long delayMillis = 2000L;
    /**
     * Broadcasts carry only an address, so an address with no entry here gets no listener
     * callback; within this class entries are only added or replaced, never removed.
     */
    private Map<String, QNBleDevice> devicesByMac;
    private QNBleConnectionChangeListener connectionListener;
    private QNWiFiConfig wifiConfig;
    // 0 断开, 1 已连接/就绪, 2 正在连接/服务发现完成, 3 正在断开/出错
    private int connectionState;
    private WSPWiFIInfo wspWifiInfo;

    public BleEventReceiver() {
        devicesByMac = new HashMap();
    }

    public void setConnectionChangeListener(QNBleConnectionChangeListener listener) {
        this.connectionListener = listener;
    }

    /**
     * A device whose MAC is already cached replaces the earlier entry, and a null device is
     * ignored.
     */
    public void cacheDevice(QNBleDevice device) {
        if (device != null) {
            this.devicesByMac.put(device.getMac(), device);
        }
    }

    public void setWifiConfig(QNWiFiConfig config) {
        this.wifiConfig = config;
    }

    public QNWiFiConfig getWifiConfig() {
        return this.wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        // With nothing cached, every broadcast is dropped, including connection-state ones, so
        // cacheDevice has to run before connecting.
        if (devicesByMac.isEmpty()) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Reset on each broadcast, so any action or branch that does not assign it leaves it at 0.
        // Examples are the adapter switch, the start of interaction, a connect timeout and
        // disconnecting for an unknown address.
        connectionState = 0;
        String action = intent.getAction();

        switch (action) {
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                connectionState = 2;
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Same guard as every branch below: a callback fires only when a listener is set
                // and the address maps to a cached device.
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    connectionListener.onServiceSearchComplete(devicesByMac.get(address));
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
            case "com.dravanex.ble.BROADCAST_ON_START_INTERACTING":
                String addressId = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(addressId) != null) {
                    connectionListener.onStartInteracting(devicesByMac.get(addressId));
                }
                if (devicesByMac.get(addressId) != null) {
                    // The two capability flags are logged only for a cached device, whatever the
                    // listener state.
                    QNLogUtils.logAndWrite("获取 isSupportControlFatMeasurement " + devicesByMac.get(addressId).isSupportControlFatMeasurement());
                    QNLogUtils.logAndWrite("获取 isSupportIdentifyWeight " + devicesByMac.get(addressId).isSupportUpdateIdentifyWeight());
                }
                QNLogUtils.logAndWrite("BleEventReceiver", "设备开始交互");
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                connectionState = 3;
                // A missing code extra yields 0, which is still passed to onConnectError.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMessage = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMessage);
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    connectionListener.onConnectError(devicesByMac.get(address), errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (connectionListener != null && devicesByMac.get(address) != null) {
                    // A timeout goes through the same onConnectError callback as other errors, so
                    // the listener can tell it apart only by the overtime code.
                    connectionListener.onConnectError(devicesByMac.get(address), CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            case "com.dravanex.ble.DEVICE_READY":
                // Readiness only updates the state; no listener callback is made.
                connectionState = 1;
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra yields 0, which is matched against the cases below like
                // any other value.
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (status) {
                    case BleProfileService.STATE_CONNECTED:// 已连接
                        connectionState = 1;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onConnected(devicesByMac.get(address));
                        }
                        // 延迟发送WiFi配置
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // wifiConfig is read when the task fires, 2000 ms later, so a
                                // config set within that window is used. If a disconnect clears it
                                // first, nothing is sent. Each connected broadcast posts another
                                // task, and earlier ones are not cancelled.
                                DoubleDecoderAdapter decoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                                if (decoderAdapter != null && wifiConfig != null) {
                                    decoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                }
                            }
                        }, delayMillis);
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case BleProfileService.STATE_CONNECTING:// 正在连接
                        connectionState = 2;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onConnecting(devicesByMac.get(address));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case BleProfileService.STATE_DISCONNECTING:// 正在断开
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            // Set only inside the guard, so for an unknown address the state stays
                            // at the 0 it was reset to.
                            connectionState = 3;
                            connectionListener.onDisconnecting(devicesByMac.get(address));
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    // Link loss is reported through onDisconnecting rather than onDisconnected,
                    // and it keeps the WiFi config and WSP info.
                    case BleProfileService.STATE_LINK_LOSS:
                        connectionState = 0;
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionListener.onDisconnecting(devicesByMac.get(address));
                        }
                        break;
                    case BleProfileService.STATE_DISCONNECTED:// 已断开
                        if (connectionListener != null && devicesByMac.get(address) != null) {
                            connectionState = 0;
                            connectionListener.onDisconnected(devicesByMac.get(address));
                            // After this, a later connection sends no credentials until
                            // setWifiConfig is called again; this clearing happens only when the
                            // guard above passes.
                            setWifiConfig(null);
                            wspWifiInfo = null;
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                    default:
                        break;
                }
                break;
        }
    }

}
