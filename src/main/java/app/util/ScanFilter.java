/*
 * Decides from BLE scan results whether to connect, and classifies devices by their advertised
 * name. The connect rule reads ScaleConfig, so before ScaleConfig.load it refuses every device,
 * because connectOther is 0 and the model table is empty.
 */
package app.util;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNInfoConst;

public class ScanFilter {
    public static boolean shouldConnect(ScanResult result) {
        String name = result.getLocalName();
        String internalModel = ScaleBleUtils.decodeInternalModel(result);

        boolean isQNDev = QNInfoConst.QN_DEVICE_BLE_NAMES.contains(name);
        boolean startConnectOther = ScaleConfig.connectOther == 1;
        boolean isContainModel = ScaleConfig.hasModel(internalModel);
        QNLogUtils.logAndWrite("QNScaleUtils", "isQNDev：" + isQNDev + ",canConnectOther:" + startConnectOther + ",isContainModel=" + isContainModel + "，defaultModel:" + internalModel);
        // connectOther == 1 accepts any device. Otherwise the decoded internal model must be in
        // the model table. The known-name check above is only written to the log and does not
        // affect the result.
        if (startConnectOther) {
            QNLogUtils.logAndWrite("QNScaleUtils", "能连接其他设备");
            return true;
        } else if (!isContainModel) {
            QNLogUtils.logAndWrite("QNScaleUtils", "不能连接其他设备，且扫描的设备内部型号不包含在设备信息表中：" + result.getMac()+";defaultModel:" + internalModel);
            return false;
        }
        return true;
    }

    public static boolean isHealthScale(ScanResult scanResult) {
        return scanResult.getLocalName() != null && scanResult.getLocalName().equals("Health Scale");
    }

    public static boolean isHeightScale(ScanResult scanResult){
        boolean isHeightScale = scanResult.getLocalName() != null && scanResult.getLocalName().equals("QN-HS");
        if (isHeightScale) {
            QNLogUtils.logAndWrite("QNScaleUtils", "设备为身高一体机");
        }
        return isHeightScale;
    }

    public static String getModelCode(ScanResult result) {
        //model code from the first two bytes of the manufacturer data
        String code = "0000";
        SparseArray<byte[]> manufactureDataArray = result.getScanRecord().getManufacturerSpecificData();
        if (manufactureDataArray != null && manufactureDataArray.size() > 0) {
            byte[] manufactureData = manufactureDataArray.valueAt(0);
            if (manufactureData != null && manufactureData.length > 11) {
                // Formats the first two bytes as four uppercase hex digits; for example, bytes
                // 0x12 and 0xAB give "12AB". Missing manufacturer data, or data of 11 bytes or
                // fewer, keeps "0000".
                code = String.format("%02X%02X", manufactureData[0], manufactureData[1]);
            }
        }

        return code;
    }
}
