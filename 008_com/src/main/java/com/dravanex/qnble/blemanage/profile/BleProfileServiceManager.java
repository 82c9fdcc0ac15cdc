/*
 * Abstract base that runs one BLE device connection through a BleManager supplied by a subclass,
 * and turns that manager's callbacks into LocalBroadcastManager intents. The Context constructor
 * makes a main-looper Handler, asks initializeManager for the manager and registers itself as its
 * callbacks. onStart records the address, announces connecting, removes any existing bond and then
 * connects. The disconnect and error callbacks cancel the manager's pending connectOverRunnable
 * and call onDestroy, which closes and drops the manager. After that, a later onStart only logs
 * that the manager is not initialized and does not connect.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 用于实现设备的连接，断开操作的通用处理，可依据该类出处理通用的操作。
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {
    /**
     * Base for a single-device BLE session: it forwards callbacks from its BleManager as local
     * broadcasts on the "com.dravanex.ble" actions, always tagged with the current device address.
     */
    private static final String TAG = BleProfileServiceManager.class.getSimpleName();
    /**
     * Used both to send every broadcast and to look up the BluetoothManager in onStart.
     */
    protected Context mContext;

    protected Handler mHandler;

    /**
     * Set by onStart and cleared on disconnect or destroy; broadcasts sent after clearing carry a
     * null address.
     */
    protected String mDeviceAddress;
    private String mDeviceName;

    /**
     * True only between onDeviceConnected and the next disconnect, link loss or onDestroy.
     */
    protected boolean mConnected;
    private BleManager<BleManagerCallbacks> mBleManager;

    /**
     * Leaves the context, handler and manager unset.
     */
    protected BleProfileServiceManager() {
    }

    protected BleProfileServiceManager(Context context) {
        this.mContext = context;
        mHandler = new Handler(Looper.getMainLooper());

        // Called from the superclass constructor, so subclass field initializers have not run yet
        // when initializeManager executes.
        mBleManager = initializeManager();
        // Routes every manager event to the callback overrides below.
        mBleManager.setGattCallbacks(this);
    }

    protected abstract BleManager initializeManager();

    /**
     * Broadcasts the connecting state and starts connecting to the device with the given address.
     */
    public void onStart(final String address) {
        // Stored before validation, so the connecting broadcast carries the address even when no
        // connection attempt follows.
        mDeviceAddress = address;

        final Intent updateIntent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        // State 2 marks connecting. Other callbacks send 1 for connected, 3 for disconnecting, 0
        // for disconnected and -1 for link loss.
        updateIntent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 2);
        updateIntent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(updateIntent);
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a non-empty but
        // malformed address instead of returning null.
        final BluetoothAdapter adapter=((BluetoothManager)mContext.
                getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (null != mDeviceAddress && !TextUtils.isEmpty(mDeviceAddress)) {
            BluetoothDevice tempDevice = adapter.getRemoteDevice(mDeviceAddress);
            if (null == tempDevice) {
                QNLogUtils.logAndWrite(TAG, "通过蓝牙地址获取蓝牙设备失败:" + address);
                return;
            }
            mDeviceName = tempDevice.getName();

            // 当设备出现绑定状态异常的情况下，需要先执行解绑的操作，然后才能进行重新绑定操作。
            QNLogUtils.log(TAG, "开始连接设备时，设备绑定状态:" + tempDevice.getBondState());
            // Both bonding and bonded states lead to a bond removal. The result is only logged,
            // and the connect below runs either way.
            if (tempDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                boolean removeResult = removeBond(tempDevice);
                QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备是绑定状态:" + removeResult);
            }

            if (null != mBleManager) {
                mBleManager.connect(tempDevice);
            } else {
                QNLogUtils.logAndWrite(TAG, "mBleManager还未初始化");
            }

        } else {
            QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备蓝牙地址异常:" + address);
        }
    }

    /**
     * Order matters: the pending runnable is removed before close, so it cannot run against a
     * closed manager. Any exception is printed and swallowed.
     */
    public void onDestroy() {
        try {
            // 1.断开蓝牙连接
            if (null != mBleManager && null != mHandler) {
                mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
                mBleManager.close();
            }

            // 2.清空所有资源
            mBleManager = null;
            mDeviceAddress = null;
            mDeviceName = null;
            mConnected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 通过反射，解除设备的绑定。
    protected boolean removeBond(BluetoothDevice btDevice) {
        // Calls the removeBond method by reflection. If the lookup or the call fails, the stack
        // trace is printed and false is returned.
        try {
            Method removeBondMethod = null;
            removeBondMethod = btDevice.getClass().getMethod("removeBond");
            if (removeBondMethod == null) {
                return false;
            }
            // Unboxes the Boolean that the reflected call returns.
            return (Boolean) removeBondMethod.invoke(btDevice);

        } catch (NoSuchMethodException e) {

            e.printStackTrace();
        } catch (InvocationTargetException e) {

            e.printStackTrace();
        } catch (IllegalAccessException e) {

            e.printStackTrace();
        }
        return false;
    }

    /*----------------------- Callbacks for the class that extends BleManager class ------------------------*/

    @Override
    public void onDeviceConnected() {
        // Only this broadcast also carries the device name, which onStart captured from the
        // adapter.
        mConnected = true;
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_NAME", mDeviceName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnecting() {
        // Leaves mConnected unchanged; only the broadcast reports the change.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 3);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceDisconnected() {
        // The name is cleared here, but the address is kept until after the broadcast below.
        mConnected = false;

        mDeviceName = null;

        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        }

        // State 0 is sent while mDeviceAddress still holds the address; clearing it first would
        // send null.
        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
        mDeviceAddress = null;
        // Any disconnect ends the session, because onDestroy closes the manager and sets it to
        // null.
        onDestroy();
    }

    @Override
    public void onLinklossOccur() {
        // Unlike a disconnect, link loss keeps the address, name and manager, and does not call
        // onDestroy.
        mConnected = false;

        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        }

        final Intent broadcast = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1);
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onServicesDiscovered(final boolean optionalServicesFound) {
        // Runs without a null check on the manager.
        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        final Intent service = new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        service.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The primary flag is always true here. onDeviceNotSupported uses the same action with
        // both flags false, so receivers must tell the two apart by these extras.
        service.putExtra("com.dravanex.ble.EXTRA_SERVICE_PRIMARY", true);
        service.putExtra("com.dravanex.ble.EXTRA_SERVICE_SECONDARY", optionalServicesFound);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
    }

    @Override
    public void onDeviceReady() {
        final Intent broadcast = new Intent("com.dravanex.ble.DEVICE_READY");
        broadcast.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported() {
        // Report that neither the primary nor the optional services were found
        final Intent service = new Intent("com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED");
        service.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        service.putExtra("com.dravanex.ble.EXTRA_SERVICE_PRIMARY", false);
        service.putExtra("com.dravanex.ble.EXTRA_SERVICE_SECONDARY", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
    }

    @Override
    public void onBatteryValueReceived(final int value) {
        // The battery value is forwarded unchanged.
        final Intent battery = new Intent("com.dravanex.ble.BROADCAST_BATTERY_LEVEL");
        battery.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        battery.putExtra("com.dravanex.ble.EXTRA_BATTERY_LEVEL", value);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(battery);
    }

    @Override
    public void onBondingRequired() {
        final Intent service = new Intent("com.dravanex.ble.BROADCAST_BOND_STATE");
        service.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        // The BluetoothDevice bond constants are used as extras, so receivers can compare them
        // directly with BOND_BONDING and BOND_BONDED.
        service.putExtra("com.dravanex.ble.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
    }

    @Override
    public void onBonded() {
        final Intent service = new Intent("com.dravanex.ble.BROADCAST_BOND_STATE");
        service.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        service.putExtra("com.dravanex.ble.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
    }

    @RequiresApi(api = 18)
    @Override
    public void onError(final String message, final int errorCode) {
        // The error is broadcast first, while the address is still set.
        final Intent service = new Intent("com.dravanex.ble.BROADCAST_ERROR");
        service.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        service.putExtra("com.dravanex.ble.EXTRA_ERROR_MESSAGE", message);
        service.putExtra("com.dravanex.ble.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(service);
        // Must run before onDestroy on the next lines, because onDestroy sets mBleManager to null.
        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        mBleManager.disconnect();
        onDestroy();
    }

    /**
     * Returns null once a disconnect or onDestroy has cleared the address.
     */
    protected String getDeviceAddress() {
        return mDeviceAddress;
    }

    protected String getDeviceName() {
        return mDeviceName;
    }

    protected boolean isConnected() {
        return mConnected;
    }

}
