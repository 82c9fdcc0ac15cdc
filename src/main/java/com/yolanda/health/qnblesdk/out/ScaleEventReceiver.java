/*
 * Turns scale event broadcasts into onScaleEventChange codes for the bound device. These cover
 * Wi-Fi setup progress from the connection-state action and the results of registering, deleting
 * and visiting a user on the scale. Intents are ignored until both a device and a user are set,
 * and each callback is skipped when the listener is null. When the listener is a
 * QNWspScaleDataListener, a successful registration also writes the scale's user index into the
 * bound QNUser and passes that user to wspRegisterUserComplete.
 */
package com.yolanda.health.qnblesdk.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.listener.QNWspScaleDataListener;

public class ScaleEventReceiver extends BroadcastReceiver {

    /**
     * 外部传递过来的绑定设备数据
     */
    private QNBleDevice device;

    /**
     * 外部传递过来的当前用户数据
     */
    private QNUser user;

    /**
     * May be null; the registration-complete callback is reached only when this also implements
     * QNWspScaleDataListener.
     */
    private QNScaleDataListener listener;

    public ScaleEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user,
                              QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    /**
     * A replaced device or user is used from the next broadcast; setting either one to null makes
     * onReceive drop every intent.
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
        if (device == null) {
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
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                // Only the three Wi-Fi statuses are handled, as codes 1 for start, 2 for success
                // and 3 for failure; any other status is ignored.
                switch (status) {
                    case DoubleConst.STATE_WIFI_START:
                        if (null != listener) {
                            listener.onScaleEventChange(device, 1);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤正在设置WIFI");
                        break;
                    case DoubleConst.STATE_SET_WIFI_FAIL:
                        if (null != listener) {
                            listener.onScaleEventChange(device, 3);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI失败");
                        break;
                    case DoubleConst.STATE_SET_WIFI_SUC:
                        if (null != listener) {
                            listener.onScaleEventChange(device, 2);
                        }
                        QNLogUtils.logAndWrite("ScaleEventReceiver", "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA":
                // WSP秤蓝牙用户注册结果
                UserRegisterResult userRegisterResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA");
                // A missing result object returns early with no event code, so listeners see
                // neither success nor failure.
                if (userRegisterResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userRegisterResult对象为null");
                    return;
                }
                if (null != listener) {
                    if (userRegisterResult.isSuccess()) {
                        listener.onScaleEventChange(device, 4);
                    } else {
                        listener.onScaleEventChange(device, 5);
                    }
                    // The index is written before the callback, so wspRegisterUserComplete
                    // receives a user that already carries the index from the result.
                    if ((listener instanceof QNWspScaleDataListener) && userRegisterResult.isSuccess() && null != device && null != user) {
                        // This mutates the same QNUser instance the caller passed in, so the new
                        // index is visible outside this receiver as well.
                        user.setIndex(userRegisterResult.getUserIndex());
                        ((QNWspScaleDataListener)listener).wspRegisterUserComplete(device, user);
                    }
                }
                QNLogUtils.log("ScaleEventReceiver", "WSP秤注册用户结果: " + userRegisterResult.isSuccess());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA":
                // WSP秤蓝牙用户删除结果
                UserDeleteResult userDeleteResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA");
                if (userDeleteResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: UserDeleteResult 对象为null");
                    return;
                }
                if (null != listener) {
                    // Only a delete result of exactly 1 reports event 8; any other value, for
                    // example 0 or 2, reports event 9.
                    if (userDeleteResult.getDeleteResult() == 1) {
                        listener.onScaleEventChange(device, 8);
                    } else {
                        listener.onScaleEventChange(device, 9);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤删除用户结果: " + userDeleteResult.getDeleteResult());
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA":
                // WSP秤蓝牙用户访问结果
                UserVisitResult userVisitResult = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA");
                if (userVisitResult == null) {
                    QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤注册用户结果: userVisitResult 对象为null");
                    return;
                }
                if (null != listener) {
                    // A visit result of exactly 1 reports event 6, and any other value reports
                    // event 7.
                    if (userVisitResult.getVisitResult() == 1) {
                        listener.onScaleEventChange(device, 6);
                    } else {
                        listener.onScaleEventChange(device, 7);
                    }
                }
                QNLogUtils.logAndWrite("ScaleEventReceiver", "WSP秤用户访问结果: " + userVisitResult.getVisitResult());
                break;
        }
    }
}
