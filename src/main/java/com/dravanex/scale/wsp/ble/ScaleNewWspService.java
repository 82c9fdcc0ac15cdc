/*
 * Lets callers start or stop a BLE scale connection, search for Wi-Fi, delete users or identify a
 * weight without holding a manager object.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.List;

/**
 * Static entry points. Each call fetches the ScaleNewWspServiceManager instance for the given
 * context and forwards the request to it.
 */
public class ScaleNewWspService {
    public static void start(Context context, BleScale bleScale, BleUser currentUser) {
        ScaleNewWspServiceManager serviceManager = ScaleNewWspServiceManager.getInstance(context);
        // The same context goes to both the manager lookup and startConnect.
        serviceManager.startConnect(context, bleScale, currentUser);
    }

    public static void stop(Context context) {
        ScaleNewWspServiceManager serviceManager = ScaleNewWspServiceManager.getInstance(context);
        serviceManager.stopConnect();
    }

    public static void searchWifi(Context context){
        ScaleNewWspServiceManager serviceManager = ScaleNewWspServiceManager.getInstance(context);
        serviceManager.searchWifi();
    }

    public static boolean deleteUser(Context context, List<Integer> users) {
        // Returns the manager's result unchanged, so its meaning is decided there.
        return ScaleNewWspServiceManager.getInstance(context).deleteUser(users);
    }

    public static boolean identifyWeight(Context context, Double weight) {
        // The weight is a boxed Double, so a null can reach the manager; it is forwarded as-is
        // without checks.
        return ScaleNewWspServiceManager.getInstance(context).identifyWeight(weight);
    }
}
