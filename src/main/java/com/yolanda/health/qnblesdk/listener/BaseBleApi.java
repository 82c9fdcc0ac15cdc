/*
 * Declares the SDK surface for Bluetooth scales: initialization, scanning, connecting and
 * disconnecting, building users and devices, WiFi setup, unit conversion and logging. Actions take
 * a QNResultCallback for their outcome, while the set…Listener methods register separate listeners
 * for discovery, connection changes, scale data and logs. The overloads of initSdk,
 * disconnectDevice and buildUser differ only in how the same input is supplied or in how many user
 * attributes are given.
 */
package com.yolanda.health.qnblesdk.listener;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.yolanda.health.qnblesdk.constant.UserGoal;
import com.yolanda.health.qnblesdk.constant.UserShape;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleBroadcastDevice;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNBleKitchenDevice;
import com.yolanda.health.qnblesdk.out.QNBleProtocolHandler;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.out.QNWiFiConfig;

import java.net.URI;
import java.util.Date;

/**
 * Operations report their outcome through the QNResultCallback passed in. The build methods also
 * return the object they build.
 */
public interface BaseBleApi {

    //SDK初始化
    void initSdk(String apiId, String secret, final QNResultCallback qnResultCallback);

    /**
     * Overload that takes a URI where the other takes a secret string.
     */
    void initSdk(String apiId, URI uri, final QNResultCallback qnResultCallback);


    //设备扫描
    void startBleDeviceDiscovery(final QNResultCallback qnResultCallback);

    /**
     * Takes no result callback, unlike start and stop, so the listener is a separate channel from
     * the callback passed to startBleDeviceDiscovery.
     */
    void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener listener);

    /**
     * Mirrors startBleDeviceDiscovery, with its own callback for the stop request.
     */
    void stopBleDeviceDiscovery(final QNResultCallback qnResultCallback);

    //设备连接
    void connectDevice(final QNBleDevice device, final QNUser user, final QNResultCallback qnResultCallback);

    /**
     * Identifies the device by its QNBleDevice object; the overload below takes a MAC string
     * instead.
     */
    void disconnectDevice(final QNBleDevice device, final QNResultCallback qnResultCallback);

    /**
     * Overload for disconnecting by MAC string when no QNBleDevice object is at hand.
     */
    void disconnectDevice(final String device_mac, final QNResultCallback qnResultCallback);

    /**
     * Each listener setter takes a single listener and no callback, so none of them reports an
     * outcome.
     */
    void setBleConnectionChangeListener(final QNBleConnectionChangeListener bleConnectionChangeListener);

    void setDataListener(final QNScaleDataListener qnScaleDataListener);

    //配置
    QNConfig getConfig();

    /**
     * Returns the converted weight as a String rather than a number; targetUnit is an int code and
     * the call takes no callback.
     */
    String convertWeightWithTargetUnit(final double weight, final int targetUnit);


    //用户
    QNUser buildUser(final String userId, final int height, final String userNickName, final Date birthday, final QNResultCallback qnResultCallback);

    /**
     * Same as the first buildUser overload plus an int gender.
     */
    QNUser buildUser(final String userId, final int height, final String userNickName, final Date birthday, final int gender, final QNResultCallback qnResultCallback);

    QNUser buildUser(final String userId, final int height, final String userNickName, final Date birthday, @NonNull UserShape userShape,
                     @NonNull UserGoal userGoal, final QNResultCallback qnResultCallback);

    QNUser buildUser(@NonNull String userId, int height, @NonNull String userNickName, @NonNull Date birthday, int gender, @NonNull UserShape userShape,
                     @NonNull UserGoal userGoal, @NonNull QNResultCallback qnResultCallback);

    /**
     * Same as the overload above plus a double targetWeight.
     */
    QNUser buildUser(@NonNull String userId, int height, @NonNull String userNickName, @NonNull Date birthday, int gender, @NonNull UserShape userShape,
                     @NonNull UserGoal userGoal, double targetWeight, @NonNull QNResultCallback qnResultCallback);

    /**
     * Builds a device from the raw parts of a scan: the BluetoothDevice, its RSSI and the scan
     * record bytes.
     */
    QNBleDevice buildDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord, final QNResultCallback qnResultCallback);

    //广播操作
    QNBleBroadcastDevice buildBroadcastDevice(@NonNull final BluetoothDevice device, final int rssi, @NonNull final byte[] scanRecord,
                                              @NonNull final QNResultCallback qnResultCallback);

    /**
     * Takes the same scan parts as buildBroadcastDevice but returns a QNBleKitchenDevice.
     */
    QNBleKitchenDevice buildKitchenDevice(@NonNull final BluetoothDevice device, final int rssi, @NonNull final byte[] scanRecord,
                                          @NonNull final QNResultCallback qnResultCallback);

    /**
     * Takes only the device and callback, with no user or WiFi configuration.
     */
    void registerWiFiBleDevice(@NonNull final QNBleDevice device, @NonNull final QNResultCallback qnResultCallback);

    /**
     * Connects and hands over the WiFi configuration in one call.
     */
    void connectDeviceSetWiFi(final QNBleDevice device, final QNUser user, final QNWiFiConfig wiFiConfig,
                              final QNResultCallback qnResultCallback);

    //调试选项
    void setLogListener(QNLogListener logListener);

    QNBleProtocolHandler buildProtocolHandler(final QNBleDevice device, final QNUser user, final QNBleProtocolDelegate qnBleProtocolDelegate,
                                              @NonNull final QNResultCallback qnResultCallback);

    void setNotificationInfo(@NonNull String title, @NonNull String body, @NonNull QNResultCallback qnResultCallback);
}
