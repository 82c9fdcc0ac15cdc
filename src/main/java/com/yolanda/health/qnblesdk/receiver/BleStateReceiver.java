/*
 * Turns system Bluetooth adapter state broadcasts into QNBLEState callbacks and, when the adapter
 * turns off, stops the four scale connection services through their static stop methods. The
 * listener is optional and can be set or replaced at any time through setStateListener.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.other.lefu.ble.ScaleLefuBleService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.yolanda.health.qnblesdk.constant.QNBLEState;
import com.yolanda.health.qnblesdk.listener.QNBleStateListener;

/**
 * 系统蓝牙开关的广播接收器：通知 QNBleStateListener，蓝牙关闭时停止各连接服务
 */
public class BleStateReceiver extends BroadcastReceiver {

    /**
     * Null until setStateListener is called; each use checks for null, so an off broadcast with no
     * listener still stops all the services.
     */
    private QNBleStateListener stateListener;

    public void setStateListener(QNBleStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which matches neither case; the turning-on and turning-off
        // states are ignored too, so only the final on and off states act.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                if (stateListener != null) {
                    // The listener hears PoweredOff before the services are stopped, and the
                    // services are stopped whether or not a listener is set.
                    stateListener.onBleSystemState(QNBLEState.PoweredOff);
                }
                QNLogUtils.logAndWrite("BleStateReceiver", "蓝牙开关关闭，断开所有连接");
                ScaleBroadcastService.stop(context);
                ScaleWspBleService.stop(context);
                ScaleBleService.stop(context);
                ScaleLefuBleService.stop(context);
                break;
            case BluetoothAdapter.STATE_ON:
                if (stateListener != null) {
                    stateListener.onBleSystemState(QNBLEState.PoweredOn);
                }
                break;
        }
    }
}
