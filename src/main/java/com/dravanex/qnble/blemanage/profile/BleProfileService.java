/*
 * Holds the broadcast actions, extra keys and connection-state codes shared by the Bluetooth
 * profile layer. BleProfileServiceManager imports them statically to build LocalBroadcastManager
 * intents, so listeners must use these exact strings to receive and unpack connection events.
 */
package com.dravanex.qnble.blemanage.profile;

public abstract class BleProfileService {


    private static final String TAG = "BleProfileService";

    /**
     * 定义和上层进行交互的广播的action
     */
    public final static String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public final static String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public final static String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public final static String BROADCAST_BOND_STATE = "com.dravanex.ble.BROADCAST_BOND_STATE";
    public final static String BROADCAST_BATTERY_LEVEL = "com.dravanex.ble.BROADCAST_BATTERY_LEVEL";
    public final static String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    /**
     * Action string for connection timeout, a separate channel from the error broadcast.
     */
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    /**
     * 定义交互广播传递数据的界面
     */
    public final static String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public final static String EXTRA_DEVICE_NAME = "com.dravanex.ble.EXTRA_DEVICE_NAME";
    /**
     * Carries one of the STATE_ integer codes below in BROADCAST_CONNECTION_STATE intents.
     */
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_BOND_STATE = "com.dravanex.ble.EXTRA_BOND_STATE";
    /**
     * Boolean extras: true primary means the required service was found, secondary reports
     * optional services.
     */
    public final static String EXTRA_SERVICE_PRIMARY = "com.dravanex.ble.EXTRA_SERVICE_PRIMARY";
    public final static String EXTRA_SERVICE_SECONDARY = "com.dravanex.ble.EXTRA_SERVICE_SECONDARY";
    public final static String EXTRA_BATTERY_LEVEL = "com.dravanex.ble.EXTRA_BATTERY_LEVEL";
    public final static String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
    public final static String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    /**
     * Connection states Connecting, Connected, Disconnecting, Disconnected etc.
     */
    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;
}
