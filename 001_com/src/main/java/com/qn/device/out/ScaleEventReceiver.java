/*
 * Turns broadcast intents from the scale connection layer into callbacks on one scale data
 * listener. The receiver keeps a map of bound devices keyed by MAC address, plus one current user.
 * onReceive uses the intent's action to pick a branch and reads the device address extra from the
 * intent. It calls the listener only when that address is one of the bound devices. Callbacks
 * specific to user-managed and WSP scales are sent only when the listener implements the matching
 * sub-interface, and a successful registration writes the scale's user index into the shared user
 * object.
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
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;

import java.util.HashMap;
import java.util.Map;

public class ScaleEventReceiver extends BroadcastReceiver {
    private QNScaleDataListener listener;
    private QNUser user;
    /**
     * Keyed by MAC address, so adding a device whose MAC is already present replaces the earlier
     * entry rather than adding a second one.
     */
    private Map<String, QNBleDevice> devices;

    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNScaleDataListener listener) {
        devices = new HashMap<>();
        // The null check is kept despite the annotation, so a null device simply leaves the map
        // empty; onReceive then drops every broadcast until addDevice supplies one.
        if (device != null) {
            devices.put(device.getMac(), device);
        }
        this.user = user;
        this.listener = listener;
    }


    public void addDevice(QNBleDevice device) {
        if (device != null) {
            devices.put(device.getMac(), device);
        }
    }


    /**
     * The user set here is the one whose user index a later successful registration overwrites, so
     * changing it between a register request and its result redirects that index.
     */
    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // These guards run before any action is examined, so with no bound device or no user even
        // connection-state broadcasts are dropped, with only a log line left behind.
        if (devices.isEmpty()) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的设备为null");
            return;
        }
        if (user == null) {
            QNLogUtils.logAndWrite("ScaleEventReceiver", "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE":
                String deviceAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A broadcast for an address that is not in the map is ignored for the listener; a
                // missing address extra gives a null key, which finds nothing in a map filled only
                // by non-null devices' MACs.
                if (listener != null && devices.get(deviceAddress) != null) {
                    // A missing result extra defaults to false, so it is reported as event code 11
                    // rather than 10.
                    boolean isSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT", false);
                    if (isSuccess) {
                        listener.onScaleEventChange(devices.get(deviceAddress), 10);
                    } else {
                        listener.onScaleEventChange(devices.get(deviceAddress), 11);
                    }
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION":
                // As above, an absent extra reads as false and is passed on as a failed location
                // sync.
                boolean isLocationSuccess = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION", false);
                String deviceAddress1 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(deviceAddress1) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspLocationSyncStatus(devices.get(deviceAddress1), isLocationSuccess);
                    }
                }
                // The log line is written even when the address is unknown or the listener lacks
                // the WSP interface.
                QNLogUtils.log("ScaleEventReceiver", "WSP秤同步地理位置结果: " + isLocationSuccess);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN":
                String wspCode = intent.getStringExtra("com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN");
                String deviceAddress2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (listener != null && devices.get(deviceAddress2) != null) {
                    if (listener instanceof QNWspScaleDataListener) {
                        ((QNWspScaleDataListener) listener).wspReadSnComplete(devices.get(deviceAddress2), wspCode);
                    }
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤获取SN结果: " + wspCode);
                break;
            // Two actions share one branch and read the same result extra, so both report codes 4
            // and 5 in the same way.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA":
                String deviceAddress3 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤注册用户结果: userRegisterResult对象为null");
                    // Returning here ends onReceive just as break would, because nothing follows
                    // the switch.
                    return;
                }
                if (listener != null && devices.get(deviceAddress3) != null) {
                    if (userRegisterResult.isSuccess()) {
                        // The generic event is sent first, and the typed completion callback
                        // follows only on success.
                        listener.onScaleEventChange(devices.get(deviceAddress3), 4);
                    } else {
                        listener.onScaleEventChange(devices.get(deviceAddress3), 5);
                    }
                    // The WSP interface is tested before the user-scale one, so a listener
                    // implementing both receives only wspRegisterUserComplete.
                    if (listener instanceof QNWspScaleDataListener) {
                        if (userRegisterResult.isSuccess() && this.devices != null && this.user != null) {
                            // This mutates the shared user object held by this receiver. For
                            // example, a result with user index 3 leaves this.user at index 3 for
                            // every later use of that object.
                            this.user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNWspScaleDataListener) listener).wspRegisterUserComplete(devices.get(deviceAddress3), this.user);
                        }
                    } else if (listener instanceof QNUserScaleDataListener) {
                        if (userRegisterResult.isSuccess() && this.devices != null && this.user != null) {
                            this.user.setUserIndex(userRegisterResult.getUserIndex());
                            ((QNUserScaleDataListener) listener).registerUserComplete(devices.get(deviceAddress3), this.user);
                        }
                    }
                }
                QNLogUtils.log("ScaleEventReceiver", "用户管理秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                String deviceAddress4 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(deviceAddress4) != null) {
                    // Only a delete result of exactly 1 maps to code 8; every other value,
                    // including any unexpected one, maps to 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(devices.get(deviceAddress4), 8);
                    } else {
                        listener.onScaleEventChange(devices.get(deviceAddress4), 9);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA":
            // Both actions read the defined-delete extra and report the same codes 8 and 9 as the
            // plain delete branch, so the listener cannot tell the two kinds of delete apart.
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA":
                String deviceAddress5 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                UserDefinedDeleteResult userDefinedDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA");
                if (userDefinedDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤自定义删除用户结果: UserDefinedDeleteResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(deviceAddress5) != null) {
                    if (userDefinedDeleteResult.isDeleteSuccess()) {
                        listener.onScaleEventChange(devices.get(deviceAddress5), 8);
                    } else {
                        listener.onScaleEventChange(devices.get(deviceAddress5), 9);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤自定义删除用户结果: " + userDefinedDeleteResult.isDeleteSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
            case "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA":
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                String deviceAddress6 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤访问用户结果: userVisitResult 对象为null");
                    return;
                }
                if (listener != null && devices.get(deviceAddress6) != null) {
                    // A visit result of 1 gives code 6, and any other value gives 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(devices.get(deviceAddress6), 6);
                    } else {
                        listener.onScaleEventChange(devices.get(deviceAddress6), 7);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "用户管理秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // A missing state extra defaults to 0, which matches none of the cases below and
                // is silently ignored.
                int connectionState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String deviceAddress7 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // Only states 20, 21 and 22 are forwarded. They map to codes 1, 3 and 2
                // respectively, so 21 goes to 3 and 22 goes to 2, not in numeric order.
                switch (connectionState) {
                    case 20:
                        if (listener != null && devices.get(deviceAddress7) != null) {
                            listener.onScaleEventChange(devices.get(deviceAddress7), 1);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case 21:
                        if (listener != null && devices.get(deviceAddress7) != null) {
                            listener.onScaleEventChange(devices.get(deviceAddress7), 3);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case 22:
                        if (listener != null && devices.get(deviceAddress7) != null) {
                            listener.onScaleEventChange(devices.get(deviceAddress7), 2);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
        }
    }
}
