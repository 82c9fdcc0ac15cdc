/*
 * Turns measurement events into local broadcasts. Each public event method builds an Intent with a
 * fixed action string, tags it with the device address held here, adds its payload as extras and
 * sends it through LocalBroadcastManager on the stored Context. The address can be replaced
 * through the setter, and every later broadcast carries the new value. Zero-weight readings,
 * readings whose generated bean is null, and null or empty stored lists produce no broadcast.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 测量模块的展现层
 */
public class MeasurePresenter {

    private final static String TAG = "MeasurePresenter";

    /**
     * 设备的mac地址
     */
    protected String mDeviceAddress;

    /**
     * Passed to LocalBroadcastManager.getInstance on every send and held for the presenter's
     * lifetime.
     */
    protected Context mCtx;

    public MeasurePresenter(String deviceAddress, Context ctx) {
        mDeviceAddress = deviceAddress;
        mCtx = ctx;
    }

    /**
     * Logs the new state and forwards it unchanged in the connection-state extra, paired with the
     * current address.
     */
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double weight, double weightLeft) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Here the connection-state extra is a fixed 1, not a value passed in, so every real-time
        // weight broadcast carries the same state.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetData(ScaleMeasuredBean data) {
        // A weight of exactly 0 returns before generate is called, so no broadcast is sent for it.
        if (data.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // The broadcast carries the bean returned by generate, not the one passed in; a null
        // result is dropped without logging.
        ScaleMeasuredBean dt_bean = data.generate();
        if (dt_bean == null) {
            return;
        }
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", dt_bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> arrayList) {
        // Null and empty lists both return before the log line, so receivers never get a
        // store-data broadcast with zero entries.
        if (arrayList == null || arrayList.isEmpty()) {
            return;
        }
        QNLogUtils.log(TAG, "BROADCAST_GET_STORE_DATA--onGetStoreData:" + arrayList.size());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<ScaleMeasuredBean>) arrayList);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onError(String errorMsg, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

}
