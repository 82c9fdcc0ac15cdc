/*
 * Turns measurement broadcasts into QNDataListener callbacks for one device and user: realtime
 * measurements, lists of stored measurements, unsteady weight and battery level. The device and
 * user come from the constructor and can be replaced with the setters, and a broadcast is dropped
 * while either one is null. Realtime data is converted with the user and accepted only from the
 * matching MAC. Stored data is converted record by record, without the user and without a MAC
 * check.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.utils.LogUtils;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 测量值的广播模块
 */

public class DataEventReceiver extends BroadcastReceiver {
    private QNBleDevice device;
    private QNUser user;
    private QNDataListener dataListener;

    public DataEventReceiver(@NonNull QNBleDevice store, @NonNull QNUser userInfo, QNDataListener dataListener) {
        this.device = store;
        this.user = userInfo;
        this.dataListener = dataListener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (device == null) {
            LogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            LogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":// 实时数据
                // Both the measurement and the sender's MAC must be present, or the broadcast is
                // ignored.
                ScaleMeasuredBean realTimeData = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData scaleData = realTimeData == null ? null : realTimeData.getData();// 阻抗等数据
                if (scaleData == null || macAddress == null) {
                    return;
                }
                // Uses an exact, case-sensitive string comparison; data from any other address is
                // logged and dropped.
                if (!device.getMac().equals(macAddress)) {
                    LogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + macAddress + ";mCurDevice:" + device.getMac());
                    return;
                }
                // 计算后的数据
                QNScaleData data = new QNScaleData().convertData(device, scaleData, user);
                // The conversion above runs even when no listener is set.
                if (null != dataListener) {
                    dataListener.onGetScaleData(device, data);
                }
                LogUtils.debug("DataEventReceiver", "获取到实时数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":// 存储数据
                List<ScaleMeasuredBean> storeList = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                // A missing or empty list returns without any callback.
                if (storeList == null || storeList.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> storeDatas = new ArrayList<>();
                for (ScaleMeasuredBean scaleMeasuredBean : storeList) {
                    // Null entries and entries without data are skipped. The listener may
                    // therefore get a shorter list than the broadcast held, or an empty one if
                    // every entry was skipped.
                    if (scaleMeasuredBean == null || scaleMeasuredBean.getData() == null) {
                        continue;
                    }
                    // Stored records are converted with the device only; the bound user is not
                    // used here.
                    storeDatas.add(new QNScaleStoreData().getStoreData(scaleMeasuredBean.getData(), device));
                }
                if (null != dataListener) {
                    dataListener.onGetStoredScale(device, storeDatas);
                }
                LogUtils.debug("DataEventReceiver", "获取到存储数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":// 实时体重
                // Defaults to 0 when the extra is missing, and that 0 is still delivered.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                if (null != dataListener) {
                    dataListener.onGetUnsteadyWeight(device, weight);
                }
                LogUtils.debug("DataEventReceiver", "获取到实际体重：" + weight);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":// 获取电量
                int electric = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                // A missing extra also defaults to 0 and is dropped the same way.
                if (electric != 0) {// 电量不为0才返回
                    if (null != dataListener) {
                        dataListener.onGetElectric(device, electric);
                    }
                    LogUtils.debug("DataEventReceiver", "获取到电量：" + electric);
                }
                break;
        }
    }
}
