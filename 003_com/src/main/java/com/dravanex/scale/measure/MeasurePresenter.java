/*
 * Turns scale events into local broadcasts that only receivers in this process get. Each event
 * method builds an Intent with its own action, adds the payload as extras and sends it through
 * LocalBroadcastManager with the stored context. The device address is the one piece of shared
 * state: every broadcast except the error one carries it, and setDeviceAddress changes it for all
 * later broadcasts, so one presenter can be reused when the scale changes.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {

    protected Context context;
    protected String deviceAddress;

    public MeasurePresenter(String deviceAddress, Context context) {
        this.deviceAddress = deviceAddress;
        this.context = context;
    }


    public void onMeasureStateChange(int state) {
        QNLogUtils.log("MeasurePresenter", "onMeasureStateChange--newState:" + state);
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The connection-state extra is fixed at 1 here rather than taken from any field, and the
     * second value goes under the EXTRA_WEIGHT_LEFT key.
     */
    public void onGetRealTimeWeight(double weight, double bodyFatWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", bodyFatWeight);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Readings whose weight is exactly 0 are dropped before anything else, so receivers never get
     * a zero reading; data.getData() must not be null.
     */
    public void onGetData(ScaleMeasuredBean data) {
        if(data.getData().getWeight() == 0){
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // generate() produces the bean that is actually broadcast; a null result means nothing is
        // sent.
        ScaleMeasuredBean bean = data.generate();
        if (bean == null)
            return;
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * A null or empty list sends nothing, so receivers never get an empty store-data broadcast.
     */
    public void onGetStoreData(List<ScaleMeasuredBean> storeData) {
        if (storeData == null || storeData.isEmpty()) {
            return;
        }
        QNLogUtils.log("MeasurePresenter", "BROADCAST_GET_STORE_DATA--onGetStoreData:" + storeData.size());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        // putParcelableArrayListExtra takes an ArrayList, so the list passed in must be an
        // ArrayList at runtime or this cast throws ClassCastException.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList) storeData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Error broadcasts carry only the message and code, not the device address.
     */
    public void onError(String message, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
