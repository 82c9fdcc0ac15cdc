package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;

/**
 * 描述：The Wsp scale data listener.
 */
public interface QNWspScaleDataListener extends QNScaleDataListener {
    /**
     * 注册用户完成
     *
     * @param device the device
     * @param qnUser the user
     */
    void wspRegisterUserComplete(QNBleDevice device, QNUser qnUser);

    /**
     * 是否已开启定位同步
     *
     * @param device       the device
     * @param locationSync the location sync
     */
    void wspLocationSyncStatus(QNBleDevice device, boolean locationSync);

    /**
     * 读取SN完成
     *
     * @param device the device
     * @param sn     the sn
     */
    void wspReadSnComplete(QNBleDevice device, String sn);

    /**
     * 恢复出厂设置的结果
     */
    void wspRestoreFactorySettings(QNBleDevice device, boolean result);

    /**
     * 访客测量时，SDK向app取该用户上一次测量数据的hmac
     */
    String wspGetLastDataHmac(QNBleDevice device, QNUser qnUser);
}
