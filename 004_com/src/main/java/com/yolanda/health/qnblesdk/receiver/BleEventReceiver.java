/*
 * Turns connection and error broadcasts into calls on the listener for the device set with
 * setDevice, and records a connection state code that getConnectionState returns. Each broadcast
 * resets the state to 0. The action, and for connection broadcasts an integer extra, then chooses
 * the new code and the callback. On a connected broadcast, if both a double decoder adapter and a
 * WiFi config exist, the WiFi credentials are sent on the main thread after a delay. setDevice
 * must be called first, since every broadcast is dropped while the device is null.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.utils.LogUtils;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

/**
 * 蓝牙事件的广播注册模块
 */
public class BleEventReceiver extends BroadcastReceiver {
    /**
     * Bound to the main looper, so the delayed WiFi send runs on the main thread whichever thread
     * delivers the broadcasts.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds between the connected callback and the WiFi send.
     */
    private final long wifiSendDelay = 2000;
    private QNBleDevice device;
    private QNWiFiConfig wifiConfig;
    /**
     * Code set by the last handled broadcast; see getConnectionState for its values.
     */
    private int connectionState;
    private QNBleConnectionChangeListener connectionListener;

    public void setConnectionChangeListener(QNBleConnectionChangeListener listener) {
        this.connectionListener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setWiFiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (device == null) {
            LogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // The reset comes before each dispatch. Actions and extras that set nothing here, such as
        // the connect timeout, the Bluetooth switch change or an unlisted extra value, therefore
        // leave the state at 0.
        connectionState = 0;
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":// 连接状态
                // The extra defaults to 0, so a broadcast without it is handled as disconnected.
                switch (intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0)) {
                    case 1:// 已连接
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onConnected(device);
                        }
                        // The adapter is fetched now, but wifiConfig is read from the field when
                        // the task runs two seconds later.
                        final DoubleDecoderAdapter adapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                        if (null != adapter && null != wifiConfig) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends the SSID and password from the config; 3 and 4 are
                                    // passed through unchanged.
                                    adapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                }
                            }, wifiSendDelay);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case 2:// 正在连接
                        connectionState = 2;
                        if (null != connectionListener) {
                            connectionListener.onConnecting(device);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case -1:
                        // -1 sets the same state as a disconnect but reports onDisconnecting, not
                        // onDisconnected.
                        connectionState = 0;
                        if (null != connectionListener) {
                            connectionListener.onDisconnecting(device);
                        }
                        break;
                    case 0: // 已断开连接
                        if (null != connectionListener) {
                            // The state is already 0 from the reset, so it ends up 0 whether or
                            // not a listener is set.
                            connectionState = 0;
                            connectionListener.onDisconnected(device);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                    case 3: // 正在断开连接
                        if (null != connectionListener) {
                            // Code 3 is recorded only when a listener is set; without one the
                            // state stays 0.
                            connectionState = 3;
                            connectionListener.onDisconnecting(device);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    case 5:
                        // Extras 5 to 9 all keep the state at connected and pass the same number
                        // on to onScaleStateChange.
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 5);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 6:
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 6);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 7:
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 7);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8:
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 8);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 9:
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 9);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 20:// WIFI模块
                        // The WiFi extras map to different codes: 20 to 10, 21 to 12 and 22 to 11.
                        // The mapped code, not the extra, goes to the listener.
                        connectionState = 10;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 10);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 21:
                        connectionState = 12;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 12);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                        connectionState = 11;
                        if (null != connectionListener) {
                            connectionListener.onScaleStateChange(device, 11);
                        }
                        LogUtils.debug("BleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":// BLE异常错误
                // Any error sets state 3; a missing error code extra reaches the listener as 0.
                connectionState = 3;
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                LogUtils.debug("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + msg);
                if (null != connectionListener) {
                    connectionListener.onConnectError(device, errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":// BLE连接超时错误
                LogUtils.debug("BleEventReceiver", "出现连接超时错误");
                if (null != connectionListener) {
                    // Passes a code from CheckStatus instead of an extra, and the state stays at
                    // the reset value 0.
                    connectionListener.onConnectError(device, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            case "com.dravanex.ble.DEVICE_READY":// BLE设备已准备好
                // Updates the state only; no callback is made.
                connectionState = 1;
                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":// BLE服务已搜索
                // Service discovery reports state 2, the same code used while connecting.
                connectionState = 2;
                if (null != connectionListener) {
                    connectionListener.onServiceSearchComplete(device);
                }
                LogUtils.debug("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:// BLE开关已变化
                LogUtils.debug("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
        }
    }


    /**
     * 获取连接状态 0: 已断开连接 1：已连接 2：正在连接 3：正在断开连接 10：正在设置WIFI 11：设置WIFI成功 12：设置WIFI失败
     */
    public int getConnectionState() {
        // Returns the value left by the last broadcast that passed the null checks; before any
        // broadcast it is 0.
        return connectionState;
    }
}
