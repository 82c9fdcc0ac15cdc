/*
 * Static entry points that forward each call to the ScaleWspBleServiceManager singleton obtained
 * for the given context, returning its boolean results unchanged.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * WiFi住户端秤ble连接服务
 */
public class ScaleWspBleService {

    /**
     * Only passes its arguments on; any handling of a null scale or user is left to the manager.
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        ScaleWspBleServiceManager.getInstance(context).startConnect(context, bleScale, bleUser);
    }

    public static void stop(Context context) {
        ScaleWspBleServiceManager.getInstance(context).stopConnect();
    }

    public static void searchWifi(Context context) {
        ScaleWspBleServiceManager.getInstance(context).searchWifi();
    }

    public static boolean reset(Context context) {
        return ScaleWspBleServiceManager.getInstance(context).reset();
    }

    /**
     * The list of user indexes is passed through as given, and the manager's result is returned.
     */
    public static boolean deleteUser(Context context, List<Integer> userIndex) {
        return ScaleWspBleServiceManager.getInstance(context).deleteUser(userIndex);
    }

    public static boolean identifyWeight(Context context, Double weight) {
        return ScaleWspBleServiceManager.getInstance(context).identifyWeight(weight);
    }

    public static boolean setFatMeasurementSwitch(Context context, boolean isOpen, boolean effectDurable) {
        return ScaleWspBleServiceManager.getInstance(context).setFatMeasurementSwitch(isOpen, effectDurable);
    }
}
