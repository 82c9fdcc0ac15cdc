/*
 * Manages one BLE connection to a scale on top of BleManager, choosing which GATT characteristics
 * to use after service discovery and passing incoming values to a ScaleBleManagerCallback.
 * isRequiredServiceSupported picks one of two characteristic layouts, depending on whether
 * UUID_IBT_SERVICES_1 is present. initGatt then enables notifications or indications and queues
 * the initial read and write. Writes share one in-flight slot, latestCmd, plus a command queue: a
 * write starts at once only when nothing is in flight, and otherwise it waits until
 * onCharacteristicWrite sends the next command.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.dravanex.scale.constant.BleConst.UUID_BATTERY_INFO_READER;
import static com.dravanex.scale.constant.BleConst.UUID_BATTERY_INFO_SERVICE;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_BLE_INTERNAL_MODEL;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_BLE_READER;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_BLE_WRITER;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_NAME_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_NAME_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE_1;
import static com.dravanex.scale.constant.BleConst.UUID_OTA_SERVICES;
import static com.dravanex.scale.constant.BleConst.UUID_OTA_WRITE;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {
	/**
	 * Events raised to the owner: onReceiveData for every read, notified or indicated value,
	 * sendProgress after an OTA write starts, setHoltek when the UUID_IBT_SERVICES_1 layout is
	 * found, and isSupportOTA when the OTA service exists.
	 */
	public interface ScaleBleManagerCallback extends BleManagerCallbacks {
		void onReceiveData(BluetoothGattCharacteristic characteristic);
		void sendProgress();
		void setHoltek();
		void isSupportOTA();
	}

	/**
	 * These are filled during service discovery, and a null reference means the device lacks that
	 * characteristic. The read and write methods return without doing anything when their
	 * characteristic is null.
	 */
	private BluetoothGattCharacteristic yolandaReadBgc;
	private BluetoothGattCharacteristic yolandaWriteBgc;
	private BluetoothGattCharacteristic yolandaBleReadBgc;
	private BluetoothGattCharacteristic yolandaBleWriteBgc;
	private BluetoothGattCharacteristic yolandaNameReadBgc;
	private BluetoothGattCharacteristic batteryBgc;
	private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;
	private BluetoothGattCharacteristic readSnBgc;

	/**
	 * Writes waiting for the in-flight one to finish. A concurrent queue, so adds and polls from
	 * different threads need no extra locking.
	 */
	private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Bytes of the write currently in flight. Null means the channel is idle and the next write
	 * goes out immediately.
	 */
	private byte[] latestCmd;

	ScaleBleManager(Context context) {
		super(context);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void writeScaleData(final byte[] value) {
		if (yolandaWriteBgc == null)
			return;
		if (latestCmd == null)
			writeData(yolandaWriteBgc, value);
		else {
			yolandaWriteBgc.setValue(value);
			BleCmd cmd = new BleCmd();
			cmd.setCharacteristics(yolandaWriteBgc);
			cmd.setData(value);
			cmdQueue.add(cmd);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void writeBleData(final byte[] value) {
		BluetoothGattCharacteristic characteristic = yolandaBleWriteBgc;
		if (characteristic == null)
			characteristic = yolandaWriteBgc;
		if (characteristic == null)
			return;

		if (latestCmd == null)
			writeData(characteristic, value);
		else {
			BleCmd cmd = new BleCmd();
			cmd.setCharacteristics(characteristic);
			cmd.setData(value);
			cmdQueue.add(cmd);
		}
	}

	/**
	 * Queues like the other writes, but against the OTA characteristic. writeData calls
	 * sendProgress once such a write has started.
	 */
	public void WriteOTAData(final byte[] value) {
		if (otaBgc == null)
			return;

		if (latestCmd == null)
			writeData(otaBgc, value);
		else {
			BleCmd cmd = new BleCmd();
			cmd.setCharacteristics(otaBgc);
			cmd.setData(value);
			cmdQueue.add(cmd);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void writeModelData(final byte[] value) {
		BluetoothGattCharacteristic characteristic = yolandaBleInfoWriterBgc;
		if (characteristic == null)
			characteristic = yolandaWriteBgc;
		if (characteristic == null)
			return;
		characteristic.setValue(value);
		writeCharacteristic(characteristic);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean readBattery() {
		if (batteryBgc == null)
			return false;
		return readCharacteristic(batteryBgc);
	}

	/**
	 * Marks the write as in flight before starting it, and a null value leaves latestCmd
	 * unchanged. If the start fails, the slot is cleared so the next caller writes directly.
	 * Commands left in cmdQueue then wait until some later write completes.
	 */
	private void writeData(BluetoothGattCharacteristic characteristic, final byte[] value) {
		if (value != null)
			latestCmd = value;
		characteristic.setValue(value);
		if (!writeCharacteristic(characteristic)) {
			latestCmd = null;
			return;
		}
		// Progress is reported only after a successful start, because the failure path has already
		// returned.
		if (characteristic.getUuid().toString().equals(UUID_OTA_WRITE.toString()))
			mCallbacks.sendProgress();
	}

	/**
	 * Runs after each completed write: it sends the next queued command, or marks the channel idle
	 * when the queue is empty. Example: three writes issued together send the first at once and
	 * the other two one per completion.
	 */
	private void continueWrite() {
		if (!cmdQueue.isEmpty()) {
			BleCmd cmd = cmdQueue.poll();
			writeData(cmd.getCharacteristics(), cmd.getData());
		} else {
			latestCmd = null;
		}
	}
	private BluetoothGattCharacteristic otaBgc;

	/**
	 * readSnBgc is set only in the UUID_IBT_SERVICES_1 layout when the device information service
	 * exists. The value arrives through onCharacteristicRead.
	 */
	public void readSn() {
		if(readSnBgc==null) {
			return;
		}
		readCharacteristic(readSnBgc);
	}


	@Override
	protected BleManagerGattCallback getGattCallback() {
		return bleManagerGattCallback;
	}

	private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
		@Override
		@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			boolean holt8006 = false;
			if (gatt.getService(UUID_IBT_SERVICES_1) != null) {
				holt8006 = true;
			}
			batteryBgc = getCharacteristic(gatt, UUID_BATTERY_INFO_SERVICE, UUID_BATTERY_INFO_READER);

			if (holt8006) {
				mCallbacks.setHoltek();
				yolandaReadBgc = getCharacteristic(gatt, UUID_IBT_SERVICES_1, UUID_IBT_READ_1);
				yolandaWriteBgc = getCharacteristic(gatt, UUID_IBT_SERVICES_1, UUID_IBT_WRITE_1);
				// The other yolanda characteristics are not assigned in this branch, so
				// writeBleData and writeModelData fall back to yolandaWriteBgc.
				BluetoothGattService mDeviceInformationService = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
				if (mDeviceInformationService != null) {  // OTA 设备SN
					readSnBgc = mDeviceInformationService.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
				}
			} else {
				yolandaReadBgc = getCharacteristic(gatt, UUID_IBT_SERVICES, UUID_IBT_READ);
				yolandaWriteBgc = getCharacteristic(gatt, UUID_IBT_SERVICES, UUID_IBT_WRITE);
				yolandaBleReadBgc = getCharacteristic(gatt, UUID_IBT_SERVICES, UUID_IBT_BLE_READER);
				yolandaBleWriteBgc = getCharacteristic(gatt, UUID_IBT_SERVICES, UUID_IBT_BLE_WRITER);
				yolandaNameReadBgc = getCharacteristic(gatt, UUID_IBT_NAME_SERVICES, UUID_IBT_NAME_READ);
				yolandaBleInfoWriterBgc = getCharacteristic(gatt, UUID_IBT_SERVICES, UUID_IBT_BLE_INTERNAL_MODEL);
			}

			if(gatt.getService(UUID_OTA_SERVICES) != null ){ // OTA
				otaBgc = getCharacteristic(gatt, UUID_OTA_SERVICES, UUID_OTA_WRITE);
				mCallbacks.isSupportOTA();
			}
			// Devices named in ScanResult.OLD_WEIGHT_DEVICES need only the read characteristic,
			// and every other device needs both read and write. Returning false signals that the
			// required service is missing.
			if(gatt.getDevice().getName() != null  && ScanResult.OLD_WEIGHT_DEVICES.contains(gatt.getDevice().getName())){
				return yolandaReadBgc != null;
			}else {
				//检验读写通道是否为空
				return yolandaReadBgc != null && yolandaWriteBgc != null;
			}
		}

		@Override
		protected Queue<Request> initGatt(final BluetoothGatt gatt) {
			// Requests run in list order. yolandaReadBgc needs no null check because
			// isRequiredServiceSupported returns true only when it is set. Each optional request
			// is added only when its characteristic was found.
			final LinkedList<Request> requests = new LinkedList<>();
			requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
			if (yolandaBleReadBgc != null) {
				requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
			}
			if (yolandaNameReadBgc != null) {
				requests.add(Request.newReadRequest(yolandaNameReadBgc));
			}
			if(yolandaBleInfoWriterBgc != null) {
				requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{0x42,0x04}));
			}
			return requests;
		}

		@Override
		protected void onDeviceDisconnected() {
			// Resets the write slot and the queue so commands from the old connection are never
			// sent after reconnecting.
			yolandaReadBgc = null;
			yolandaWriteBgc = null;
			yolandaBleReadBgc = null;
			yolandaBleWriteBgc = null;
			yolandaNameReadBgc = null;
			yolandaBleInfoWriterBgc = null;
			batteryBgc = null;
			cmdQueue.clear();
			latestCmd = null;
		}

		// Read, notified and indicated values all reach the same onReceiveData, which receives the
		// characteristic and can tell the source by its UUID.
		@Override
		protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mCallbacks.onReceiveData(characteristic);
		}

		@Override
		protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mCallbacks.onReceiveData(characteristic);
		}

		@Override
		protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mCallbacks.onReceiveData(characteristic);
		}

		// Each completed write advances the queue. Without this call latestCmd would stay set, and
		// every later write would sit in cmdQueue.
		@Override
		protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			continueWrite();
		}
	};
}
