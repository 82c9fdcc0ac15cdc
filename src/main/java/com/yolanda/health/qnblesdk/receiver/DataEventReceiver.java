/*
 * Turns measurement broadcasts from the scale decoder into callbacks on a scale data listener,
 * tagged with the current device and user. Before any action is handled, the intent, device and
 * user must all be non-null; the listener may be null, and then results are only logged. Real-time
 * results are accepted only from the bound device's MAC and converted with the current user, while
 * stored records, unsteady weight and battery level are forwarded for the bound device.
 * Connection-state broadcasts that denote measurement or Wi-Fi setup stages are mapped onto fixed
 * numeric codes for onScaleStateChange.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.DoubleConst;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 接收结果相关广播类
 */
public class DataEventReceiver extends BroadcastReceiver {

    private static final String TAG = "DataEventReceiver";

    private QNBleDevice mCurDevice;
    private QNUser mCurUser;
    private QNScaleDataListener mDataListener;


    /**
     * The listener may be null; every callback below checks it, so results are then only logged.
     */
    public DataEventReceiver(@NonNull QNBleDevice mCurDevice, @NonNull QNUser mCurUser, QNScaleDataListener mDataListener) {
        this.mCurDevice = mCurDevice;
        this.mCurUser = mCurUser;
        this.mDataListener = mDataListener;
    }

    /**
     * The bound device and user can be replaced later; setting either to null makes onReceive
     * ignore all broadcasts until it is set again.
     */
    public void setCurDevice(QNBleDevice mCurDevice) {
        this.mCurDevice = mCurDevice;
    }

    public void setCurUser(QNUser mCurUser) {
        this.mCurUser = mCurUser;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (mCurDevice == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的设备为null");
            return;
        }

        if (mCurUser == null) {
            QNLogUtils.logAndWrite(TAG, "当前绑定的用户为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA"://广播称重信息结果
                ScaleMeasuredBean bean = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
                String devMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                // A missing bean, bean data or sender MAC drops the result silently.
                BleScaleData scaleData = (bean == null ? null : bean.getData());

                if (scaleData == null || devMac == null) {
                    return;
                }

                // Results from any other scale are logged and discarded, so only the bound
                // device's MAC reaches the listener.
                if (!mCurDevice.getMac().equals(devMac)) {
                    QNLogUtils.logAndWrite(TAG, "获取数据的当前设备和传递绑定的设备不同:" + devMac + ";mCurDevice:" + mCurDevice.getMac());
                    return;
                }

                QNScaleData qnScaleData = new QNScaleData();
                // The current user is passed into the conversion, so the result depends on the
                // user bound when the broadcast arrives.
                qnScaleData = qnScaleData.convertData(mCurDevice, scaleData, mCurUser);
                if (mDataListener != null) {
                    mDataListener.onGetScaleData(mCurDevice, qnScaleData);
                }

                QNLogUtils.log(TAG, "获取到实时数据");
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA"://广播存储数据
                List<ScaleMeasuredBean> storeList = intent.getParcelableArrayListExtra("com.dravanex.scale.constant.EXTRA_STORE_DATAS");
                // A missing or empty list produces no callback.
                if (storeList == null || storeList.isEmpty()) {
                    return;
                }

                List<QNScaleStoreData> storeDatas = new ArrayList<>();
                for (ScaleMeasuredBean storeBean : storeList) {
                    // Null entries, or entries without data, are skipped; if every entry is
                    // skipped, the listener still gets an empty list.
                    if (storeBean == null || storeBean.getData() == null) {
                        continue;
                    }
                    QNScaleStoreData storeData = new QNScaleStoreData();
                    storeData = storeData.getStoreData(storeBean.getData(), mCurDevice);

                    storeDatas.add(storeData);
                }
                if (mDataListener != null) {
                    mDataListener.onGetStoredScale(mCurDevice, storeDatas);
                }

                QNLogUtils.log(TAG, "获取到存储数据");
                break;

            case "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT": //广播称重信息结果
                // A missing extra reads as 0 and is still reported as a weight of 0.
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                if (mDataListener != null) {
                    mDataListener.onGetUnsteadyWeight(mCurDevice, weight);
                }

                QNLogUtils.log(TAG, "获取到实际体重：" + weight);
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA":

                int electric = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_BATTERY_DATA", 0);
                // A level of 0 counts as no reading and is neither reported nor logged.
                if (electric == 0) {
                    break;
                }
                if (mDataListener != null) {
                    mDataListener.onGetElectric(mCurDevice, electric);
                }
                QNLogUtils.log(TAG, "获取到电量：" + electric);

                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // Each measurement or Wi-Fi stage maps to a fixed code from 5 to 12; states not
                // listed, including plain connect and disconnect states, are ignored here.
                int bleState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                switch (bleState) {
                    case DecoderConst.STATE_START_MEASURE: //蓝牙秤开始测量数据

                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 5);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤开始测量数据");
                        break;
                    case DecoderConst.STATE_REAL_TIME: //蓝牙秤正在测试实时体重

                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 6);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤正在测试实时体重");
                        break;

                    case DecoderConst.STATE_BODYFAT: //蓝牙秤正在测定生物阻抗

                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 7);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤正在测试生物阻抗");
                        break;

                    case DecoderConst.STATE_HEART_RATE: //蓝牙秤正在测定心率

                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 8);
                        }
                        QNLogUtils.log(TAG, "蓝牙秤正在测试心率");
                        break;

                    case DecoderConst.STATE_MEASURE_COMPLETED: //蓝牙秤测量完成

                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 9);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤测量完成");
                        break;
                    case DoubleConst.STATE_WIFI_START: // 设置wifi状态
                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 10);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤正在设置WIFI");
                        break;
                    case DoubleConst.STATE_SET_WIFI_FAIL: // 设置wifi状态
                        // Failure reports 12 and success 11, so the codes do not follow the order
                        // of these cases.
                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 12);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI失败");
                        break;
                    case DoubleConst.STATE_SET_WIFI_SUC: // 设置wifi状态
                        if (null != mDataListener) {
                            mDataListener.onScaleStateChange(mCurDevice, 11);
                        }

                        QNLogUtils.log(TAG, "蓝牙秤设置WIFI成功");
                        break;
                }
                break;
        }
    }
}
