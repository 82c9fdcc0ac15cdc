/*
 * Turns decoded VA scale results into local broadcasts, each tagged with the presenter's device
 * address. onGetData drops zero-weight readings, converts the bean with generate() and restores
 * the body fat value from before that conversion before broadcasting. The user register, visit and
 * delete results each go out under their own action and extra key.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

public class VAMeasurePresenter extends MeasurePresenter {
    public VAMeasurePresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }

    /**
     * 回调-秤获取到测量数据
     *
     * @param measuredBean ScaleMeasuredBean
     *                     测量数据
     */
    @Override
    public void onGetData(ScaleMeasuredBean measuredBean) {
        // A weight of exactly 0 ends processing here, so no broadcast is sent for it.
        if (measuredBean.getData().getWeight() == 0) {
            QNLogUtils.log("过滤掉为0的那些体重数据");
            return;
        }
        //备份数据
        BleScaleData dataBackUp = (BleScaleData) measuredBean.getData().clone();
        measuredBean = measuredBean.generate();
        // If generate() returns null, nothing is broadcast.
        if (measuredBean == null) {
            return;
        }
        measuredBean.getData().setBodyfat(dataBackUp.getBodyfat());
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", measuredBean);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onUserRegisterResult(UserRegisterResult result) {
        // Receivers tell scales apart by the device address extra and read the result from its own
        // extra key.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onUserVisitResult(UserVisitResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    public void onDeleteUserResult(String bleAddress, UserDefinedDeleteResult result) {
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA", result);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
