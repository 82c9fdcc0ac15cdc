/*
 * Receives scale broadcasts and forwards them to a QNScaleDataListener as QN model objects,
 * matched by the device MAC carried in each intent. Devices are held in a map keyed by MAC, so
 * addDevice with a known MAC replaces the earlier entry, and an intent whose MAC is not in the map
 * is dropped or only logged. onReceive does nothing until at least one device and a user are set;
 * it then dispatches on the action to handle unsteady weight, stored records, finished
 * measurements, battery level, connection-state changes and height-measure failure. The
 * constructor also gives EightVisitorAdjustManager's singleton a new VisitorDataAdjustor built
 * around this receiver.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.EightVisitorAdjustManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.visitor.VisitorDataAdjustor;

public class DataEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by getMac(); a device whose MAC is null is stored under the null key, which HashMap
     * allows, and is matched by intents that carry no address.
     */
    private Map<String, QNBleDevice> devices;
    private QNUser user;
    /**
     * May be null; every listener call below checks it first, while the log lines still run
     * without a listener.
     */
    private QNScaleDataListener listener;

    /**
     * A null device is tolerated despite the annotation and leaves the map empty, in which case
     * onReceive ignores every intent until addDevice supplies one.
     */
    public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        devices = new HashMap<>();
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
        EightVisitorAdjustManager.getInstance().setEightVisitorAdjustor(new VisitorDataAdjustor(this));
    }

    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes which MACs onReceive
     * accepts.
     */
    public Map<String, QNBleDevice> getDevices() {
        return devices;
    }

    public QNUser getUser() {
        return user;
    }

    public QNScaleDataListener getListener() {
        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // Both guards run before the action is read, so with no device or no user every broadcast,
        // including connection-state changes, is dropped.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
            return;
        }
        // Actions not listed below match no case and are ignored.
        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT":
                // Weight defaults to 0 when the extra is missing; the listener is called only for
                // a registered MAC, but the log line runs either way.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                String macWeight = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(macWeight) != null) {
                    listener.onGetUnsteadyWeight(devices.get(macWeight), weight);
                }
                QNLogUtils.log("DataEventReceiver", "获取到实际体重：" + weight);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA":
                List<ScaleMeasuredBean> storeList = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                String storeMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // An unknown MAC ends handling here, before the list is examined, so records from
                // an unregistered scale are never delivered.
                if (devices.get(storeMac) == null) {
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取存储数据的当前设备和传递绑定的设备不同:" + storeMac + ";mCurDevice:" + devices.get(storeMac));
                    return;
                }
                // A null or empty list delivers nothing, not even an empty list, to the listener.
                if (storeList == null || storeList.isEmpty()) {
                    return;
                } else {
                    // For these models and versions, records must be in descending time order; records older than 20 days are dropped
                    try {
                        String modelId = devices.get(storeMac).getModeId();
                        // The version is read from the first record only and applied to the whole
                        // batch.
                        int version = storeList.get(0).getBleScaleVersion();
                        List<String> modelIds = new ArrayList<String>() {{
                            add("04E4");
                            add("04B9");
                            add("0509");
                        }};
                        List<Integer> scaleVersions = new ArrayList<Integer>() {{
                            add(0xC);
                            add(0xD);
                            add(0x1E);
                        }};
                        // Example: model "04B9" with version 0xD enters the checks below; the same
                        // model with any version outside the three listed skips them and the list
                        // is delivered as received.
                        if (modelIds.contains(modelId) && scaleVersions.contains(version)) {
                            boolean isCorrect = true;
                            final int oneDay = 24 * 60 * 60 * 1000; // 24小时
                            // Each record must be strictly newer than the one after it: times 300,
                            // 200, 100 pass, while 300, 300 or 100, 200 fail, and a failure
                            // returns from onReceive so none of this batch reaches the listener.
                            for (int i = 0; i < storeList.size(); i++) {
                                int j = i - 1;
                                if (j >= 0) {
                                    isCorrect = storeList.get(j).getData().getMeasureTime().getTime() > storeList.get(i).getData().getMeasureTime().getTime();
                                }

                                if (!isCorrect) {
                                    return;
                                }
                            }

                            long timeNow = System.currentTimeMillis();
                            // Removal goes through the iterator, which needs a mutable list; an
                            // exception anywhere in this block is only logged, and the list
                            // continues with whatever filtering was already done.
                            Iterator<ScaleMeasuredBean> iterator = storeList.iterator();
                            while (iterator.hasNext()) {
                                long timeDifference = timeNow - iterator.next().getData().getMeasureTime().getTime();
                                // oneDay * 20 is computed in int as 1,728,000,000 ms, which stays
                                // below Integer.MAX_VALUE, and is then widened for the comparison;
                                // a record stamped in the future gives a negative difference and
                                // is kept.
                                if (timeDifference > oneDay * 20) {
                                    iterator.remove(); // 超过20天的数据
                                }
                            }
                        }
                    } catch (Exception e) {
                        QNLogUtils.logAndWrite("DataEventReceiver", "兼容处理出错: " + e);
                    }

                    // The filtered records are copied into a new list before conversion; null
                    // records and records without data are skipped, so the delivered list can be
                    // shorter than storeList.
                    List<ScaleMeasuredBean> list = new CopyOnWriteArrayList<>();
                    list.addAll(storeList);
                    List<QNScaleStoreData> qnScaleStoreDatas = new CopyOnWriteArrayList<>();
                    for (ScaleMeasuredBean store : list) {
                        if (store != null && store.getData() != null) {
                            QNScaleStoreData qnScaleData = new QNScaleStoreData();
                            // A user is attached only for protocol types 1 and 2, and only when
                            // the index is above 0 and not the excluded value for that type: type
                            // 2 with index 0xf0 gets no user, while type 1 with index 0xf0 does,
                            // since its excluded value is 0xff.
                            if (store.getScaleProtocolType() == 1 || store.getScaleProtocolType() == 2) {
                                int maxIndex = 0;
                                if (store.getScaleProtocolType() == 2) {
                                    maxIndex = 0xf0;
                                } else {
                                    maxIndex = 0xff;
                                }
                                BleUser bleUser = store.getUser();
                                if (bleUser.getUserIndex() > 0 && bleUser.getUserIndex() != maxIndex) {
                                    qnScaleData.setUser(new QNUser().fromBleUser(bleUser));
                                    qnScaleData.setHasUser(true);
                                }
                            }
                            BleScaleData bleScaleData;
                            // When getMethod() is 1, only weight, time, MAC, method and BMI are
                            // copied, so every other reading in the record stays at its default.
                            if (devices.get(storeMac).getMethod() == 1) {
                                bleScaleData = new BleScaleData();
                                bleScaleData.setWeight(store.getData().getWeight());
                                bleScaleData.setMeasureTime(store.getData().getMeasureTime());
                                bleScaleData.setMac(store.getData().getMac());
                                bleScaleData.setMethod(store.getData().getMethod());
                                bleScaleData.setBmi(store.getData().getBmi());
                                QNLogUtils.log("DataEventReceiver", "体重秤，存储其他指标均为0");

                            } else {
                                bleScaleData = store.getData();
                            }

                            // The object returned by buildStoreData replaces qnScaleData, and the
                            // protocol type is set on that returned object before it is collected.
                            qnScaleData = qnScaleData.buildStoreData(bleScaleData, devices.get(storeMac));
                            qnScaleData.setProtocolType(store.getScaleProtocolType());
                            qnScaleStoreDatas.add(qnScaleData);
                        }
                    }
                    if (listener != null) {
                        // The list is delivered even when every record was skipped, in which case
                        // it is empty.
                        listener.onGetStoredScale(devices.get(storeMac), qnScaleStoreDatas);
                    }
                    QNLogUtils.log("DataEventReceiver", "获取到存储数据");
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA":
                ScaleMeasuredBean bean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String macMeasure = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                BleScaleData scaleData = bean == null ? null : bean.getData();
                // Nothing is delivered unless the bean, its data and the MAC are all present; an
                // unknown MAC is logged and ends handling.
                if (scaleData != null && macMeasure != null) {
                    if (devices.get(macMeasure) == null) {
                        QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + macMeasure + ";mCurDevice:" + devices.get(macMeasure));
                        return;
                    }
                    BleScaleData bleScaleData;
                    // Same reduction to weight and BMI as for stored data when getMethod() is 1.
                    if (devices.get(macMeasure).getMethod() == 1) {

                        bleScaleData = new BleScaleData();
                        bleScaleData.setWeight(scaleData.getWeight());
                        bleScaleData.setMeasureTime(scaleData.getMeasureTime());
                        bleScaleData.setMac(scaleData.getMac());
                        bleScaleData.setMethod(scaleData.getMethod());
                        bleScaleData.setBmi(scaleData.getBmi());
                        QNLogUtils.log("DataEventReceiver", "体重秤，其他指标均为0");

                    } else {
                        bleScaleData = scaleData;
                    }

                    QNScaleData data = new QNScaleData();

                    // convertData is passed the current user field, so a setUser call before a
                    // measurement decides which user the conversion receives.
                    data = data.convertData(devices.get(macMeasure), bleScaleData, user);
                    data.setScaleProtocolType(bean.getScaleProtocolType());
                    QNLogUtils.logAndWrite("DataEventReceiver", "获取到实时数据");

                    QNBleDevice device = devices.get(macMeasure);
                    if (listener != null) {
                        QNLogUtils.logAndWrite("DataEventReceiver", "准备发送数据 mac: " + macMeasure);
                        listener.onGetScaleData(device, data);
                    }

                    // Every item of the converted data is logged, whether or not a listener is
                    // set.
                    for (QNScaleItemData itemData : data.getAllItem()) {
                        QNLogUtils.logAndWrite("DataEventReceiver", "获取到测量完成数据 " + itemData.getName() + "  " + itemData.getValue());
                    }

                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":
                int battery = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                String macBattery = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A battery value of 0, which is also the default for a missing extra, is ignored
                // entirely, including its log line.
                if (battery != 0) {
                    if (listener != null && devices.get(macBattery) != null) {
                        listener.onGetElectric(devices.get(macBattery), battery);
                    }
                    QNLogUtils.log("DataEventReceiver", "获取到电量：" + battery);
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String macConnection = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // States 5 to 9 are passed on unchanged; 20 becomes 10, 22 and 34 become 11, 21
                // and 35 become 12, and any other value, including the default 0, is ignored.
                switch (connectionState) {
                    case 5:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 5);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤开始测量数据");
                        break;
                    case 6:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 6);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试实时体重");
                        break;
                    case 7:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 7);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试生物阻抗");
                        break;
                    case 8:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 8);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在测试心率");
                        break;
                    case 9:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 9);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤测量完成");
                        break;
                    case 20:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 10);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 22:
                    case 34:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 11);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    case 21:
                    case 35:
                        if (listener != null && devices.get(macConnection) != null) {
                            listener.onScaleStateChange(devices.get(macConnection), 12);
                        }
                        QNLogUtils.log("DataEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    default:
                        break;
                }
                break;
            case "com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL":
                String macMeasureFailed = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Reported to the listener as state 14; only the device address is read from this
                // intent.
                if (listener != null && (devices.get(macMeasureFailed) != null)) {
                    listener.onScaleStateChange(devices.get(macMeasureFailed), 14);
                }
                QNLogUtils.log("DataEventReceiver", "身高一体机测量失败");
                break;
        }
    }
}
