/*
 * Turns height-scale measurement events into app-local broadcasts. Each method builds an Intent
 * with its own action string, adds the scale's address from the inherited mDeviceAddress plus any
 * event data, and sends it through the LocalBroadcastManager for the inherited mCtx. Receivers
 * must therefore be registered with LocalBroadcastManager in the same process, and they can tell
 * scales apart by the address extra.
 */
package com.dravanex.heightscale;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.heightscale.model.CompatHeightScaleConfigResult;
import com.dravanex.heightscale.model.HeightModeStatus;
import com.dravanex.scale.measure.MeasurePresenter;

public class HeightMeasurePresenter extends MeasurePresenter {

    /**
     * Hands both values to MeasurePresenter, and the methods below read them back as
     * mDeviceAddress and mCtx.
     */
    public HeightMeasurePresenter(String address, Context ctx) {
        super(address, ctx);
    }



    public void onGetRealTimeWeight(double weight, HeightModeStatus modeStatus) {
        // Uses a scale-level action rather than a heightscale one, so any receiver of that action
        // also gets these events.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT");
        // Only this broadcast carries the connection-state extra, and its value is fixed at 1.
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        // Intent has no putExtra for plain objects, so HeightModeStatus must be Parcelable or
        // Serializable for this to compile.
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", modeStatus);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * 扫码的时候调用
     *
     * @param barcode qrcode
     */
    public void onGetBarCode(String barcode) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_GET_BARCODE");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_GET_BARCODE", barcode);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Sends only the address, so receivers learn that a scan failed but not why.
     */
    public void onGetBarCodeFail() {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_BARCODE_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onSetCompatConfigResult(CompatHeightScaleConfigResult result) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_COMPAT_CONFIG_RESULT");
        intent.putExtra("com.dravanex.heightscale.EXTRA_COMPAT_CONFIG_RESULT", result);
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void getRealTimeHeight(double height, HeightModeStatus status) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_REAL_TIME_HEIGHT");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_REAL_TIME_HEIGHT", height);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", status);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Carries the mode status but no height value, unlike getRealTimeHeight.
     */
    public void getRealTimeHeightFail(HeightModeStatus status) {
        Intent intent = new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.heightscale.EXTRA_MODE_STATUS", status);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
