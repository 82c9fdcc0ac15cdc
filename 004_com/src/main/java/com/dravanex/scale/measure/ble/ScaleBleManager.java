/*
 * Wraps the GATT connection to a scale. During service discovery it picks one of two
 * characteristic layouts, depending only on whether UUID_IBT_SERVICES_1 is present, and stores the
 * characteristics it finds in fields; the device counts as supported only when both the read and
 * write characteristics exist. initGatt then queues setup requests for whichever optional
 * characteristics were found. All incoming reads, notifications and indications go to the
 * callback's onReceiveData. A disconnect clears every stored characteristic, so the write methods
 * do nothing and readBattery returns false until the next discovery.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;

import java.util.LinkedList;
import java.util.Queue;

public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {
    /**
     * These fields are assigned only in isRequiredServiceSupported and nulled in
     * onDeviceDisconnected; the Holtek branch assigns just the read, write and battery ones and
     * leaves the rest untouched.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private BluetoothGattCharacteristic yolandaBleReadBgc;
    private BluetoothGattCharacteristic batteryBgc;
    private BluetoothGattCharacteristic yolandaBleWriteBgc;
    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;

    ScaleBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager<ScaleBleManagerCallback>.BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeScaleData(byte[] data) {
        // Data is dropped without error when no write characteristic is known, for example before
        // discovery or after a disconnect.
        if (yolandaWriteBgc != null) {
            yolandaWriteBgc.setValue(data);
            writeCharacteristic(yolandaWriteBgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] data){
        BluetoothGattCharacteristic bgc;
        // Falls back to the main write characteristic when the separate BLE writer was not found;
        // that writer is never looked up on the Holtek layout.
        if (yolandaBleWriteBgc==null){
            bgc=yolandaWriteBgc;
        } else {
            bgc=yolandaBleWriteBgc;
        }
        if (bgc != null) {
            bgc.setValue(data);
            writeCharacteristic(bgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeModelData(byte[] data){
        BluetoothGattCharacteristic bgc;
        // Same fallback as writeBleData, but keyed on the model characteristic.
        if (yolandaBleInfoWriterBgc==null){
            bgc=yolandaWriteBgc;
        } else {
            bgc=yolandaBleInfoWriterBgc;
        }
        if (bgc != null) {
            bgc.setValue(data);
            writeCharacteristic(bgc);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery(){
        // False means either that no battery characteristic was found or that readCharacteristic's
        // own result was false; any value read arrives later through onCharacteristicRead like
        // other data.
        if(batteryBgc!=null){
            return readCharacteristic(batteryBgc);
        }
        return false;
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
            BluetoothGattService yolandaBleService = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            boolean isHoltekScale = yolandaBleService != null;
            //电量读取
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);
            if (isHoltekScale) {
                // The callback is told before the characteristics are looked up, so the service
                // already reports isHoltek as true even if discovery then fails.
                mCallbacks.setHoltek();
                //读取特征
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                //数据发送特征
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                //读取特征
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                //数据发送特征
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);
                //BLE读取特征
                yolandaBleReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                //BLE写入特征
                yolandaBleWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                //读取设备信息 --名称特征
                yolandaNameReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);
                //向设备写入型号特征
                yolandaBleInfoWriterBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            // Only the read and write characteristics are required; every other one is optional
            // and checked for null in initGatt.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            LinkedList<Request> requests = new LinkedList<>();
            // This needs no null check, because initGatt follows only a successful support check,
            // which guarantees yolandaReadBgc is set. The list is a FIFO queue, so the steps run
            // in order: notifications, then indications, the name read, and the model write.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            if (yolandaBleReadBgc != null) {
                requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
            }
            if (yolandaNameReadBgc != null) {
                requests.add(Request.newReadRequest(yolandaNameReadBgc));
            }
            if (yolandaBleInfoWriterBgc!=null){
                // A fixed two-byte value is written to the model characteristic as part of setup
                // whenever that characteristic exists.
                requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{(byte)0x42 , (byte) 4}));
            }
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;
            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc=null;
            batteryBgc=null;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Reads, notifications and indications all reach the same callback method, so the
            // receiver cannot tell from the call alone which path delivered the value.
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

    };


    /**
     * Implemented by ScaleBleService: setHoltek records the layout, and onReceiveData hands raw
     * values to its decoder.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void setHoltek();

        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }
}
