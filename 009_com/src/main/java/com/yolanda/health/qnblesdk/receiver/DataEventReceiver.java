/*
 * Turns measurement broadcasts from the scale service into calls on the data listener for one
 * bound device and user. onReceive first requires that both device and user are set, then branches
 * on the intent action: a live reading, a batch of stored readings, or an unsteady weight. Live
 * readings are only accepted from the bound device's MAC and are converted together with the user
 * profile. Stored readings are converted using the device alone. setDevice and setUser swap the
 * binding for later broadcasts.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.yolanda.health.qnblesdk.listen.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

public class DataEventReceiver extends BroadcastReceiver {

    private static final String TAG = "DataEventReceiver";

    /**
     * Every callback reports this object, and live readings are dropped unless the broadcast's
     * address equals its MAC.
     */
    private QNBleDevice device;
    private QNUser user;
    private QNDataListener dataListener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener dataListener) {
        this.device = device;
        this.user = user;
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

        // Both bindings are checked before the action is read, so even the weight-only action,
        // which never uses the user, is dropped while the user is null.
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }

        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA":
                BleScaleData scaleData = intent.getParcelableExtra("com.dravanex.ble.EXTRA_MEASURED_DATA");
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A live-reading broadcast lacking either the payload or the address is dropped
                // without a log entry.
                if (scaleData == null || macAddress == null) {
                    return;
                }
                if (!device.getMac().equals(macAddress)) {
                    QNLogUtils.logAndWrite(TAG, "获取数据的当前设备和传递绑定的设备不同:" + macAddress + ";mCurDevice:" + device.getMac());
                    return;
                }

                // Conversion runs even when no listener is set, and its result is then discarded.
                QNScaleData mQNData = new QNScaleData().convertData(device, scaleData, user);
                if (dataListener != null) {
                    dataListener.onGetScaleData(device, mQNData);
                }
                break;
            case "com.dravanex.ble.BROADCAST_GET_STORE_DATA":
                List<BleScaleData> bodyDataList = intent.getParcelableArrayListExtra("com.dravanex.ble.EXTRA_STORE_DATA");
                // A missing or empty list produces no callback, so the listener never receives an
                // empty batch.
                if (bodyDataList == null || bodyDataList.isEmpty()) {
                    return;
                }
                List<QNScaleStoreData> qnScaleStoreDatas = new ArrayList<>();

                for (BleScaleData bodyData : bodyDataList) {
                    // Stored records are not compared against the bound MAC and are converted
                    // without the user profile.
                    QNScaleStoreData qnScaleStoreData = new QNScaleStoreData().getStoreData(bodyData, device);
                    qnScaleStoreDatas.add(qnScaleStoreData);
                }
                if (dataListener != null) {
                    dataListener.onGetStoredScale(device, qnScaleStoreDatas);
                }
                break;
            case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT":
                // A broadcast without the weight extra is still reported, with a weight of 0.0.
                double weight = intent.getDoubleExtra("com.dravanex.ble.EXTRA_WEIGHT", 0.0);
                if (dataListener != null) {
                    dataListener.onGetUnsteadyWeight(device, weight);
                }
                break;
            default:
                break;
        }
    }
}
