/*
 * Classifies a BLE scan result into an integer scale type, using its local name, advertised
 * service UUIDs, manufacturer company key and fixed bytes of the advertisement; it returns -1 when
 * no rule matches. isQNScale and decodeInternalModel both call checkScaleType, and
 * decodeInternalModel uses the type to choose which bytes to read. decodeCompanyID supplies the
 * company key for the checks, and decodeState reads one manufacturer byte. Nothing is kept between
 * calls.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;

import java.util.List;

public class ScaleBleUtils {
    private static final String TAG = "ScaleBleUtils";
    /**
     * Company keys are held as hex strings and parsed with radix 16 at each comparison.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    /**
     * 校验设备是否为本公司设备
     *
     * @param result 广播蓝牙扫描结果
     * @return true为本公司设备
     */
    public static boolean isQNScale(ScanResult result) {
        int type = checkScaleType(result);
        if (type == -1) {
            return false;
        }
        return true;
    }

    /**
     * 从广播包中，分析产商ID
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {

        // Returns 0 when the record has no manufacturer data.
        int companyID = 0;
        SparseArray<byte[]> manufacturerDatas = scanRecord
                .getManufacturerSpecificData();
        if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
            // SparseArray keeps its keys in ascending order, so with several manufacturer entries
            // this picks the lowest company key.
            companyID = manufacturerDatas.keyAt(0);
            QNLogUtils.log(TAG, "decodeCompanyID:" + Integer.toHexString(companyID));
        }
        return companyID;
    }

    /**
     * 根据广播包判断设备类型
     *
     * @param result 扫描数据
     * @return 设备类型
     */
    public static int checkScaleType(ScanResult result) {
        int type = -1;
        String localName = result.getLocalName();
        // The name branches exclude each other: a result named "QN-S3" or "OKOK" that fails its
        // own checks stays -1 and is never tested against the service UUIDs.
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerDatas = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
                int companyCode = decodeCompanyID(result.getScanRecord());
                boolean isCompanyCorrect = companyCode == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                        || companyCode == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
                if (isCompanyCorrect) {
                    byte[] valueBroadcast = result.getScanRecord().getBytes();
                    // More than 30 raw bytes are required because byte 20 is read below.
                    if (valueBroadcast != null && valueBroadcast.length > 30) {
                        // Each byte formats as two upper-case hex digits, with negative bytes
                        // shown as their unsigned value. All five must match the fixed prefix
                        // exactly.
                        String curManDataStart = String.format("%02X%02X%02X%02X%02X", valueBroadcast[0], valueBroadcast[1], valueBroadcast[2], valueBroadcast[3], valueBroadcast[4]);
                        //0201 0606 09
                        if (curManDataStart.equals("0201060609")) {
                            int byteTypeAndMore = valueBroadcast[20];
                            // The byte is sign-extended, but shifting right by 7 and masking with
                            // 1 still isolates its top bit. Byte 0x80 becomes -128, -128 >> 7 is
                            // -1 and -1 & 1 is 1, giving 121; byte 0x7F gives 0 and so 120.
                            int makeAnswer = byteTypeAndMore >> 7 & 1;
                            boolean isDoubleScale = makeAnswer == 1;
                            if (isDoubleScale) {
                                type = 121;
                            } else {
                                type = 120;
                            }
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "OKOK".equals(localName)) {
            byte[] data = result.getScanRecord().getBytes();
            if (null != data && data.length > 16) {
                // Bytes 2 and 3 of the raw record must read "AA75", ignoring case. The length
                // check above also covers the later read of bytes 8 and 9 in decodeInternalModel.
                String deviceTypeStr = String.format("%02X%02X", data[2], data[3]);
                if ("AA75".equalsIgnoreCase(deviceTypeStr)) {
                    type = 122;
                }
            }
        } else {
            List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
            // Matching any one of the three service UUIDs is enough; the company key check then
            // applies as in the first branch.
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)) || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)))) {
                SparseArray<byte[]> manufacturerDatas = result.getScanRecord().getManufacturerSpecificData();
                if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
                    int companyCode = decodeCompanyID(result.getScanRecord());
                    boolean isCompanyCorrect = companyCode == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                            || companyCode == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
                    if (isCompanyCorrect) {
                        byte[] values = manufacturerDatas.valueAt(0);
                        if (values != null && values.length > 11) {
                            // Only byte 11 of the first manufacturer value equal to 0x30 gives
                            // 130. Any other value, or a value of 11 bytes or fewer, gives 100.
                            if (values[11] == (byte) 0x30) {
                                type = 130;
                            } else {
                                type = 100;
                            }
                        } else {
                            type = 100;
                        }
                    }
                }
            } else {

                QNLogUtils.log(TAG, "不是qnScale--scanResult:" + result);
            }
        }
        return type;
    }

    /**
     * 从广播包中，分析产商内部型号
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        // Classifies the scan result again instead of taking a type, so the offsets below match
        // the rule that accepted it.
        int type = checkScaleType(scanResult);
        // Stays "0000" when a recognised scale's data is too short for the offsets read below.
        String internalModel = "0000";
        if (type == -1) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        if (type == 120 || type == 121) {
            SparseArray<byte[]> manufacturerDatas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
                byte[] manufacturerData = manufacturerDatas.valueAt(0);
                if (manufacturerData != null && manufacturerData.length > 16) {
                    // Reads byte 14 before byte 13, so byte 13 = 0x01 and byte 14 = 0x02 give
                    // "0201".
                    internalModel = String.format("%02X%02X", manufacturerData[14], manufacturerData[13]);
                }
            }
        } else if (type == 122) {
            byte[] data = scanResult.getScanRecord().getBytes();
            if (data != null && data.length > 16) {
                // Reads the raw record, not the manufacturer value, and keeps the stored byte
                // order.
                internalModel = String.format("%02X%02X", data[8], data[9]);
            }
        } else {
            SparseArray<byte[]> manufacturerDatas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
                byte[] values = manufacturerDatas.valueAt(0);

                if (values != null && values.length > 1) {
                    // Types 100 and 130 take the first two bytes of the first manufacturer value.
                    internalModel = String.format("%02X%02X", values[0], values[1]);
                }
            }
        }
        QNLogUtils.log(TAG, "decodeInternalModel:" + internalModel);
        return internalModel;
    }

    /**
     * 从广播包，解析设备是否开机未连接
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        // Stays true when there is no manufacturer data or its first value has 3 bytes or fewer.
        boolean isSleep = true;
        SparseArray<byte[]> manufacturerDatas = scanRecord
                .getManufacturerSpecificData();
        if (manufacturerDatas != null && manufacturerDatas.size() > 0) {
            byte[] manufacturerData = manufacturerDatas.valueAt(0);
            if (manufacturerData != null && manufacturerData.length > 3) {
                int intold = manufacturerData[3];
                // Only byte 3 equal to 1 gives false; every other value gives true.
                isSleep = intold != 1;
            }
        }
        return isSleep;
    }
}
