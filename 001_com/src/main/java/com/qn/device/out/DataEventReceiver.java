/*
 * Turns scale broadcasts into listener callbacks for registered devices. The constructor and
 * addDevice fill a map keyed by MAC address, and setUser swaps the user applied to real-time data.
 * onReceive reads each intent's action and its device-address extra, looks the address up in the
 * map, and forwards battery, stored records, real-time measurements, unsteady weight and
 * connection-state changes to the listener. A broadcast whose address is not in the map produces
 * no callback. Nothing is delivered until at least one device and a user are set.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEventReceiver extends BroadcastReceiver {
    private static final String TAG = "DataEventReceiver";
    /**
     * Keyed by getMac(), so a second device with the same MAC replaces the first. Each lookup uses
     * the address extra from the broadcast, so a callback happens only when that string equals a
     * stored key exactly.
     */
    private Map<String, QNBleDevice> devices;
    /**
     * Only the real-time branch passes this user to convertData; stored records get a user only
     * when the scale supplies one.
     */
    private QNUser user;
    private QNScaleDataListener listener;

    /**
     * 广播接收器 初始化参数
     *
     * @param device   蓝牙设备
     * @param user     用户
     * @param listener 数据监听器
     */
    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        // The null check stays despite @NonNull because the annotation is not enforced at runtime.
        // A null device leaves the map empty, so onReceive drops every broadcast until addDevice
        // registers one.
        devices = new HashMap<>();
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * Lets one receiver and listener serve several scales; re-adding a MAC overwrites the earlier
     * entry.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * 更改用户
     *
     * @param user 用户
     */
    public void setUser(QNUser user) {
        // Takes effect from the next real-time broadcast; the stored-data branch never reads this
        // field.
        this.user = user;
    }

    /**
     * 接收处理各种不同类型的广播事件
     *
     * @param context 上下文
     * @param intent  广播消息
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // These guards run before the action is read. With no devices or no user, every broadcast
        // is dropped, including battery and state broadcasts that never use the user.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的用户为null");
            return;
        }
        String action = intent.getAction();

        switch (action) {
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL": //测量失败
                String devicedress3 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // State 14 is sent only when the address is registered; the failure is logged
                // either way.
                if (listener != null && devices.get(devicedress3) != null) {
                    listener.onScaleStateChange(devices.get(devicedress3), 14);
                }
                QNLogUtils.log(TAG, "身高一体机测量失败");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":  //获取电量

                // 0 is both the default for a missing extra and the skip value, so a real reading
                // of 0 is never forwarded. For example, an extra of 85 gives onGetElectric(device,
                // 85).
                int i = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String curMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (i != 0) {
                    if (listener != null && devices.get(curMac) != null) {
                        listener.onGetElectric(devices.get(curMac), i);
                    }
                    QNLogUtils.log(TAG, "获取到电量：" + i);
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":   //获取存储数据
                // 完整数据接收的List

                List<ScaleMeasuredBean> storeDatas = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String deviceAdress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // An unknown address returns from onReceive after writing a log entry, instead of
                // silently breaking like the battery and weight branches.
                if (devices.get(deviceAdress) == null) {
                    QNLogUtils.logAndWrite(TAG, "获取存储数据的当前设备和传递绑定的设备不同:" + deviceAdress + ";mCurDevice:" + devices.get(deviceAdress));
                    return;
                }
                if (storeDatas == null || storeDatas.isEmpty()) {
                    return;
                }
                // Records are copied into a new list before conversion. Null beans and beans
                // without data are skipped, so storeList can be shorter than storeDatas.
                CopyOnWriteArrayList<ScaleMeasuredBean> copyStoreDatas = new CopyOnWriteArrayList<>();
                copyStoreDatas.addAll(storeDatas);
                //将存储数据转成用户及对应的数据
                CopyOnWriteArrayList<QNScaleStoreData> storeList = new CopyOnWriteArrayList<>();
                for (ScaleMeasuredBean measuredBean : copyStoreDatas) {
                    if (measuredBean != null && measuredBean.getData() != null) {
                        QNScaleStoreData storeData = new QNScaleStoreData();

                        //协议类型为1且用户索引有效时，读取秤中的用户信息并设置
                        BleUser bleUser;
                        // Only protocol type 1 records whose user index is positive and not 255
                        // get a user built from the scale's own user data and are marked inner.
                        // For example, index 3 qualifies, while 0 and 255 do not. Other records
                        // get no user set here.
                        if (measuredBean.getScaleProtocolType() == 1 && (bleUser = measuredBean.getUser()).getUserIndex() > 0 && bleUser.getUserIndex() != 255) {
                            QNUser innerUser = new QNUser().fromBleUser(bleUser);
                            storeData.setUser(innerUser);
                            storeData.setInnerUser(true);
                        }
                        // buildData receives the record's raw data and the device registered for
                        // this address.
                        storeList.add(storeData.buildData(measuredBean.getData(), devices.get(deviceAdress)));
                    }
                }
                // The listener gets the whole converted batch in one call, even when every record
                // was skipped and storeList is empty.
                if (listener != null) {
                    listener.onGetStoredScale(devices.get(deviceAdress), storeList);
                }
                QNLogUtils.log(TAG, "获取到存储数据");
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":   //获取实时数据
                ScaleMeasuredBean measuredBean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A missing bean, missing data or missing address ends this branch without
                // logging. Only a present but unregistered address is logged before returning.
                BleScaleData mRealTimeData = (measuredBean == null) ? null : measuredBean.getData();
                if (mRealTimeData != null && address != null) {
                    if (devices.get(address) == null) {
                        QNLogUtils.logAndWrite(TAG, "获取数据的当前设备和传递绑定的设备不同:" + address + ";mCurDevice:" + devices.get(address));
                        return;
                    }
                    QNScaleData data = new QNScaleData();
                    // convertData combines the device, the raw data and the current user into the
                    // QNScaleData that onGetScaleData receives.
                    QNScaleData scaleData = data.convertData(devices.get(address), mRealTimeData, user);
                    if (listener != null) {
                        listener.onGetScaleData(devices.get(address), scaleData);
                    }
                    QNLogUtils.log(TAG, "获取到实时数据");
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":   //获取实时体重
                // Unlike the battery branch, a weight of 0 (also the default for a missing extra)
                // is still forwarded.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String address1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(address1) != null) {
                    listener.onGetUnsteadyWeight(devices.get(address1), weight);
                }
                QNLogUtils.log(TAG, "获取到实际体重：" + weight);
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":   //连接状态
                // Raw connection states are translated before they reach the listener. States 5 to
                // 9 pass through unchanged, 20 becomes 10, 22 and 34 become 11, and 21 and 35
                // become 12. Any other state is ignored with no callback and no log.
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String devicedress2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (status) {
                    case 22:
                    case 34:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 11);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI成功");
                        break;
                    case 5:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 5);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤开始测量数据");
                        break;
                    case 7:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 7);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试生物阻抗");
                        break;
                    case 6:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 6);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试实时体重");
                        break;
                    case 8:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 8);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试心率");
                        break;
                    case 9:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 9);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤测量完成");
                        break;
                    // Raw 20 is not forwarded as 20; it maps to 10, in the branch that logs WiFi
                    // setup in progress.
                    case 20:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 10);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在设置WIFI");
                        break;
                    case 21:
                    case 35:
                        if (listener != null && devices.get(devicedress2) != null) {
                            listener.onScaleStateChange(devices.get(devicedress2), 12);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI失败");
                        break;
                    default:
                        break;

                }
                break;
        }
    }


}
