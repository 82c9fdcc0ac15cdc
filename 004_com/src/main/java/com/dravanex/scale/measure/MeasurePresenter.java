/*
 * Turns decoder events into local broadcast intents, each tagged with the device address the
 * presenter holds. Each method builds one intent with a fixed action and extras and sends it
 * through LocalBroadcastManager, so only receivers registered in the same app process get it.
 * onGetData and onGetStoreData filter their input before sending.
 */
package com.dravanex.scale.measure;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

public class MeasurePresenter {
    private static final String TAG = "MeasurePresenter";
    /**
     * The address is read when each intent is built, so setDeviceAddress changes only intents sent
     * afterward.
     */
    private String mDeviceAddress;
    private Context mCtx;

    public MeasurePresenter(String deviceAddress, Context ctx) {
        mDeviceAddress = deviceAddress;
        this.mCtx = ctx;
    }

    public void onMeasureStateChange(int measureState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + measureState);
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", measureState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx)
                .sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(final double weight, final double weightLeft) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Real-time weight intents always carry connection state 1, under the same extra key that
        // onMeasureStateChange uses for the measure state.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT", weightLeft);
        LocalBroadcastManager.getInstance(mCtx)
                .sendBroadcast(intent);
    }

    public void onGetData(ScaleMeasuredBean data) {
        // Stable results whose weight is exactly 0 are dropped before generate is called.
        if (data.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // The intent carries the bean that generate returns, not the one passed in, and a null
        // result sends nothing.
        data = data.generate();
        if (data == null) {
            return;
        }
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", data);
        LocalBroadcastManager.getInstance(mCtx)
                .sendBroadcast(intent);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> scaleDatas) {
        // A null or empty list sends no intent.
        if (scaleDatas == null || scaleDatas.isEmpty()) {
            return;
        }

        QNLogUtils.log(TAG, "BROADCAST_GET_STORE_DATA--onGetStoreData:" + scaleDatas.size());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The list must be an ArrayList, because it is cast before being added as a parcelable
        // list extra; any other List type throws ClassCastException.
        intent.putParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS", (ArrayList<? extends Parcelable>) scaleDatas);
        LocalBroadcastManager.getInstance(mCtx)
                .sendBroadcast(intent);
    }

    /**
     * The error message and code go out under their own action, with no device address.
     */
    public void onError(String error, int errorCode) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", error);
        intent.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(mCtx)
                .sendBroadcast(intent);
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }
}
