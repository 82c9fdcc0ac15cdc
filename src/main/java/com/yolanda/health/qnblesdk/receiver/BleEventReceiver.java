/*
 * Turns connection broadcasts from the BLE profile service into callbacks on the registered
 * listener for the single device given by setDevice, and records a numeric state that
 * getConnectionState returns. Each broadcast that passes the null checks first resets that state
 * to 0, then the action and, for connection-state broadcasts, the state extra choose the callback
 * and the new value. On connect it schedules any pending Wi-Fi setup data to be sent after a delay
 * on the main thread. Those scheduled sends are dropped on the next connect or on disconnect.
 * setDevice must be called first, otherwise every broadcast is logged and ignored.
 */
package com.yolanda.health.qnblesdk.receiver;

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
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

/**
 * desc: 蓝牙广播数据接收
 */
public class BleEventReceiver extends BroadcastReceiver {

    /**
     * Passed to every listener callback; while it is null, onReceive drops all broadcasts.
     */
    private QNBleDevice device;
    private QNBleConnectionChangeListener connectionListener;
    /**
     * Values written here: 0 on reset, link loss and disconnect; 1 on connected or device-ready; 2
     * on connecting or services discovered; 3 on error, or on disconnecting when a listener is
     * set.
     */
    private int connectionState;
    /**
     * Used once: the scheduled send sets it back to null, so a later connection sends nothing
     * unless it is set again.
     */
    private QNWiFiConfig wifiConfig;
    private WSPWiFIInfo wspWifiInfo;
    /**
     * Main-looper handler, so the delayed Wi-Fi sends run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delays are measured from the connected broadcast, so if both kinds of Wi-Fi info are
     * pending, the double-decoder send goes out at 2 s and the WSP send at 4 s.
     */
    private final long SSID_SEND_DELAY_MS = 2000;
    private final long WSP_SEND_DELAY_MS = 4000;

    public BleEventReceiver() {
    }

    /**
     * 设置连接状态监听
     *
     * @param connectionListener
     */
    public void setConnectionChangeListener(QNBleConnectionChangeListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * 设置需要连接的设备
     *
     * @param device
     */
    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    /**
     * 设置配网信息
     *
     * @param wifiConfig
     */
    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        if (null == device) {
            QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
            return;
        }
        // Actions that set no value, such as connect timeout or adapter on/off changes, leave the
        // state at 0, and so does a connection-state value matching no case.
        connectionState = 0;
        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
                connectionState = 2;
                if (null != connectionListener) {
                    connectionListener.onServiceSearchComplete(device);
                }
                QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                connectionState = 3;
                // Reads as 0 when the broadcast carries no error code.
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                String msg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
                QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + msg);
                if (null != connectionListener) {
                    connectionListener.onConnectError(device, errorCode);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (state) {
                    case BleProfileService.STATE_CONNECTED:
                        connectionState = 1;
                        if (null != connectionListener) {
                            connectionListener.onConnected(device);
                        }
                        // Cancels sends still queued from an earlier connection before new ones
                        // are scheduled, so a quick reconnect does not send the same config twice.
                        handler.removeCallbacksAndMessages(null);
                        final DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
                        if (null != doubleDecoderAdapter && null != wifiConfig) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is read when the runnable runs, not when it is
                                    // posted, so a setWifiConfig call made during the 2 s delay
                                    // changes what is sent.
                                    doubleDecoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(), 3, 4);
                                    wifiConfig = null;
                                }
                            }, SSID_SEND_DELAY_MS);
                        }
                        final DoubleWspDecoderAdapter doubleWspDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleWspDecoderAdapter();
                        if (null != doubleWspDecoderAdapter && null != wspWifiInfo) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // As with the SSID send, the field is read when the runnable
                                    // runs and then cleared, so the info goes out at most once per
                                    // set.
                                    doubleWspDecoderAdapter.sendWIFIInfo(wspWifiInfo);
                                    QNLogUtils.logAndWrite("BleEventReceiver", "wsp秤发送配网命令");
                                    wspWifiInfo = null;
                                }
                            }, WSP_SEND_DELAY_MS);
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
                        break;
                    case BleProfileService.STATE_CONNECTING:
                        connectionState = 2;
                        if (null != connectionListener) {
                            connectionListener.onConnecting(device);
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
                        break;
                    case BleProfileService.STATE_DISCONNECTING:
                        if (null != connectionListener) {
                            connectionState = 3;
                            connectionListener.onDisconnecting(device);
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
                        break;
                    // Link loss is reported through onDisconnecting, not onDisconnected, and
                    // unlike a full disconnect it leaves queued Wi-Fi sends in place.
                    case BleProfileService.STATE_LINK_LOSS:
                        connectionState = 0;
                        if (null != connectionListener) {
                            connectionListener.onDisconnecting(device);
                        }
                        break;
                    case BleProfileService.STATE_DISCONNECTED:
                        connectionState = 0;
                        // Drops queued Wi-Fi sends so nothing is written to a scale that is gone.
                        handler.removeCallbacksAndMessages(null);
                        if (null != connectionListener) {
                            //disconnected 代表断开
                            connectionListener.onDisconnected(device);
                        }
                        QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
                        break;
                }
                break;
            case "com.dravanex.ble.DEVICE_READY":
                connectionState = 1;
                break;
            // Reports a fixed overtime code from CheckStatus; the state stays at the 0 set by the
            // reset.
            case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
                QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
                if (null != connectionListener) {
                    connectionListener.onConnectError(device, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
                }
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
                break;
        }
    }

    /**
     * Reflects only the most recent broadcast that passed the null checks, not a running
     * connection history.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Must be set before the connected broadcast arrives to be scheduled; like wifiConfig it is
     * cleared after one send.
     */
    public void setWspWifiInfo(WSPWiFIInfo wspWifiInfo) {
        this.wspWifiInfo = wspWifiInfo;
    }
}
