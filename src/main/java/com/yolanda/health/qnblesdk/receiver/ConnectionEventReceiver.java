/*
 * Translates connection and error broadcasts from the BLE service into callbacks on the connection
 * listener for the bound device. It also records a small integer state that getConnectionState
 * returns. The state is reset to 0 at the start of every broadcast that passes the device check.
 * It therefore reflects only the most recent such broadcast, not a history. Callbacks are made
 * without null checks, so the listener given to the constructor must be non-null.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;

/**
 * BleEventReceiver
 *
 */
public class ConnectionEventReceiver extends BroadcastReceiver {

    private static final String TAG = "BleEventReceiver";

    @SuppressWarnings("FieldCanBeLocal")
    private QNBleConnectionChangeListener connectionListener;
    private QNBleDevice device;
    /**
     * Set to 1 with connected, ready and measuring events, 2 with connecting and service
     * discovery, 3 with disconnecting and errors, and 0 otherwise.
     */
    private int connectionState;

    public ConnectionEventReceiver(QNBleConnectionChangeListener connectionListener, QNBleDevice device) {
        this.connectionListener = connectionListener;
        this.device = device;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // When no device is bound, the broadcast is dropped before the reset, so the previous
        // state value is kept.
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }

        // Any action or connection state that assigns nothing below, such as an adapter change or
        // an unmatched code, leaves the state at 0.
        connectionState = 0;

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                connectionState = 2;
                connectionListener.onServiceSearchComplete(device);
                break;
            case "com.dravanex.ble.DEVICE_READY":
                // Device-ready only updates the state and makes no callback.
                connectionState = 1;
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int blueToothState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (blueToothState) {
                    case BleProfileService.STATE_LINK_LOSS:
                        // Link loss is reported through onDisconnecting, like an ordinary
                        // disconnect in progress, but it leaves the state at 0 rather than 3.
                        connectionState = 0;
                        connectionListener.onDisconnecting(device);
                        break;
                    case BleProfileService.STATE_DISCONNECTED:        // 断开连接
                        connectionState = 0;
                        connectionListener.onDisconnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTED:           // 连接成功
                        connectionState = 1;
                        connectionListener.onConnected(device);
                        break;
                    case BleProfileService.STATE_CONNECTING:          // 正在连接
                        connectionState = 2;
                        connectionListener.onConnecting(device);
                        break;
                    case BleProfileService.STATE_DISCONNECTING:       // 正在断开连接
                        connectionState = 3;
                        connectionListener.onDisconnecting(device);
                        break;
                    // Decoder measurement states become scale state codes 5 to 9 in this order,
                    // and a raw value of 10 is passed through unchanged as 10.
                    case DecoderConst.STATE_START_MEASURE:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 5);
                        break;
                    case DecoderConst.STATE_REAL_TIME:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 6);
                        break;
                    case DecoderConst.STATE_BODYFAT:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 7);
                        break;
                    case DecoderConst.STATE_HEART_RATE:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 8);
                        break;
                    case DecoderConst.STATE_MEASURE_COMPLETED:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 9);
                        break;
                    case 10:
                        connectionState = 1;
                        connectionListener.onScaleStateChange(device, 10);
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":       // 连接错误信息
                connectionState = 3;
                // A missing error code reads as 0; the code is logged with the message and then
                // forwarded.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String errorMessage = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                QNLogUtils.log(TAG, "出现蓝牙错误: " + errorCode + ";msg:" + errorMessage);
                connectionListener.onConnectError(device, errorCode);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED: // 监听蓝牙状态改变
                break;
            default:
                break;
        }
    }

    /**
     * Returns 0 before any broadcast has passed the device check.
     */
    public int getConnectionState() {
        return connectionState;
    }
}
