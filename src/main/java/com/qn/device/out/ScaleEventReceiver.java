/*
 * Relays Android broadcasts from the scale's BLE layer to a QNScaleDataListener, turning each
 * action and its extras into listener callbacks for the matching registered device. Devices sit in
 * a map keyed by MAC address, filled by the constructor and addDevice, and each broadcast is
 * resolved through its device-address extra; broadcasts for MACs not in the map raise no callback.
 * The current QNUser is shared state: onReceive does nothing until one is set, and a successful
 * registration writes the scale's user index back into it before handing it to the listener.
 * Callbacks specific to WSP or user-managed scales are sent only when the listener is an instance
 * of the matching sub-interface.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.constant.QNScaleEvent;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

public class ScaleEventReceiver extends BroadcastReceiver {

    /**
     * Keyed by the value of getMac(); adding a device whose MAC is already present replaces the
     * earlier entry, so at most one device per address receives callbacks.
     */
    private Map<String, QNBleDevice> devices;
    /**
     * Must be non-null for onReceive to act on any broadcast; the registration branch mutates this
     * same object by setting its user index.
     */
    private QNUser user;
    /**
     * May be null; every dispatch checks it first, and the WSP and user-scale callbacks also need
     * it to implement the matching sub-interface.
     */
    private QNScaleDataListener listener;

    /**
     * A null device still yields a receiver, but with an empty map it ignores all broadcasts until
     * addDevice supplies one.
     */
    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        devices = new HashMap<>();
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }

    /**
     * Lets one receiver serve several scales at once; a null device is ignored rather than stored.
     */
    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }

    /**
     * Replacing the user affects only later broadcasts; passing null makes onReceive drop
     * everything after logging.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored without any log line, unlike the device and user checks below.
        if (intent == null) {
            return;
        }

        // Checked before the action is read, so with no devices even connection-state broadcasts
        // are dropped.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }

        if (user == null) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra reads as 0, which matches none of the cases below, so
                // nothing is dispatched or logged.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                switch (state) {
                    // 蓝牙秤正在设置WIFI
                    case 20:
                        // A MAC that is not in the map skips the callback, but the log line after
                        // it is still written.
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_WIFI_BLE_START_NETWORK);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    // 蓝牙秤设置WIFI成功
                    case 22:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_WIFI_BLE_NETWORK_SUCCESS);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                    // 蓝牙秤设置WIFI失败
                    case 21:
                        if (listener != null && devices.get(mac) != null) {
                            listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_WIFI_BLE_NETWORK_FAIL);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                }
                break;
            // 蓝牙秤读取SN结果
            case "com.dravanex.scale.constant.BROADCAST_GET_SN":
                // The serial is passed on as read, so an absent extra reaches readSnComplete as
                // null.
                String sn = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_SN");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    listener.readSnComplete(devices.get(mac), sn);
                }
                QNLogUtils.log("ScaleEventReceiver", "公版蓝牙秤获取SN结果: " + sn);
                break;
            // WSP秤同步地理位置结果
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                // A missing extra reads as false and is delivered to the listener as a false sync
                // status.
                boolean location = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A plain QNScaleDataListener never receives this result; only a
                // QNWspScaleDataListener gets the callback.
                if (listener != null && devices.get(mac) != null && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(mac), location);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + location);
                break;
            // WSP秤读取SN结果
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                String bowSN = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(mac), bowSN);
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + bowSN);
                break;
            // WSP秤恢复出厂设置结果
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT":
                // A missing extra reads as false, so an absent result reaches the listener as an
                // unsuccessful reset.
                boolean result = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT", false);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null && listener instanceof QNWspScaleDataListener) {
                    ((QNWspScaleDataListener) listener).wspRestoreFactorySettings(devices.get(mac), result);
                }
                break;
            // 用户管理秤返回用户注册结果
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
            // Both register actions carry the result under the same extra key, so they share one
            // handler.
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                final UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                // Returning here ends onReceive with the same effect as break, since nothing
                // follows the switch.
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                // Every listener first gets the generic success or fail event; the richer
                // callbacks below come in addition to it, not instead of it.
                if (listener != null && devices.get(mac) != null) {
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_REGIST_USER_SUCCESS);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_REGIST_USER_FAIL);
                    }

                    // The instanceof tests run in this order, so a listener implementing both
                    // sub-interfaces gets only the WSP callback.
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            // The shared user is updated in place with the index the scale
                            // assigned, so the listener and any later holder of this user see the
                            // new index; a failed registration leaves the old index untouched.
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(mac), user);
                        }
                    } else if (listener instanceof QNUserScaleDataListener) {
                        if (userRegisterResult.isSuccess() && devices != null && user != null) {
                            user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener) listener).registerUserComplete(devices.get(mac), user);
                        }
                    }
                }
                QNLogUtils.log("ScaleEventReceiver", "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            // WSP秤返回删除用户结果
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                final UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(mac) != null) {
                    // Only a delete result of exactly 1 counts as success; for example 0 or 2 both
                    // raise EVENT_DELETE_USER_FAIL.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_DELETE_USER_SUCCESS);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_DELETE_USER_FAIL);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            // 用户管理秤返回访问用户结果
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
                final UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(mac) != null) {
                    // Same rule as deletion: a visit result of 1 succeeds and any other value,
                    // such as 0, raises the fail event.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_VISIT_USER_SUCCESS);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_VISIT_USER_FAIL);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            // 用户管理秤返回自定义删除用户结果
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
                final UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(mac) != null) {
                    // This result reports a boolean instead of a numeric code, yet both paths
                    // raise the same delete events as the WSP delete case.
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_DELETE_USER_SUCCESS);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_DELETE_USER_FAIL);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            // 同步用户信息完成结果
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    // Read only when a registered device matches; a missing extra yields false and
                    // so the fail event.
                    boolean isConnectedUser = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (isConnectedUser) {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_SYNC_USER_INFO_SUCCESS);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), QNScaleEvent.EVENT_SYNC_USER_INFO_FAIL);
                    }
                }
                break;
            // 设置用户秤配置结果
            case "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT":
                boolean isConfigSet = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT", false);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    if (isConfigSet) {
                        // Raw event codes are passed here rather than QNScaleEvent constants; the
                        // fat-measurement case below reuses this same 14 and 15 pair, so the
                        // listener cannot tell those two results apart by code alone.
                        listener.onScaleEventChange(devices.get(mac), 14);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 15);
                    }
                }
                break;
            // 设置普通秤测量脂肪结果
            case "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT":
                boolean isReduceFat = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT", false);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    if (isReduceFat) {
                        listener.onScaleEventChange(devices.get(mac), 14);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 15);
                    }
                }
                break;
            // 识别体重配置更新结果
            case "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT":
                boolean hasConfigure = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT", false);
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(mac) != null) {
                    if (hasConfigure) {
                        // Uses its own pair of codes, 12 on true and 13 on false, with a missing
                        // extra giving 13.
                        listener.onScaleEventChange(devices.get(mac), 12);
                    } else {
                        listener.onScaleEventChange(devices.get(mac), 13);
                    }
                }
                break;
            //设备是否支持相关功能
            case "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION":
                mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                boolean isSupportControlFatMeasurement = intent.getBooleanExtra("extra_is_support_control_fat_measurement", false);
                boolean isSupportIdentifyWeight = intent.getBooleanExtra("extra_is_support_identify_weight", false);
                // Fetched once here because the device is updated rather than passed to the
                // listener.
                QNBleDevice device = devices.get(mac);
                if (device != null) {
                    // The flags are written onto the stored QNBleDevice instance, so later code
                    // holding that device sees them; no listener callback is made for this action.
                    device.setSupportControlFatMeasurement(isSupportControlFatMeasurement);
                    device.setSupportUpdateIdentifyWeight(isSupportIdentifyWeight);
                    QNLogUtils.logAndWrite("设置 isSupportControlFatMeasurement " + isSupportControlFatMeasurement);
                    QNLogUtils.logAndWrite("设置 isSupportIdentifyWeight " + isSupportIdentifyWeight);
                }
            // The support-function case has no break and falls through here, which only exits the
            // switch.
            default:
                break;
        }
    }
}
