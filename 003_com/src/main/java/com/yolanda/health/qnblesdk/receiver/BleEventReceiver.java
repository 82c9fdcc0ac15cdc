/*
 * Receives Bluetooth broadcast intents for one bound scale, keeps a numeric connection state, and
 * forwards connect, disconnect, service-discovery and error events to the registered
 * QNBleConnectionChangeListener. The device, listener and Wi-Fi settings come in through setters;
 * while no device is set, every broadcast is logged and ignored. When a connection-state broadcast
 * reports connected, Wi-Fi provisioning is scheduled on the main looper. The dual decoder adapter
 * gets SSID and password after 2 s, and the WSP adapter gets its WSPWiFIInfo after 4 s. Each send
 * happens only if both its adapter and its settings are non-null at connect time.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.config.DoubleDecoderAdapter;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.listener.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

public class BleEventReceiver extends BroadcastReceiver {

	/**
	 * Bound to the main looper in the constructor, so the delayed Wi-Fi sends run on that thread.
	 */
	protected Handler mainHandler;
	/**
	 * Values set in onReceive: 0 not connected, 1 connected, 2 connecting or services found, 3
	 * error or disconnecting.
	 */
	private int connectionState;// 连接状态
	private QNWiFiConfig wifiConfig;
	private WSPWiFIInfo wspWifiInfo;
	private QNBleConnectionChangeListener connectionListener;
	private QNBleDevice bleDevice;
	/**
	 * Delay before the dual-adapter Wi-Fi send after a connected broadcast. The WSP send below
	 * waits twice as long.
	 */
	private final long wifiSendDelay = 2 * 1000L;
	private final long wspWifiSendDelay = 4 * 1000L;

	public BleEventReceiver() {
		super();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public void setConnectionListener(QNBleConnectionChangeListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public void setBleDevice(QNBleDevice bleDevice) {
		this.bleDevice = bleDevice;
	}

	public void setWifiConfig(QNWiFiConfig wifiConfig) {
		this.wifiConfig = wifiConfig;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		if (null == bleDevice) {
			QNLogUtils.logAndWrite("BleEventReceiver", "当前绑定的设备为null");
			return;
		}
		// Reset on every broadcast. Actions that set no value of their own, such as the Bluetooth
		// switch change, connect timeout and unknown actions, therefore leave the state at 0.
		connectionState = 0;// 未连接
		switch (intent.getAction()) {
			case "com.dravanex.ble.BROADCAST_ERROR":
				connectionState = 3;// 蓝牙出现错误
				int errorCode = intent.getIntExtra("com.dravanex.ble.EXTRA_ERROR_CODE", 0);
				String errorMsg = intent.getStringExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE");
				QNLogUtils.log("BleEventReceiver", "出现蓝牙错误: " + errorCode + ";msg:" + errorMsg);
				if (null != connectionListener) {
					connectionListener.onConnectError(bleDevice, errorCode);
				}
				break;
			case "com.dravanex.ble.DEVICE_READY":
				connectionState = 1;// 蓝牙连接成功
				break;
			case "android.bluetooth.adapter.action.STATE_CHANGED":
				QNLogUtils.log("BleEventReceiver", "蓝牙开关状态发生变化");
				break;
			case "com.dravanex.ble.BROADCAST_CONNECTION_STATE":
				int connectState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
				// Codes from EXTRA_CONNECTION_STATE: -1 and 3 both call onDisconnecting, 0 calls
				// onDisconnected, 1 calls onConnected and 2 calls onConnecting. A missing extra
				// defaults to 0, and other codes do nothing.
				switch (connectState) {
					case -1:
						connectionState = 0;
						if (null != connectionListener) {
							connectionListener.onDisconnecting(bleDevice);
						}
						break;
					case 1:
						connectionState = 1;
						if (null != connectionListener) {
							connectionListener.onConnected(bleDevice);
						}

						/* 配网命令 */
						final DoubleDecoderAdapter doubleDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleDecoderAdapter();
						// The Runnable captures the adapter now, but it reads the wifiConfig field
						// when it runs. A setter call inside the 2 s window therefore changes what
						// is sent.
						if (null != doubleDecoderAdapter && null != wifiConfig) {
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									doubleDecoderAdapter.sendWIFIInfo(wifiConfig.getSsid(), wifiConfig.getPwd(),
											3, 4);
								}
							}, wifiSendDelay);
						}
						final DoubleWspDecoderAdapter doubleWspDecoderAdapter = DecoderAdapterManager.getInstance().getDoubleWspDecoderAdapter();
						if (null != doubleWspDecoderAdapter && null != wspWifiInfo) {
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									doubleWspDecoderAdapter.sendWIFIInfo(wspWifiInfo);
									QNLogUtils.logAndWrite("BleEventReceiver", "wsp秤发送配网命令");
								}
							}, wspWifiSendDelay);
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤已连接");
						break;
					case 2:
						connectionState = 2;// 蓝牙秤正在连接
						if (null != connectionListener) {
							connectionListener.onConnecting(bleDevice);
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤正在连接");
						break;
					// The state becomes 3 only when a listener is registered. Without one it stays
					// 0 from the reset above.
					case 3:
						if (null != connectionListener) {
							connectionState = 3;// 蓝牙秤正在断开连接
							connectionListener.onDisconnecting(bleDevice);
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤正在断开连接");
						break;
					// As with code 3, the state is set here only when a listener exists. It
					// already equals 0 from the reset either way.
					case 0:
						if (null != connectionListener) {
							connectionState = 0;// 蓝牙秤已断开连接
							connectionListener.onDisconnected(bleDevice);
						}
						QNLogUtils.log("BleEventReceiver", "蓝牙秤已断开连接");
						break;
					default:
						break;
				}
				break;
			case "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED":
				connectionState = 2;
				if (null != connectionListener) {
					connectionListener.onServiceSearchComplete(bleDevice);
				}
				QNLogUtils.log("BleEventReceiver", "启动扫描服务搜索完成");
				break;
			// Reports a connect error using the overtime code from CheckStatus rather than an
			// intent extra.
			case "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME":
				QNLogUtils.log("BleEventReceiver", "出现连接超时错误");
				if (null != connectionListener) {
					connectionListener.onConnectError(bleDevice, CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reflects only the most recent broadcast, because onReceive resets the value before each
	 * switch.
	 */
	public int getConnectionState() {
		return connectionState;
	}

	public void setWspWifiInfo(WSPWiFIInfo wspWifiInfo) {
		this.wspWifiInfo = wspWifiInfo;
	}
}
