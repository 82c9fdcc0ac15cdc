/*
 * Defines the shared vocabulary for BLE connection events: broadcast action strings, extra keys
 * and integer connection-state codes. BleProfileServiceManager attaches these to local broadcasts,
 * and receivers read them back. The class is abstract and adds no behavior to JobIntentService;
 * only its public constants are used.
 */
package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

public abstract class BleProfileService extends JobIntentService  {
	private static final String TAG = "BleProfileService";

	public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";

	public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";

	public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";

	public static final String BROADCAST_BOND_STATE = "com.dravanex.ble.BROADCAST_BOND_STATE";
	public static final String BROADCAST_BATTERY_LEVEL = "com.dravanex.ble.BROADCAST_BATTERY_LEVEL";
	public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";

	/** 连接超时 */
	public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

	public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
	/** 设备名称 */
	public static final String EXTRA_DEVICE_NAME = "com.dravanex.ble.EXTRA_DEVICE_NAME";

	/**
	 * Holds one of the STATE_ codes below and is sent with BROADCAST_CONNECTION_STATE.
	 */
	public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_BOND_STATE = "com.dravanex.ble.EXTRA_BOND_STATE";

	/**
	 * Both service flags are booleans: a discovery result sends primary true, and an unsupported
	 * device sends both false.
	 */
	public static final String EXTRA_SERVICE_PRIMARY = "com.dravanex.ble.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "com.dravanex.ble.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_BATTERY_LEVEL = "com.dravanex.ble.EXTRA_BATTERY_LEVEL";
	public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

	/**
	 * Link loss is the only negative code, which keeps it separate from an ordinary disconnect
	 * (0).
	 */
	public final static int STATE_LINK_LOSS = -1;
	public final static int STATE_DISCONNECTED = 0;
	public final static int STATE_CONNECTED = 1;
	public final static int STATE_CONNECTING = 2;
	public final static int STATE_DISCONNECTING = 3;

}
