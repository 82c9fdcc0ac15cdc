/*
 * Turns connection states and tape results into local broadcasts for the app layer. Both methods
 * send through LocalBroadcastManager with the context given at construction, so only receivers
 * registered in this app process get them. The state broadcast also carries mDeviceAddress, which
 * setDeviceAddress can change between connections.
 */
package com.dravanex.tape.decode;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.tape.model.TapeMeasureResult;

/**
 * 蓝牙连接状态/测量数据 发送至调用层管理类
 */
public class TapeMeasurePresenter {

    private static final String TAG = TapeMeasurePresenter.class.getSimpleName();
    protected String mDeviceAddress;
    protected Context mCtx;

    public TapeMeasurePresenter(String mDeviceAddress, Context mCtx) {
        this.mDeviceAddress = mDeviceAddress;
        this.mCtx = mCtx;
    }

    public void setDeviceAddress(String address) {
        mDeviceAddress = address;
    }

    /**
     * 通过广播将蓝牙连接状态通过广播发送至调用层
     *
     * @param newState 蓝牙连接状态
     */
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);

        final Intent broadCast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadCast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        // The address is whatever was last set, so after TapeBleServiceManager points the
        // presenter elsewhere it names the new device.
        broadCast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadCast);
    }

    /**
     * 将对应智能卷尺测量结果，通过广播发送至APP层
     *
     * @param tapeMeasureResult 智能卷尺测量结果
     */
    public void onGetMeasureTapeResult(TapeMeasureResult tapeMeasureResult) {
        // tapeMeasureResult must not be null, since toString is called on it before sending.
        QNLogUtils.log(TAG, "onGetMeasureTapeResult:" + tapeMeasureResult.toString());
        final Intent broadCast = new Intent("com.dravanex.tape.ACTION_GET_TAPE_MEASURE_DATA");
        broadCast.putExtra("com.dravanex.tape.EXTRA_TAPE_MEASURE_DATA", tapeMeasureResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadCast);
    }
}
