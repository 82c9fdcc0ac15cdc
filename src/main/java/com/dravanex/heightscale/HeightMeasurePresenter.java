/*
 * Turns height-scale measurement events into local broadcasts for the UI. Each method builds an
 * Intent with its own action string. It attaches the device address held by the base presenter
 * plus the event's values. It then sends the Intent through LocalBroadcastManager on the stored
 * context, so receivers must register for these action strings within the same process.
 */
package com.dravanex.heightscale;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.measure.MeasurePresenter;

public class HeightMeasurePresenter extends MeasurePresenter {
    public HeightMeasurePresenter(String deviceAddress, Context ctx) {
        super(deviceAddress, ctx);
    }


    /**
     * Marks the connection state as connected on every real-time weight, so a receiver can treat a
     * weight update as a sign of a live link. The mode status can be null when the service manager
     * forwards from its two-value weight callback.
     */
    public void onGetRealTimeWeight(double realTimeWeight, HeightModeStatus mStatus) {
        final Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", BleProfileService.STATE_CONNECTED);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT",realTimeWeight);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS",mStatus);

        // Send broadcast to UI.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Broadcasts the barcode text read from the scale, tagged with the device address so receivers
     * can tell scales apart.
     */
    public void onGetBarCode(String s) {
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_GET_BARCODE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_GET_BARCODE", s);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Carries only the device address; the action string alone signals the failure.
     */
    public void onGetBarCodeFail(){
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Reports a height reading together with the measuring mode it was taken in.
     */
    public void getRealTimeHeight(double height, HeightModeStatus mStatus){
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT",height);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS",mStatus);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Sends the mode status with the failure so the receiver knows which measurement failed.
     */
    public void getRealTimeHeightFail(HeightModeStatus mStatus){
        final Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS",mStatus);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
