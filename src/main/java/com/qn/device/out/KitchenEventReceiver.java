/*
 * Turns scale broadcasts into QNBleKitchenDataListener callbacks for one kitchen scale at a time.
 * The constructor registers a RealScaleInfoManager callback that records the scale's unit.
 * setDevice picks the device that later broadcasts are checked against, and must be called before
 * onReceive does anything. onReceive handles error, food-weight and connection-state actions. For
 * weight data it builds a fresh QNBleKitchenDevice from the broadcast readings, the stored unit
 * and the current device's identity. Error and disconnect events clear the current device when a
 * listener is present.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.utils.NumberUtils;
import com.qn.device.listener.QNBleKitchenDataListener;

import com.dravanex.qnble.utils.QNLogUtils;

public class KitchenEventReceiver extends BroadcastReceiver {

    private final String TAG = "KitchenEventReceiver";

    private QNBleKitchenDataListener dataListener;

    private QNBleKitchenDevice device;

    /**
     * Kitchen unit code last set by the scale-info callback. It is 0 until a food scale reports,
     * and a unit code outside 1..5 leaves it unchanged.
     */
    private int unit;

    public KitchenEventReceiver(QNBleKitchenDataListener dataListener) {
        this.dataListener = dataListener;
        // Registering in the constructor lets the unit field be filled before weight broadcasts
        // are read.
        registerScaleListener();
    }

    private void registerScaleListener() {

        RealScaleInfoManager.getInstance().setRealScaleInfoListener(new RealScaleInfoListener() {
            @Override
            public void onScaleInfo(ScaleInfo scaleInfo) {

                // only food scales (category 101) report a kitchen unit
                if (scaleInfo.getScaleCategory() != ScaleType.SCALE_BLE_FOODIET) {
                    return;
                }

                // map the scale's unit code (1..5) to the kitchen device unit (10..14)
                switch (scaleInfo.getScaleUnit()) {
                    // For example, a food scale reporting unit 3 sets unit to 12, which the next
                    // weight broadcast copies onto its device.
                    case 1:
                        unit = 10;
                        break;
                    case 2:
                        unit = 11;
                        break;
                    case 3:
                        unit = 12;
                        break;
                    case 4:
                        unit = 13;
                        break;
                    case 5:
                        unit = 14;
                        break;
                }


            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        // No device has been set, or an error or disconnect cleared it, so the broadcast is logged
        // and dropped.
        if (device == null) {
            QNLogUtils.logAndWrite(TAG, "当前device为null");
            return;
        }

        // The MAC is checked for every action, including errors, which do not otherwise use it.
        String curMac = device.getMac();
        if (TextUtils.isEmpty(curMac)) {
            QNLogUtils.logAndWrite(TAG, "当前curMac为null");
            return;
        }

        switch (intent.getAction()) {
            case "com.dravanex.ble.BROADCAST_ERROR":
                // The error code defaults to 0 when the extra is absent. The device is cleared
                // only after the listener is told, so with no listener it stays set.
                int error = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                if (dataListener != null) {
                    dataListener.onBleKitchenError(device, error);
                    device = null;
                } else {
                    QNLogUtils.logAndWrite(TAG, "当前listener为null");
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // A broadcast with no address or another scale's address is dropped, so only the
                // chosen device's readings reach the listener.
                if (TextUtils.isEmpty(address) || !address.equals(curMac)) {
                    QNLogUtils.logAndWrite(TAG, "当前address与curMac匹配不上" + "  address: " + address + "  curMac: " + curMac);
                    return;
                }


                // Missing extras default to false or 0, except the ratio below, which defaults to
                // 1.
                boolean isWeightPeel = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false);
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                boolean isNegative = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false);
                boolean isOverload = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false);
                int scaleVersion = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", 0);
                boolean stable = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false);
                // The ratio is cast to float, formatted by NumberUtils into a string, then parsed
                // back into a double.
                double weightRatio = Double.valueOf(NumberUtils.format((float) intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", 1)));


                // A new object is built per reading, so objects already passed to the listener are
                // not changed by later readings.
                QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
                kitchenDevice.setBluetooth(true);
                kitchenDevice.setNegative(isNegative);
                kitchenDevice.setOverload(isOverload);
                kitchenDevice.setPeel(isWeightPeel);
                kitchenDevice.setUnit(unit);
                kitchenDevice.setWeight(weight);
                kitchenDevice.setStable(stable);

                // Identity fields come from the device given to setDevice, so the listener can
                // tell which scale the reading belongs to.
                kitchenDevice.setRSSI(device.getRSSI());
                kitchenDevice.setMac(device.getMac());
                kitchenDevice.setModeId(device.getModeId());
                kitchenDevice.setName(device.getName());

                if (dataListener != null) {
                    dataListener.onGetBleKitchenWeight(kitchenDevice, weight);
                } else {
                    QNLogUtils.logAndWrite(TAG, "当前listener为null");
                }
                break;
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                // The state defaults to 0 when absent, which the switch below treats as
                // disconnected.
                int state = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address2 = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                if (TextUtils.isEmpty(address2) || !address2.equals(curMac)) {
                    QNLogUtils.logAndWrite(TAG, "当前address与curMac匹配不上" + "  address: " + address2 + "  curMac: " + curMac);
                    return;
                }

                // Code 2 means connecting, 1 connected, and 0 or -1 disconnected. Any other value
                // produces no callback.
                switch (state) {
                    case 2:
                        if (dataListener != null) {
                            dataListener.onBleKitchenConnecting(device);
                        } else {
                            QNLogUtils.logAndWrite(TAG, "当前listener为null");
                        }
                        QNLogUtils.log(TAG, "蓝牙厨房秤正在连接");
                        break;
                    case 1:

                        if (dataListener != null) {
                            dataListener.onBleKitchenConnected(device);
                        } else {
                            QNLogUtils.logAndWrite(TAG, "当前listener为null");
                        }
                        QNLogUtils.log(TAG, "蓝牙厨房秤已连接");
                        break;
                    case -1:
                    case 0:
                        if (dataListener != null) {
                            dataListener.onBleKitchenDisconnected(device);
                            // Clearing the device makes later broadcasts stop at the null check
                            // until setDevice is called again.
                            device = null;
                        } else {
                            QNLogUtils.logAndWrite(TAG, "当前listener为null");
                        }
                        QNLogUtils.log(TAG, "蓝牙厨房秤已断开连接");
                        break;
                }
                break;
        }
    }

    /**
     * Sets the scale whose MAC later broadcasts must match. Passing null stops all handling.
     */
    public void setDevice(QNBleKitchenDevice device) {
        this.device = device;
    }
}
