/*
 * Turns BLE broadcasts about one kitchen scale into calls on a QNBleKitchenDataListener. The
 * caller must give it the current device through setDevice; until then, and after a disconnect or
 * error clears that device, every broadcast is dropped. Connection-state, error and
 * food-scale-data actions are handled, and the rest are ignored. The display unit is not in the
 * weight broadcast. A scale-info listener registered at construction keeps it in a shared field,
 * and each weight reading copies it into a new device object.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.utils.NumberUtils;
import com.qn.device.listener.QNBleKitchenDataListener;

public class QNBleKitchenEventReceiver extends BroadcastReceiver {
    /**
     * The connected scale used to filter broadcasts by MAC. Cleared on disconnect or error, but
     * only when a listener is set.
     */
    private QNBleKitchenDevice device;
    /**
     * Last unit code mapped from scale info. It stays 0 until a kitchen scale reports one.
     */
    private int unit;

    private QNBleKitchenDataListener listener;

    public QNBleKitchenEventReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
        listenScaleInfo();
    }

    /**
     * Runs from the constructor, so the unit is tracked for the receiver's whole life, before any
     * device is set.
     */
    private void listenScaleInfo() {
        RealScaleInfoManager manager = RealScaleInfoManager.getInstance();
        manager.setRealScaleInfoListener(new RealScaleInfoListener() {
            @Override
            public void onScaleInfo(ScaleInfo scaleInfo) {
                // only kitchen scales report their unit here
                if (scaleInfo.getScaleCategory() != ScaleType.SCALE_BLE_FOODIET) {
                    return;
                }
                // map the scale's unit code to the kitchen device unit
                switch (scaleInfo.getScaleUnit()) {
                    case 1:
                        // For example, scale unit 1 becomes 10 and 5 becomes 14. Any code outside
                        // 1..5 leaves the previous unit in place.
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
        // Reads the field once into a local, so the guards below and curMac refer to one snapshot
        // even if setDevice runs during handling.
        QNBleKitchenDevice device = this.device;
        if (device == null) {
            QNLogUtils.logAndWrite("KitchenEventReceiver", "当前device为null");
            return;
        }
        String curMac = device.getMac();
        if (TextUtils.isEmpty(curMac)) {
            QNLogUtils.logAndWrite("KitchenEventReceiver", "当前curMac为null");
            return;
        }
        String action = intent.getAction();

        switch (action) {
            case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
                int status = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
                String address = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
                // An empty or missing address still passes. Only a different non-empty address is
                // dropped.
                if (!TextUtils.isEmpty(address) && !address.equals(curMac)) {
                    QNLogUtils.logAndWrite("KitchenEventReceiver", "当前address与curMac匹配不上  address: " + address + "  curMac: " + curMac);
                    break;
                }
                // Status 1 means connected and 2 means connecting, while 0 and -1 both mean
                // disconnected. Any other status is ignored without a log.
                switch (status) {
                    case 1:
                        if (listener != null) {
                            listener.onBleKitchenConnected(this.device);
                        } else {
                            QNLogUtils.logAndWrite("KitchenEventReceiver", "当前listener为null");
                        }
                        QNLogUtils.log("KitchenEventReceiver", "蓝牙厨房秤已连接");
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onBleKitchenConnecting(this.device);
                        } else {
                            QNLogUtils.logAndWrite("KitchenEventReceiver", "当前listener为null");
                        }
                        QNLogUtils.log("KitchenEventReceiver", "蓝牙厨房秤正在连接");
                        break;
                    case -1:
                    case 0:
                        if (listener != null) {
                            listener.onBleKitchenDisconnected(this.device);
                            // Clearing the device makes later broadcasts stop at the null check
                            // until setDevice is called again.
                            this.device = null;
                        } else {
                            QNLogUtils.logAndWrite("KitchenEventReceiver", "当前listener为null");
                        }
                        QNLogUtils.log("KitchenEventReceiver", "蓝牙厨房秤已断开连接");
                        break;
                }
                break;
            case "com.dravanex.ble.BROADCAST_ERROR":
                int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
                if (listener != null) {
                    // Error broadcasts are not filtered by address, so any BLE error is reported
                    // against the current device.
                    listener.onBleKitchenError(this.device, errorCode);
                    this.device = null;
                } else {
                    QNLogUtils.logAndWrite("KitchenEventReceiver", "当前listener为null");
                }
                break;
            case "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA":
                String macAddress = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");

                // Unlike connection state, weight data needs a non-empty address that matches
                // exactly.
                if (TextUtils.isEmpty(macAddress) || !macAddress.equals(curMac)) {
                    QNLogUtils.logAndWrite("KitchenEventReceiver", "当前address与curMac匹配不上  address: " + macAddress + "  curMac: " + curMac);
                    break;
                }
                boolean peel = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false);
                double weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0);
                boolean negative = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false);
                boolean overload = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false);
                intent.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", 0);
                boolean isStable = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false);
                double radio = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", 1);
                Double value = Double.valueOf(NumberUtils.format((float) radio));
                if (value != 1 && value < 0.1) {
                    // the ratio is not applied to the weight
                }
                // A new object is built for each reading. Identity fields are copied from the
                // stored device, and that stored device is left unchanged for later MAC checks.
                device = new QNBleKitchenDevice();
                device.setBluetooth(true);
                device.setNegative(negative);
                device.setOverload(overload);
                device.setPeel(peel);
                // Uses whatever unit the scale-info listener last set, which is 0 if none has
                // arrived.
                device.setUnit(unit);
                device.setWeight(weight);
                device.setStable(isStable);
                device.setRSSI(this.device.getRSSI());
                device.setMac(this.device.getMac());
                device.setModeId(this.device.getModeId());
                device.setName(this.device.getName());
                if (listener != null) {
                    listener.onGetBleKitchenWeight(device, weight);
                } else {
                    QNLogUtils.logAndWrite("KitchenEventReceiver", "当前listener为null");
                }
                break;
        }
    }

    /**
     * Must be called before broadcasts arrive and again after a disconnect or error, or onReceive
     * drops everything.
     */
    public void setDevice(QNBleKitchenDevice device) {
        this.device = device;
    }
}
