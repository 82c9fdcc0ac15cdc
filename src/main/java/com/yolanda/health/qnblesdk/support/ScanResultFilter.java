/*
 * Decides whether a BLE scan result may be treated as a connectable scale. When the connect-other
 * flag in QNFileDataUtils is 1, every device passes. Otherwise the advertised local name must be
 * in QNInfoConst.QN_DEVICE_BLE_NAMES, and the decoded internal model must be accepted by
 * QNFileDataUtils.isContainModel.
 */
package com.yolanda.health.qnblesdk.support;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.yolanda.health.qnblesdk.constant.QNInfoConst;
import com.yolanda.health.qnblesdk.utils.QNFileDataUtils;

public class ScanResultFilter {
    // 判断是否是秤
    public static boolean isQnScale(ScanResult scanResult) {
        String localName = scanResult.getLocalName();
        // The decode and both lookups run before any branch, so they happen even when other
        // devices are allowed, and then their results are only logged.
        String internalModel = ScaleBleUtils.decodeInternalModel(scanResult);
        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(localName);
        boolean canConnectOther = QNFileDataUtils.connectOther == 1;
        boolean isContainModel = QNFileDataUtils.isContainModel(internalModel);
        QNLogUtils.log("QNScaleUtils", "isQNDev：" + isQNDev + ",canConnectOther:" + canConnectOther + ",isContainModel=" + isContainModel + "，defaultModel:" + internalModel);
        // 如果允许连接其他设备
        if (canConnectOther) {
            QNLogUtils.logAndWrite("QNScaleUtils", "能连接其他设备");
            return true;
        } else if (!isQNDev) {
            // 这里判断一下广播名称
            QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备名称不包含在设备信息表中：" + localName + scanResult.getMac() + ";defaultModel:" + internalModel);
            // The name is checked before the model, so a device that fails both is logged only for
            // its name.
            return false;
        } else if (!isContainModel) {
            // 这里判断一下内部型号
            QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备内部型号不包含在设备信息表中：" + scanResult.getMac() + ";defaultModel:" + internalModel);
            return false;
        }

        return true;
    }

}
