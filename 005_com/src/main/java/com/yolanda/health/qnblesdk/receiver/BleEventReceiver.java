/*
 * Turns connection broadcasts from the BLE layer into callbacks on a connection listener, always
 * passing the device given through setCurDevice. The device, optional Wi-Fi config and listener
 * are set through setters before broadcasts arrive; with no device set, every broadcast is
 * dropped. Each handled broadcast also leaves a state code in curStatus that getCurStatus reads
 * back. When the scale connects and both a dual-mode decoder adapter and a Wi-Fi config are
 * present, the Wi-Fi credentials are sent to the scale after a fixed delay on the main thread.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

/**
 * Description: 设备连接相关广播
 */
public class BleEventReceiver extends BroadcastReceiver {

    private static final String TAG = "BleEventReceiver";

    /**
     * Bound to the main looper, so the delayed Wi-Fi send runs on the main thread whatever thread
     * registered the receiver.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Milliseconds between the connected event and sending the Wi-Fi credentials.
     */
    private final long DELAYTIME = 2000;
    /**
     * Passed to every listener callback; while it is null, onReceive logs and ignores all
     * broadcasts.
     */
    private QNBleDevice mCurDevice;
    private QNWiFiConfig mQnWiFiConfig;
    private QNBleConnectionChangeListener mConnectListener;
    /**
     * State code left by the most recent broadcast; actions that do not assign it leave it at 0
     * because onReceive resets it first.
     */
    private int curStatus;

    public void setCurDevice(QNBleDevice mCurDevice) {
        this.mCurDevice = mCurDevice;
    }

    public void setmQnWiFiConfig(QNWiFiConfig mQnWiFiConfig) {
        this.mQnWiFiConfig = mQnWiFiConfig;
    }

    public void setmConnectListener(QNBleConnectionChangeListener mConnectListener) {
        this.mConnectListener = mConnectListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (mCurDevice == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }

        // Reset on every broadcast, so Bluetooth on/off changes and connect timeouts report 0
        // through getCurStatus.
        curStatus = 0;

        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED://蓝牙开关状态发生变化
                QNLogUtils.log(TAG, "蓝牙开关状态发生变化");
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE": //广播通道连接状态发生变化
                // A missing extra reads as 0 and is handled as a disconnect.
                int bleState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (bleState) {
                    case -1: //蓝牙秤正在断开连接
                        curStatus = 0;
                        if (null != mConnectListener) {
                            mConnectListener.onDisconnecting(mCurDevice);
                        }
                        break;

                    case 0: //蓝牙秤断开连接
                        if (null != mConnectListener) {
                            curStatus = 0;
                            mConnectListener.onDisconnected(mCurDevice);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤已断开连接");
                        break;

                    case 2: //蓝牙秤正在连接
                        curStatus = 2;
                        if (null != mConnectListener) {
                            mConnectListener.onConnecting(mCurDevice);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在连接");
                        break;

                    case 3: //蓝牙秤正在断开连接
                        if (null != mConnectListener) {
                            curStatus = 3;
                            mConnectListener.onDisconnecting(mCurDevice);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在断开连接");
                        break;

                    case 1: //蓝牙秤连接
                        curStatus = 1;
                        if (null != mConnectListener) {
                            mConnectListener.onConnected(mCurDevice);
                        }
                        // The adapter is looked up at connect time; if it or the Wi-Fi config is
                        // null, no Wi-Fi info is sent.
                        final DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                        if (null != doubleDecoderAdapter && null != mQnWiFiConfig) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // SSID and password are read from the field when the delayed
                                    // task runs, two seconds after the connected event, not when
                                    // it was posted.
                                    doubleDecoderAdapter.sendWIFIInfo(mQnWiFiConfig.getSsid(), mQnWiFiConfig.getPwd(), 3, 4);
                                }
                            }, DELAYTIME);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤已连接");
                        break;
                }

                break;
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                // Service discovery sets the same code as the connecting state.
                curStatus = 2;
                if (null != mConnectListener) {
                    mConnectListener.onServiceSearchComplete(mCurDevice);
                }

                QNLogUtils.log(TAG, "启动扫描服务搜索完成");

                break;
            case "com.dravanex.ble.BROADCAST_ERROR": //广播通信出现的错误
                curStatus = 3;
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                QNLogUtils.log(TAG, "出现蓝牙错误: " + errorCode + ";msg:" + msg);
                if (null != mConnectListener) {
                    mConnectListener.onConnectError(mCurDevice, errorCode);
                }

                break;
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log(TAG, "出现连接超时错误");
                if (null != mConnectListener) {
                    // The error code comes from CheckStatus, not from the intent, and curStatus
                    // stays at 0.
                    mConnectListener.onConnectError(mCurDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }

                break;
            case "com.dravanex.ble.DEVICE_READY":
                // Marks the device ready without calling the listener.
                curStatus = 1;
                break;

        }
    }

    public int getCurStatus() {
        return curStatus;
    }

}
