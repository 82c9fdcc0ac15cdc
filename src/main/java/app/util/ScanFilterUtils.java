/*
 * Classifies BLE scan results. isQnDevice decides whether a device may be connected from the
 * cached device configuration, two checks match exact advertised names, and getInternalModel reads
 * a four-hex-digit model from manufacturer data.
 */
package app.util;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNInfoConst;

/**
 * 扫描结果过滤
 */

public class ScanFilterUtils {
    /**
     * 判断是否可以连接此设备
     */
    public static boolean isQnDevice(ScanResult result) {
        String deviceName = result.getLocalName();
        String internalModel = ScaleBleUtils.decodeInternalModel(result);//获得设备的内部型号
        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(deviceName);//设备蓝牙名在容许的蓝牙名设备列表中
        boolean canConnectOther = DeviceConfigCache.connectOther == 1;//true 为允许连接其他设备
        boolean isContainModel = DeviceConfigCache.hasModel(internalModel);//判断扫描的设备的内部型号是否包含在设备信息表的内部型号范围内
        QNLogUtils.logAndWrite("QNScaleUtils", "isQNDev：" + isQNDev + ",canConnectOther:" + canConnectOther + ",isContainModel=" + isContainModel + "，defaultModel:" + internalModel);
        // Outcome: a connectOther of exactly 1 admits any device; any other value admits only
        // devices whose decoded model DeviceConfigCache reports as known.
        if (canConnectOther) {//预留字段为1 则直接连接设备
            QNLogUtils.logAndWrite("QNScaleUtils", "能连接其他设备");
            return true;
        } else {
            if (!isContainModel) {//不允许连接其他设备，且扫描的设备内部型号不包含在设备信息表中的
                QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备内部型号不包含在设备信息表中：" + result.getMac() + ";defaultModel:" + internalModel);
                return false;
            } else {
                return true;
            }
        }
    }


    /**
     * 判断是否为HealthScale广播
     */
    public static boolean isHealthScale(ScanResult result) {
        // Exact, case-sensitive match; a missing local name returns false.
        return result.getLocalName() != null && result.getLocalName().equals("Health Scale");//健康秤
    }

    /**
     * 判断是否为 HeightWeightScale 设备广播
     */
    public static boolean isHeightWeightScale(ScanResult result) {
        // QN-HS,未连接前的设备名
        boolean qn_hs = result.getLocalName() != null && result.getLocalName().equals("QN-HS");
        if (qn_hs) {
            QNLogUtils.logAndWrite("QNScaleUtils", "设备为身高一体机");
        }
        return qn_hs;
    }

    /**
     * 获取设备的内部型号
     */
    public static String getInternalModel(ScanResult result) {
        String defaultModel = "0000";
        // Assumes getScanRecord is non-null. SparseArray keeps its keys sorted, so valueAt(0) is
        // the entry with the lowest manufacturer id.
        SparseArray<byte[]> manufacturerSpecificData = result.getScanRecord().getManufacturerSpecificData();
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            byte[] manufacturerData = manufacturerSpecificData.valueAt(0);
            // Entries of 11 bytes or fewer keep "0000". Otherwise the first two bytes print as
            // unsigned hex, e.g. 0x01 and 0xAB give "01AB".
            if (manufacturerData != null && manufacturerData.length > 11) {
                defaultModel = String.format("%02X%02X", manufacturerData[0], manufacturerData[1]);
            }
        }
        return defaultModel;
    }


}
