/*
 * Turns measurement events for one scale into local broadcasts within the app process, so
 * receivers registered for each action get the connection state, live weight, finished
 * measurement, stored records or an error. Every broadcast except the error one carries
 * mDeviceAddress, which setDeviceAddress can replace between events.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {

    private static final String TAG = "MeasurePresenter";
    /**
     * The address is read each time a broadcast is built, so a change through setDeviceAddress
     * applies from the next event on.
     */
    protected String mDeviceAddress;
    protected Context mCtx;

    public MeasurePresenter(String deviceAddress, Context context) {
        mDeviceAddress = deviceAddress;
        mCtx = context;
    }

    /**
     * The state integer is forwarded unchanged under the connection-state extra, with no mapping
     * or filtering.
     */
    public void onMeasureStateChange(int state) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + state);
        Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetRealTimeWeight(double weight, double weightLeft) {
        Intent broadcast =
                new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Live weight broadcasts always carry a fixed connection state of 1 alongside both weight
        // values.
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetData(ScaleMeasuredBean source) {
        // A reading whose weight is exactly 0.0 is dropped before generate() runs, so no broadcast
        // goes out for it.
        if (source.getData().getWeight() == 0.) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }

        // The bean returned by generate() replaces the input and is what gets sent; a null result
        // ends the call without any broadcast.
        source = source.generate();
        if (source == null) {
            return;
        }
        Intent realTimeData = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        realTimeData.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        realTimeData.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", source);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(realTimeData);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> storedDataList) {
        // A null or empty list sends nothing.
        if (storedDataList == null || storedDataList.isEmpty()) {
            return;
        }
        QNLogUtils.log(TAG, "BROADCAST_GET_STORE_DATA--onGetStoreData:" + storedDataList.size());
        Intent irealTimeData = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        irealTimeData.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The list is cast to ArrayList for putParcelableArrayListExtra, so callers must pass an
        // ArrayList instance or the cast fails.
        irealTimeData.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS",
                (ArrayList) storedDataList);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(irealTimeData);
    }

    public void onError(String errorMessage, int code) {
        // Unlike the other broadcasts, this one carries no device address, only the message and
        // the code.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_ERROR");

        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", code);

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }


}
