/*
 * Drives a single BLE connection and turns each connection callback into a local broadcast that
 * carries the device address. onStart records the address, announces CONNECTING, clears any
 * existing bond and hands the device to the BleManager built by the subclass. That manager then
 * calls back into the BleManagerCallbacks methods here, which share mDeviceAddress, mDeviceName
 * and mConnected, and several of them cancel the manager's pending connectOverRunnable. Disconnect
 * and error both end in onDestroy, which closes and drops the manager. mBleManager is assigned
 * only in the constructor, so each new connection needs a new instance.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BleProfileServiceManager implements BleManagerCallbacks {
	private static final String TAG = BleProfileServiceManager.class.getSimpleName();

	protected Context mContext;


	/**
	 * 当前是否已连接
	 */
	protected boolean mConnected;
	/**
	 * Set in onStart and cleared on disconnect and in onDestroy; every broadcast reads it, so an
	 * event sent after clearing carries a null address.
	 */
	protected String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Set to null by onDestroy; the callbacks that do not check for null assume onDestroy has not
	 * run yet.
	 */
	private BleManager<BleManagerCallbacks> mBleManager;

	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread whatever
	 * thread builds this object.
	 */
	protected Handler mHandler;
	/**
	 * 默认构造器
	 */
	protected BleProfileServiceManager() {

	}

	/**
	 * 有参构造器
	 *
	 * @param context
	 */
	protected BleProfileServiceManager(Context context) {
		// initializeManager runs here, before a subclass's own field initializers, so its
		// implementation must not rely on them. The default constructor leaves the context,
		// handler and manager unset, and onStart needs all three.
		this.mContext = context;
		//保证和主线程一样
		mHandler = new Handler(Looper.getMainLooper());
		// setup the manager
		mBleManager = initializeManager();
		//默认情况直接让 mBleManager 和 蓝牙链式调用方式 回调
		mBleManager.setGattCallbacks(this);
	}

	/**
	 * 抽象初始化
	 *
	 * @return 要求必须有返回值
	 */
	protected abstract BleManager initializeManager();

	/**
	 * Called then the service starts
	 *
	 * @param address the device address
	 */
	public void onStart(final String address) {
		// Stored before the CONNECTING broadcast so that every later callback tags its broadcast
		// with the same address.
		mDeviceAddress = address;
		// notify user about changing the state to CONNECTING
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_CONNECTING);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, address);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
		//开始连接
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
		// here catches it; the CONNECTING broadcast has already been sent by then.
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		// May be null when the system has no cached name; it is sent only with the CONNECTED
		// broadcast.
		mDeviceName = device.getName();
		QNLogUtils.log(TAG, "开始连接设备时，设备绑定状态:" + device.getBondState());
		// Matches both BONDED and BONDING. The result of removeBond is only logged, and connect
		// runs either way.
		if (device.getBondState() != BluetoothDevice.BOND_NONE) {
			boolean isRemoveBond = removeBond(device);
			QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备是绑定状态:" + isRemoveBond);
		}

		mBleManager.connect(device);
	}


	/**
	 * 破坏ble
	 */
	public void onDestroy() {
		/**
		 * 清除蓝牙连接对象
		 * 蓝牙连接的等在任务（handler.postdelayed）
		 */
		mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
		// connectOverRunnable is cancelled first so that it cannot run after the manager is closed
		// and dropped.
		mBleManager.close();
		mBleManager = null;
		mDeviceAddress = null;
		mDeviceName = null;
		mConnected = false;
	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;
		final Intent broadcast = new Intent(
				BleProfileService.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_CONNECTED);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		// This is the only broadcast that carries the device name; all the others send just the
		// address.
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_NAME,mDeviceName);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnecting() {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTING);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnected() {
		mConnected = false;
		mDeviceName = null;
		// 清除蓝牙连接对象
		if(mBleManager != null && mBleManager.mHandler != null){
			mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
		}
		// notify user about changing the state
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
		// The address is cleared only after the DISCONNECTED broadcast goes out, so receivers
		// still learn which device went away.
		mDeviceAddress = null;
		// Closing and releasing the manager here means that a disconnect ends this instance's
		// connection for good.
		onDestroy();
	}

	/**设备蓝牙 cache 处理
	 * 当设备是绑定状态的时候，解绑设备
	 * @param btDevice 设备对象
	 * @return 处理结果
	 */
	protected boolean removeBond(BluetoothDevice btDevice) {
		try {
			// 获取方法
			final Method creMethod = btDevice.getClass().getMethod("removeBond");
			if (creMethod == null) {
				return false;
			}
			return (boolean) creMethod.invoke(btDevice);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onLinklossOccur() {
		// Unlike onDeviceDisconnected, link loss keeps the address, name and manager; only the
		// flag and the pending runnable are reset.
		mConnected = false;
        if(mBleManager != null && mBleManager.mHandler != null){
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        }
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_LINK_LOSS);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
		mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		// Primary is fixed to true here. onDeviceNotSupported sends the same action with both
		// flags false, so receivers tell the two cases apart by EXTRA_SERVICE_PRIMARY.
		broadcast.putExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady() {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_DEVICE_READY);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceNotSupported() {
		final Intent broadcast = new Intent(
				BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(BleProfileService.EXTRA_SERVICE_PRIMARY, false);
		broadcast.putExtra(BleProfileService.EXTRA_SERVICE_SECONDARY, false);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onBatteryValueReceived(final int value) {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_BATTERY_LEVEL);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(BleProfileService.EXTRA_BATTERY_LEVEL, value);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onBondingRequired() {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_BOND_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		// Carries the BluetoothDevice bond constants (BONDING here, BONDED in onBonded), not the
		// STATE_ codes.
		broadcast.putExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@Override
	public void onBonded() {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_BOND_STATE);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(BleProfileService.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BleProfileService.BROADCAST_ERROR);
		broadcast.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(BleProfileService.EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(BleProfileService.EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
		// clear蓝牙连接对象
		mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
		// The order matters: the error broadcast goes out first with the address intact, then the
		// manager disconnects and onDestroy clears the address and releases the manager.
		mBleManager.disconnect();
		onDestroy();
	}

	protected String getDeviceAddress() {
		return mDeviceAddress;
	}

	protected String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Changed only by the connect, disconnect and link-loss callbacks and by onDestroy; onStart
	 * leaves it false until the connection succeeds.
	 */
	protected boolean isConnected() {
		return mConnected;
	}


}
