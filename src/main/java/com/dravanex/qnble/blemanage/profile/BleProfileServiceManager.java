/*
 * Drives one BLE connection at a time and turns every BleManagerCallbacks event into a local
 * broadcast. The constructor builds the subclass-supplied BleManager and registers itself as its
 * callback target. onStart then resolves the address, clears any existing bond and connects.
 * Callbacks update mConnected, mDeviceAddress and mDeviceName and cancel the manager's connect
 * timeout runnable at points such as service discovery, link loss or disconnect. Disconnect and
 * error both end in onDestroy, which closes and drops the BleManager. After that, this object
 * cannot connect again until a new one is built.
 */
package com.dravanex.qnble.blemanage.profile;

import static com.dravanex.qnble.blemanage.profile.BleProfileService.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 供外部调用的总的管理连接的类
 */

public abstract class BleProfileServiceManager implements BleManagerCallbacks {


    private static final String TAG = "BleProfileServiceManager";

    protected Context mContext;
    protected Handler mHandler;
    protected String mDeviceAddress;
    protected boolean mConnected;
    private String mDeviceName;


    /**
     * Created once in the constructor and set to null by onDestroy; onStart only logs when it is
     * null.
     */
    private BleManager<BleManagerCallbacks> mBleManager;


    /**
     * Leaves the context, handler and BleManager unset, so the broadcasting methods need the
     * Context constructor.
     */
    protected BleProfileServiceManager() {

    }


    protected BleProfileServiceManager(Context context) {
        mContext = context;
        // The handler is bound to the main looper, so anything posted through it runs on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());

        /* 初始化 BleManager 管理类; */
        mBleManager = initializeManager();

        /* 传递回调接口给 BleManager 设置、获取蓝牙的连接状态和服务发现等信息*/
        mBleManager.setGattCallbacks(this);
    }

    /**
     * Subclasses supply the concrete manager; it must return non-null because setGattCallbacks is
     * called on it immediately.
     */
    protected abstract BleManager initializeManager();

    /**
     * 每一个 BleManager 被传递进来回调是为了初始化后进行连接操作。 这个方法会异步触发 BleManagerCallbacks#onDeviceConnected()回调
     */
    public void onStart(final String deviceAddress) {
        mDeviceAddress = deviceAddress;

        // The CONNECTING broadcast is sent before the address is checked, so listeners receive it
        // even when the method then returns early.
        Intent statechange = new Intent(BROADCAST_CONNECTION_STATE);
        statechange.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
        statechange.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(statechange);

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Empty or null address stops here, before getRemoteDevice, which would reject it.
        if (deviceAddress == null || TextUtils.isEmpty(deviceAddress)) {
            QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备蓝牙地址异常:" + deviceAddress);
            return;
        }
        final BluetoothDevice mDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        if (mDevice == null) {
            QNLogUtils.logAndWrite(TAG, "通过蓝牙地址获取蓝牙设备失败:" + deviceAddress);
            return;
        }

        mDeviceName = mDevice.getName();

        QNLogUtils.log(TAG, "开始连接设备时，设备绑定状态:" + mDevice.getBondState());
        // Any existing or pending bond is removed through reflection before connecting, so each
        // connection starts unbonded.
        if (mDevice.getBondState() != BluetoothDevice.BOND_NONE) {
            boolean removed = removeBond(mDevice);
            QNLogUtils.logAndWrite(TAG, "开始连接设备时，设备是绑定状态:" + removed);
        }
        /*开始连接蓝牙设备 */
        if (mBleManager != null) {
            mBleManager.connect(mDevice);
        } else {
            QNLogUtils.logAndWrite(TAG, "mBleManager还未初始化");
        }
    }

    /**
     * Cancels the pending connect timeout before closing, then clears all per-connection state;
     * exceptions are swallowed so teardown never throws.
     */
    public void onDestroy() {
        try {
            final BleManager gm = mBleManager;
            if (gm != null && mHandler != null) {
                gm.mHandler.removeCallbacks(gm.connectOverRunnable);
                gm.close();
            }
            mBleManager = null;
            mDeviceAddress = null;
            mDeviceName = null;
            mConnected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public void onDeviceConnected() {
        // Device name is included here because onStart read it from the BluetoothDevice before
        // connecting.
        mConnected = true;
        Intent connectionBraodcast = new Intent(BROADCAST_CONNECTION_STATE);
        connectionBraodcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
        connectionBraodcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        connectionBraodcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(connectionBraodcast);
    }

    @Override
    public void onDeviceDisconnecting() {
        Intent connectionBraodcast = new Intent(BROADCAST_CONNECTION_STATE);
        connectionBraodcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
        connectionBraodcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(connectionBraodcast);
    }

    @Override
    public void onDeviceDisconnected() {
        // The address is cleared only after the DISCONNECTED broadcast so the intent still carries
        // it; onDestroy then releases the manager.
        mConnected = false;
        mDeviceName = null;
        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        }
        Intent connectionBraodcast = new Intent(BROADCAST_CONNECTION_STATE);
        connectionBraodcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
        connectionBraodcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(connectionBraodcast);
        mDeviceAddress = null;
        onDestroy();
    }

    /**
     * 移除绑定   反射调用BluetoothDevice类内部的removeBond()方法
     */
    protected boolean removeBond(BluetoothDevice mDevice) {
        Method removeBond = null;
        try {
            removeBond = mDevice.getClass().getMethod("removeBond");
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        if (removeBond == null) {
            return false;
        }
        boolean removed;
        try {
            removed = (Boolean) removeBond.invoke(mDevice);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        return removed;
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        if (mBleManager != null && mBleManager.mHandler != null) {
            mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        }
        Intent connectionBraodcast = new Intent(BROADCAST_CONNECTION_STATE);
        connectionBraodcast.putExtra(EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
        connectionBraodcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(connectionBraodcast);
    }

    @Override
    public void onServicesDiscovered(boolean optionalServicesFound) {
        // Reaching service discovery means the connection attempt succeeded, so the timeout
        // runnable is cancelled. This dereferences mBleManager, which assumes onDestroy has not
        // run yet.
        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
        broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceReady() {
        final Intent broadcast = new Intent(BROADCAST_DEVICE_READY);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onDeviceNotSupported() {
        // Reuses the services-discovered action with both flags false to signal that the device
        // lacks the required service.
        Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
        broadcast.putExtra(EXTRA_SERVICE_SECONDARY, false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBatteryValueReceived(int value) {
        final Intent broadcast = new Intent(BROADCAST_BATTERY_LEVEL);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_BATTERY_LEVEL, value);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBondingRequired() {
        final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        // Reports BOND_BONDING while bonding is in progress; onBonded follows with BOND_BONDED.
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    public void onBonded() {
        final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }

    @Override
    @RequiresApi(api = 18)
    public void onError(final String message, final int errorCode) {
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);

        mBleManager.mHandler.removeCallbacks(mBleManager.connectOverRunnable);
        mBleManager.disconnect();
        onDestroy();
    }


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
