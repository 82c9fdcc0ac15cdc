/*
 * Turns decoded scale events for one device into local broadcasts for the rest of the app. Each
 * public method builds an Intent with its own action string, adds the inherited device address
 * under the same extra key, attaches at most one payload, and sends it with LocalBroadcastManager
 * using the inherited context. Receivers in the same process pick events by action and tell scales
 * apart by address. onGetData filters before it broadcasts, and every other method sends without a
 * check. The result models are Parcelable, so they can travel as Intent extras.
 */
package com.dravanex.scale.wsp.decoder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public class WspMeasurePresenter extends MeasurePresenter {
    private static final String TAG = WspMeasurePresenter.class.getSimpleName();

    public WspMeasurePresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * Overrides the base handler for live measurement data so that readings with zero weight never
     * reach listeners.
     */
    @Override
    public void onGetData(ScaleMeasuredBean scaleBean) {
        //过滤掉体重为0的情况
        if (scaleBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        // Listeners for real-time data get the whole measured bean along with the address, not
        // only the weight.
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", scaleBean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetUserRegisterResult(UserRegisterResult bean) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetUserDeleteResult(UserDeleteResult bean) {
       Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetUserVisitResult(UserVisitResult bean) {
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", bean);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetWIFIConnectStatus(boolean resIsConnectSuccess) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.WIFI_CONNECT_STATUS");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS", resIsConnectSuccess);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * Only the device address is carried here; the action itself signals that weight and body data
     * are ready to read.
     */
    public void onReadyReadWeightAndBodyData() {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    public void onGetUserDefinedDeleteResult(UserDefinedDeleteResult userDeleteResult) {
        Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", userDeleteResult);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * The user id goes along so that receivers can tell whose info sync has finished.
     */
    public void syncUserInfoComplete(String userId) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID", userId);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }

    /**
     * Since the parameter is a boxed Double, Java picks the Serializable overload of putExtra
     * without unboxing, so a null weight is stored as null instead of throwing.
     */
    public void onGetStableWeight(Double weight) {
        final Intent broadcast = new Intent("com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.scale.constant.STABLE_WEIGHT", weight);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(broadcast);
    }
}
