package com.yolanda.health.qnblesdk;

import com.yolanda.health.qnblesdk.listen.QNBleConnectionChangeListener;
import com.yolanda.health.qnblesdk.listener.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.listener.QNScaleDataListener;
import com.yolanda.health.qnblesdk.listen.QNResultCallback;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.net.URI;
import java.util.Date;

/**
 * Abstract entry point of the SDK. Most operations report their outcome only through a
 * QNResultCallback. buildUser, getConfig and convertWeightWithTargetUnit also return a value.
 */
public abstract class QNBleApi {
    /**
     * init sdk
     *
     * @param appId  应用id
     * @param secret 应用秘钥
     * @param resultCallback 返回是否成功
     */
    public abstract void initSdk(String appId, String secret, QNResultCallback resultCallback);
 /**
  * Overload of initSdk that takes a host URI in place of the secret. It reports success or failure
  * through resultCallback in the same way.
  */
 public abstract void initSdk(String appId,URI host, QNResultCallback resultCallback);

    /**
     * setDeviceScanListener
     *
     * @param mDeviceScanListener deviceScanListener
     */
    public abstract void setBleDeviceDiscoveryListener(QNBleDeviceDiscoveryListener mDeviceScanListener);

    /**
     * startScan
     *
     * @param config         qnConfig
     * @param resultCallback 返回值
     */
    public abstract void startBleDeviceDiscovery(QNConfig config, QNResultCallback resultCallback);

    /**
     * stopScan
     *
     * @param resultCallback 返回值
     */
    public abstract void stopBleDeviceDiscovery(QNResultCallback resultCallback);

    /**
     * setDeviceConnectListener
     *
     * @param connectionChangeListener connectListener
     */
    public abstract void setBleConnectionChangeListener(QNBleConnectionChangeListener connectionChangeListener);

    /**
     * setDataResponseListener
     *
     * @param dataListener dataResponseListener
     */
    public abstract void setDataListener(QNScaleDataListener dataListener);

    /**
     * buildUser
     *
     * @param clientId       用户id
     * @param height         身高
     * @param gender         性别
     * @param birthday       生日
     * @param resultCallback 回调
     * @return QNUser
     */
    public abstract QNUser buildUser(String clientId, int height, String gender, Date birthday, QNResultCallback resultCallback);

    /**
     * 执行连接时调用
     *
     * @param device    scanResult
     * @param user      qnUser
     */
    public abstract void connectDevice(QNBleDevice device, QNUser user, QNResultCallback resultCallback);

    /**
     * Disconnects using the device object.
     */
    public abstract void disconnectDevice(QNBleDevice device, QNResultCallback resultCallback);

    /**
     * Same as the overload above, but keyed by MAC address, so only the address needs to be at
     * hand.
     */
    public abstract void disconnectDevice(String macAddress, QNResultCallback resultCallback);

    /**
     * 获取配置
     */
    public abstract QNConfig getConfig();

    /**
     * 转换单位
     *
     * @param mWeightKg   待转换的重量数据
     * @param targetUnit  目标单位
     * @return 转换后的数据
     */
    public abstract String convertWeightWithTargetUnit(double mWeightKg, int targetUnit);
}
