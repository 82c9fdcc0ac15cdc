/*
 * Turns scale broadcasts into QNScaleDataListener callbacks for one bound device and user.
 * onReceive drops any intent while the device or user is unset, then switches on the intent
 * action: unsteady weight, battery level, a live measurement, a batch of stored records, or a
 * connection-state code. Live data is converted by QNScaleData.convertData with the current device
 * and user, and each stored record by QNScaleStoreData.getStoreData with the current device.
 * setDevice and setUser replace the bound pair between broadcasts, so later intents are checked
 * and converted against the new values. The listener is optional: each callback is skipped when it
 * is null, while logging still happens.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

public class DataEventReceiver extends BroadcastReceiver {

    private static final String TAG = "DataEventReceiver";

    /**
     * 外部传递过来的绑定设备数据
     */
    private QNBleDevice device;

    /**
     * 外部传递过来的当前用户数据
     */
    private QNUser user;

    /**
     * Unlike device and user this may be null, so every callback below checks it first; it is set
     * only by the constructor.
     */
    private QNScaleDataListener listener;

    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user,
                             QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    /**
     * Rebinding takes effect from the next broadcast; setting null makes onReceive ignore every
     * broadcast until a device is set again.
     */
    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * 数据广播处理
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Both the device and the user are required before any action is handled, because every
        // branch hands device to the listener and the live-data branch also converts with user.
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // If the extra is missing, the default 0 is passed on unchanged, so listeners can
                // receive a weight of 0.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                if (listener != null) {
                    listener.onGetUnsteadyWeight(device, weight);
                }
                QNLogUtils.log(TAG, "获取到实际体重：" + weight);
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                int battery = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                // A level of 0, which is also the default when the extra is absent, is treated as
                // no data and is neither reported nor logged.
                if (battery != 0) {
                    if (listener != null) {
                        listener.onGetElectric(device, battery);
                    }
                    QNLogUtils.log(TAG, "获取到电量：" + battery);
                }
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":

                ScaleMeasuredBean realTimeData = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData realTimeScaleData = null;
                if (realTimeData != null) {
                    realTimeScaleData = realTimeData.getData();
                }

                // Live data is dropped when the payload or the sender address is missing, or when
                // the address differs from the bound device's MAC; equals is case-sensitive, so
                // for example "AA:BB" and "aa:bb" do not match.
                if (realTimeScaleData == null || mac == null) {
                    return;
                } else {
                    if (!device.getMac().equals(mac)) {
                        QNLogUtils.logAndWrite(TAG, "获取数据的当前设备和传递绑定的设备不同:" + mac + ";mCurDevice:" + device.getMac());
                        return;
                    }
                }
                QNScaleData data = new QNScaleData();
                // The result of convertData replaces data, so the listener receives the returned
                // object rather than the empty one created above.
                data = data.convertData(device, realTimeScaleData, user);
                if (listener != null) {
                    listener.onGetScaleData(device, data);
                }
                QNLogUtils.log(TAG, "获取到实时数据");
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> storeDatas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                // An absent or empty list returns without calling the listener or logging.
                if (storeDatas != null && !storeDatas.isEmpty()) {
                    List<QNScaleStoreData> storeData = new ArrayList<>();
                    for (ScaleMeasuredBean storeBean : storeDatas) {
                        // Null beans and beans without data are skipped, so the list passed on can
                        // be shorter than the one received, and it is still delivered even if
                        // every entry was skipped and it ends up empty.
                        if (storeBean == null || storeBean.getData() == null) {
                            continue;
                        }
                        QNScaleStoreData qnData = new QNScaleStoreData();
                        // protocol type 1 records may carry the user they belong to (valid index: > 0 and not 255)
                        if (storeBean.getScaleProtocolType() == 1) {
                            BleUser bleUser = storeBean.getUser();
                            if (bleUser.getUserIndex() > 0 && bleUser.getUserIndex() != 255) {
                                QNUser store_user = new QNUser();
                                qnData.setUser(store_user.fromBleUser(bleUser));
                                qnData.setHasUser(true);
                            }
                        }
                        // The object returned by getStoreData is what gets added to the list, not
                        // qnData itself.
                        QNScaleStoreData convertData = qnData.getStoreData(storeBean.getData(), device);
                        storeData.add(convertData);
                    }
                    if (listener != null) {
                        listener.onGetStoredScale(device, storeData);
                    }
                    QNLogUtils.log(TAG, "获取到存储数据");
                } else {
                    return;
                }
                break;

            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // Statuses that match none of the constants below produce neither a callback nor a
                // log.
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (status) {
                    // Each known state maps to a fixed onScaleStateChange code: start measure 5,
                    // real-time 6, body fat 7, heart rate 8, measure completed 9, Wi-Fi start 10,
                    // Wi-Fi success 11, Wi-Fi failure 12.
                    case DecoderConst.STATE_START_MEASURE:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 5);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤开始测量数据");
                        break;
                    case DecoderConst.STATE_MEASURE_COMPLETED:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 9);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤测量完成");
                        break;
                    case DecoderConst.STATE_BODYFAT:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 7);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试生物阻抗");
                        break;
                    case DecoderConst.STATE_HEART_RATE:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 8);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试心率");
                        break;
                    case DecoderConst.STATE_REAL_TIME:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 6);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试实时体重");
                        break;
                    case DoubleConst.STATE_WIFI_START:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 10);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在设置WIFI");
                        break;
                    case DoubleConst.STATE_SET_WIFI_SUC:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 11);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI成功");
                        break;
                    case DoubleConst.STATE_SET_WIFI_FAIL:
                        if (null != listener) {
                            listener.onScaleStateChange(device, 12);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI失败");
                        break;
                }
                break;
        }
    }
}
