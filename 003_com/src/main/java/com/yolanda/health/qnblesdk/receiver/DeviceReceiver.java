/*
 * Turns scan broadcasts into discovery callbacks for the scan session tagged "qn-sdk-scan". A
 * start broadcast sets the scanning flag, clears the device cache and may schedule an automatic
 * stop. While scanning is true, device-appear broadcasts are filtered and de-duplicated by MAC
 * against scannedDevices. Stop and fail broadcasts clear the flag and the cache and cancel any
 * pending stop task. The config reference is taken once from ConfigHolder in the constructor.
 */
package com.yolanda.health.qnblesdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.filter.ScanResultFilter;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.mapping.ConfigHolder;
import com.yolanda.health.qnblesdk.out.DeviceFactory;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceReceiver extends BroadcastReceiver implements AdvertiseStatusCallback {

	private QNConfig config;
	private boolean scanning;
	/**
	 * Devices reported in the current session, one entry per MAC. Cleared on start, stop and fail
	 * broadcasts.
	 */
	private List<QNBleDevice> scannedDevices = new CopyOnWriteArrayList<>();
	private Handler handler;
	private Context context;
	private QNBleDeviceDiscoveryListener discoveryListener;
	/**
	 * Posted only by the start branch, right after the pending copy is removed, so at most one
	 * auto-stop is waiting at a time.
	 */
	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	public DeviceReceiver(@NonNull QNBleDeviceDiscoveryListener discoveryListener, @NonNull Handler handler, @NonNull Context context) {
		this.discoveryListener = discoveryListener;
		this.handler = handler;
		this.context = context;
		this.config = ConfigHolder.getInstance().getConfig();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		switch (intent.getAction()) {
			case "action_device_appear":
				// Sightings that arrive outside a started session are dropped.
				if (!scanning) {
					return;
				}
				ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
				if (scanResult == null) {
					QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--scanResult==null");
					return;
				}
				// A broadcast that already shows a one-to-one connection gets only a log line.
				// Results that are not QN scales or that ScanResultFilter rejects fall through to
				// the break with no callback.
				if (!ScaleBleUtils.checkoutBroadCastConnected(scanResult)) {
					QNBleDevice device = DeviceFactory.getInstance().newDevice();
					if (ScaleBleUtils.isQNScale(scanResult) && ScanResultFilter.accept(scanResult)) {
						device = device.getBleDevice(scanResult);
						// Looked up before the config check. A value of -1 means this MAC has not
						// been reported yet in this session.
						int index = findDeviceIndex(device);
						if (config == null) {
							QNLogUtils.logAndWrite("DeviceReceiver", "mDeviceReceiver--mQNConfig==null");
							return;
						}
						//处理广播设备
						if (device.getDeviceType() == 120) {
							// Type 120 devices get the broadcast callback here and then still pass
							// through the duplicate and screen-on handling below. Type 130 returns
							// instead.
							QNBleBroadcastDevice qnBleBroadcastDevice = new QNBleBroadcastDevice();
							qnBleBroadcastDevice.buildData(context, scanResult);
							discoveryListener.onBroadcastDeviceDiscover(qnBleBroadcastDevice);
						}
						//处理厨房秤设备
						else if (device.getDeviceType() == 130) {
							QNBleKitchenDevice kitchenDevice = new QNBleKitchenDevice();
							kitchenDevice.buildData(scanResult);
							discoveryListener.onKitchenDeviceDiscover(kitchenDevice);
							//直接返回，不再走后续的回调
							return;
						}

						// With duplicates allowed, every sighting that passes the screen-on filter
						// replaces the cached entry and is reported again. Otherwise only a first
						// sighting (index -1) is reported. Example: the same MAC seen twice with
						// duplicates off gives one onDeviceDiscover. A screen-off sighting
						// filtered out by onlyScreenOn is not cached, so a later screen-on
						// sighting still counts as first.
						if (config.isAllowDuplicates()) {
							if (config.isOnlyScreenOn()) {
								if (device.isScreenOn()) {
									addOrUpdateDevice(device, index);
									discoveryListener.onDeviceDiscover(device);
								}
							} else {
								addOrUpdateDevice(device, index);
								discoveryListener.onDeviceDiscover(device);
							}

						} else if (index == -1) {
							// 不允许重复回调时，只回调之前没有搜索到的设备
							if (config.isOnlyScreenOn()) {
								if (device.isScreenOn()) {
									addOrUpdateDevice(device, index);
									discoveryListener.onDeviceDiscover(device);
								}
							} else {
								addOrUpdateDevice(device, index);
								discoveryListener.onDeviceDiscover(device);
							}
						}
						// Logged for every accepted QN device, whether or not a callback fired.
						QNLogUtils.logAndWrite("DeviceReceiver", "扫描到的设备：" + device.getMac() + "--" + device.getBluetoothName());
						return;
					}
				} else {
					QNLogUtils.log("DeviceReceiver", "mDeviceReceivery,一对一广播秤已处于连接，不再回调");
				}
				break;
			case "action_start_scan":
				String startScanID = intent.getStringExtra("extra_scan_id");
				// Start broadcasts carrying any other scan id are ignored, so other users of the
				// scan service do not reset this session.
				if (startScanID == null || !startScanID.equals("qn-sdk-scan")) {
					return;
				}
				scanning = true;
				scannedDevices.clear();
				discoveryListener.onStartScan();
				// 移除所有停止扫描任务
				handler.removeCallbacks(stopScanTask);
				// A null config means no automatic stop.
				int duration = null == config ? 0 : config.getDuration();
				// 用户设置了值但是不满足最小时间，走最小时间，因为用户不设置就是默认持续扫描
				if (duration != 0 && duration < 3000) {
					// Example: 1000 ms becomes 3000, 5000 stays 5000, and 0 stays 0, which leaves
					// the scan running until it is stopped.
					duration = 3000;
				}
				// 0 表示持续扫描，用户不设置
				if (duration != 0) {
					// 设置新的停止扫描任务
					handler.postDelayed(stopScanTask, duration);
				}
				QNLogUtils.log("DeviceReceiver", "开始扫描，清除设备缓存");
				break;
			case "action_stop_scan":
				String stopScanId = intent.getStringExtra("extra_scan_id");
				// Only the same scan id ends the session. The cache is cleared before onStopScan
				// is called.
				if (stopScanId == null || !stopScanId.equals("qn-sdk-scan")) {
					return;
				}
				scannedDevices.clear();
				discoveryListener.onStopScan();
				scanning = false;
				// 移除所有停止扫描任务
				handler.removeCallbacks(stopScanTask);
				QNLogUtils.log("DeviceReceiver", "停止扫描，清除设备缓存");
				break;
			case "action_scan_fail":
				scanning = false;
				scannedDevices.clear();
				// 移除所有停止扫描任务
				handler.removeCallbacks(stopScanTask);
				int scanFailType = intent.getIntExtra("extra_scan_fail_type", 0);
				// Failure type 6 ends the session silently without onScanFail. Any other type is
				// reported, including 0 from a missing extra.
				if (scanFailType != 6) {
					discoveryListener.onScanFail(scanFailType);
					QNLogUtils.companyLog("DeviceReceiver", "扫描反馈码:" + scanFailType);
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onStartSuccess() {

	}

	@Override
	public void onStartFailure() {

	}


	/**
	 * Runs from stopScanTask or from outside callers. It asks BleScanService to stop and cancels
	 * the pending auto-stop. The scanning flag and the cache change only when an action_stop_scan
	 * or action_scan_fail broadcast is handled.
	 */
	public void stopScan() {
		BleScanService.stopScan(context, "qn-sdk-scan");
		// 移除所有停止扫描任务
		handler.removeCallbacks(stopScanTask);
	}

	/**
	 * Linear search by MAC in which the first match wins; returns -1 when the MAC is absent. Every
	 * cached device's MAC must be non-null, since equals is called on it.
	 */
	private int findDeviceIndex(QNBleDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			QNBleDevice scannedDevice = scannedDevices.get(i);
			String scannedDeviceMac = scannedDevice.getMac();
			String deviceMac = device.getMac();
			if (scannedDeviceMac.equals(deviceMac)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An index above -1 replaces the entry in place and keeps list order; -1 appends. The index
	 * comes from findDeviceIndex in the same broadcast.
	 */
	private void addOrUpdateDevice(QNBleDevice device, int index) {
		if (index > -1) {
			scannedDevices.set(index, device);
		} else {
			scannedDevices.add(device);
		}
	}

}
