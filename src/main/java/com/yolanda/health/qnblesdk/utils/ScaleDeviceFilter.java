/*
 * Decides whether a scanned BLE device may be offered for connection, from its advertised name, a
 * model decoded from the scan data, and the connectOther setting held in QNFileDataUtils.
 */
package com.yolanda.health.qnblesdk.utils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;

/**
 * 设备过滤逻辑
 */
public class ScaleDeviceFilter {

    public static boolean isAcceptableDevice(ScanResult scanResult) {
        //不是公司型号的设备，只有允许连接其他设备且在设备名列表中时才可连接
        String deviceName = scanResult.getLocalName();
        final String defaultModel = ScaleBleUtils.decodeInternalModel(scanResult);
        boolean isQnScale = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(deviceName);
        final boolean acceptOtherDeviceConfig = QNFileDataUtils.connectOther == 1;
        final boolean companyModel = QNFileDataUtils.isContainModel(defaultModel);
        // A device whose decoded model is in the company list is always accepted. Otherwise, with
        // connectOther equal to 1 it passes only if its name is in QN_DEVICE_BLE_NAMES. With any
        // other connectOther value it is rejected.
        if (!companyModel && acceptOtherDeviceConfig && !isQnScale) {
            QNLogUtils.logAndWrite("QNScaleUtils", "能连接其他设备，且扫描的设备不包含在设备信息表中，也不是公司的设备：" + deviceName + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        } else if (!acceptOtherDeviceConfig && !companyModel) {
            QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + defaultModel);
            return false;
        }
        return true;
    }
}
