/*
 * Finds the scale's GATT service and its notify and write characteristics, enables notifications,
 * and passes every read, notified or indicated value to ScaleBleManagerCallback.onReceiveData.
 * Outgoing bytes go to the write characteristic through writeScaleData or writeModelData. Both
 * characteristics are cleared on disconnect, so writes are skipped until the next connection finds
 * them again.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.other.lefu.LefuConstant;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleLefuBleManager extends BleManager<ScaleLefuBleManager.ScaleBleManagerCallback> {

  ScaleLefuBleManager(Context context) {
    super(context);
  }

  public interface ScaleBleManagerCallback extends BleManagerCallbacks {

    void onReceiveData(BluetoothGattCharacteristic characteristic);
  }

  @NonNull
  @Override
  protected BleManagerGattCallback getGattCallback() {
    return bleManagerGattCallback;
  }

  private BluetoothGattCharacteristic lefuReadBgc;
  private BluetoothGattCharacteristic lefuWriteBgc;

  private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
      // The device counts as supported only when both characteristics are found in this service.
      BluetoothGattService bluetoothGattService = gatt.getService(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES);
      if (bluetoothGattService != null) {
        lefuReadBgc = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES,
            LefuConstant.UUID_LEFU_HEALTH_NOTIFY);
        lefuWriteBgc = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES,
            LefuConstant.UUID_LEFU_HEALTH_WRITE);
      }

      return lefuReadBgc != null && lefuWriteBgc != null;
    }

    @Override
    protected Queue<Request> initGatt(final BluetoothGatt gatt) {
      final LinkedList<Request> requests = new LinkedList<>();

      // Setup only enables notifications on the notify characteristic; nothing is written during
      // it.
      requests.add(Request.newEnableNotificationsRequest(lefuReadBgc));
      return requests;
    }

    @Override
    protected void onDeviceDisconnected() {
      lefuReadBgc = null;
      lefuWriteBgc = null;
    }

    @Override
    protected void onCharacteristicRead(@NonNull BluetoothGatt gatt,
        @NonNull BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }

    @Override
    protected void onCharacteristicNotified(BluetoothGatt gatt,
        BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }

    @Override
    protected void onCharacteristicIndicated(@NonNull BluetoothGatt gatt,
        @NonNull BluetoothGattCharacteristic characteristic) {
      mCallbacks.onReceiveData(characteristic);
    }
  };

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void writeScaleData(byte[] bytes) {
    // If the write characteristic is missing, as before discovery or after a disconnect, the bytes
    // are dropped without any error.
    if (lefuWriteBgc != null) {
      lefuWriteBgc.setValue(bytes);
      writeCharacteristic(lefuWriteBgc);
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
  public void writeModelData(byte[] bytes) {
    if (lefuWriteBgc != null) {
      lefuWriteBgc.setValue(bytes);
      writeCharacteristic(lefuWriteBgc);
    }
  }
}
