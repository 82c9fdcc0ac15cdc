/*
 * Republishes decoder events as in-process broadcasts through LocalBroadcastManager, so receivers
 * in the same app get measurement states, live and stable weights, and full measurement records.
 * Each broadcast carries the device address held when it is sent, letting receivers tell scales
 * apart.
 */
package com.dravanex.scale.other.medisans.decode;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.other.medisans.model.MedisansMesureData;
import com.dravanex.scale.other.medisans.model.MedisansScaleUser;

public class MedisansMeasurePresenter {

    private static final String TAG = "MedisansMeasurePresenter";
    /**
     * Read at send time, so setDeviceAddress changes the address on every later broadcast but not
     * on ones already sent.
     */
    protected String mDeviceAddress;
    protected Context mCtx;

    public MedisansMeasurePresenter(String address, Context ctx) {
        this.mDeviceAddress = address;
        this.mCtx = ctx;
    }

    public void setDeviceAddress(String address) {
        this.mDeviceAddress = address;
    }

    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // Measurement states go out under the connection-state action and extra, so receivers
        // listening for connection states also receive these values.
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", newState);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetMeasureData(MedisansScaleUser scaleUser, MedisansMesureData mesureData) {
        Intent intent = new Intent("com.dravanex.ACTION_GET_MEDISANS_MEASURE_DATA");
        // putExtra accepts objects only as Parcelable or Serializable, so both model classes must
        // implement one of them.
        intent.putExtra("com.dravanex.EXTRA_MEDISANS_SCALE_USER", scaleUser);
        intent.putExtra("com.dravanex.EXTRA_GET_MEDISANS_MEASURE_DATA", mesureData);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetRealTimeWeight(double realTimeWeight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", realTimeWeight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onGetStableWeight(Double weight) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The boxed Double selects the Serializable overload of putExtra, so a null weight is
        // passed along instead of failing on unboxing.
        intent.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
