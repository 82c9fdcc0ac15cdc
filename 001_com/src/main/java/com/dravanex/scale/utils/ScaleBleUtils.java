/*
 * Classifies Bluetooth LE scan results from scales and reads feature flags, counts and model
 * fields from their advertising bytes. checkScaleType is the hub: it uses the advertised local
 * name, service UUIDs and manufacturer data to pick a numeric device type, or -1 when nothing
 * matches. Every other public decoder calls checkScaleType first and reads fixed byte offsets only
 * for the types it handles. For the other types it returns a default: 0, false, -1, null, "0000"
 * or "". The company check in isCompany depends on the company id held in ScaleConfigManager, so a
 * type can change when that configuration changes.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;
import java.util.UUID;

/**
 * All methods are static and the class keeps no state. Most public decoders call checkScaleType
 * again on the same scan result, so a single query repeats the whole classification and its log
 * output.
 */
public class ScaleBleUtils {
    private static final String TAG = "ScaleBleUtils";
    //默认厂商id
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";

    /**
     * A second accepted manufacturer key, parsed as hex in isCompany. A record carrying this key
     * passes the company check whatever company id is configured.
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    /**
     * 判断蓝牙广播数据是否是老设备
     */
    private static boolean isOldYolandaDevice(ScanResult scanResult) {
        // This is an exact, case-sensitive match on the local name; a null name returns false.
        // checkScaleType runs this check last, so a match overrides whatever type the earlier
        // branches found.
        if (scanResult.getLocalName() != null && scanResult.getLocalName().equals("Yolanda-CS10C")) {
            return true;
        }
        return false;
    }

    public static boolean isQNScale(ScanResult scanResult) {
        // Any type other than -1 counts as a scale, including the override value 1 set for the
        // name matched by isOldYolandaDevice.
        if (checkScaleType(scanResult) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Logs the raw record as hex and returns the first manufacturer key, or 0 when the record has
     * no manufacturer data. The caller treats 0 as a company id that will not match.
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        QNLogUtils.logAndWrite(TAG, "广播数据:" + QNLogUtils.byte2hex(scanRecord.getBytes()));
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        int companyID = 0;
        if (manufacturerData != null && manufacturerData.size() > 0) {
            // SparseArray keeps its keys in ascending order, so with several manufacturer entries
            // this is the smallest key. The other entries are ignored.
            companyID = manufacturerData.keyAt(0);
        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(companyID));
        return companyID;
    }

    /**
     * 判断蓝牙广播数据是哪一种设备
     */
    public static int checkScaleType(ScanResult scanResult) {
        // The local name picks one branch. The name branches for QN-S3, QS1, OKOK, KitchenScale
        // and QN-HS are exact matches. Only when none of those names match are the service UUIDs
        // checked. Each branch either sets a type or leaves -1.
        int deviceType = -1;
        String localName = scanResult.getLocalName();
        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            //判断是否是普通广播
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                if (isCompany(scanResult)) {
                    byte[] broadcastBytes = scanResult.getScanRecord().getBytes();
                    // At most 30 bytes are rejected even though only indices 0 to 20 are read
                    // below. Any record of 31 bytes or more passes this check.
                    if (broadcastBytes == null || broadcastBytes.length <= 30) {
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                        return deviceType;
                    }
                    // %02X on a Java byte prints the unsigned value, so 0xFF appears as "FF", not
                    // as a sign-extended int. All the hex prefix comparisons in this class rely on
                    // this.
                    String broadcastHead = String.format("%02X%02X%02X%02X%02X", broadcastBytes[0], broadcastBytes[1], broadcastBytes[2], broadcastBytes[3], broadcastBytes[4]);
                    QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + broadcastHead);
                    if (broadcastHead.equals("0201060609")) {//后面跟着设备名称
                        // The top bit of byte 20 picks the type. For example, 0x85 is the byte
                        // -123; shifting right by 7 gives -1, and masking with 0x01 gives 1, so
                        // the type is 121. A byte of 0x05 gives 0, so the type is 120.
                        int broadcastType = ((broadcastBytes[20] >> 7) & 0x01);
                        broadcastType = broadcastType == 1 ? 121 : 120;
                        deviceType = broadcastType;
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "QS1".equals(localName)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                if (isCompany(scanResult)) {
                    byte[] broadcastBytes = scanResult.getScanRecord().getBytes();
                    // Indices 7 and 8 are read below, so a length of at least 9 is required.
                    // Unlike the QN-S3 branch, a failure here returns without logging.
                    if (broadcastBytes == null || broadcastBytes.length <= 8) {
                        return deviceType;
                    }
                    String broadcastHead = String.format("%02X%02X%02X%02X%02X", broadcastBytes[0], broadcastBytes[1], broadcastBytes[2], broadcastBytes[3], broadcastBytes[4]);
                    if (broadcastHead.equals("0201061BFF")) {
                        // Both the manufacturer-key check and the fixed five-byte prefix must pass
                        // before bytes 7 and 8 are compared. Any other pair of bytes leaves the
                        // type at -1.
                        String broadcastType = String.format("%02X%02X", broadcastBytes[7], broadcastBytes[8]);
                        if (broadcastType.equals("AABB") || broadcastType.equals("AACC")) {
                            deviceType = 124;
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(localName) && "OKOK".equals(localName)) {//OKOK
            // This branch checks neither manufacturer data nor company id. Only the local name and
            // bytes 2 and 3 of the raw record decide the type.
            byte[] broadcastBytes = scanResult.getScanRecord().getBytes();
            if (broadcastBytes == null || broadcastBytes.length <= 16) {
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
                return deviceType;
            }
            String broadcastType = String.format("%02X%02X", broadcastBytes[2], broadcastBytes[3]);
            QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + broadcastType);
            if ("AA75".equalsIgnoreCase(broadcastType)) {
                deviceType = 122;
            }
        } else if (!TextUtils.isEmpty(localName) && "KitchenScale".equals(localName)) {//厨房秤
            byte[] broadcastBytes = scanResult.getScanRecord().getBytes();
            if (broadcastBytes == null || broadcastBytes.length <= 16) {
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
                return deviceType;
            }
            String broadcastType = String.format("%02X%02X", broadcastBytes[2], broadcastBytes[3]);
            String broadcastType2 = String.format("%02X%02X", broadcastBytes[7], broadcastBytes[8]);
            QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + broadcastType + ",双向前缀：" + broadcastType2);
            // Bytes 2 and 3 are tested first, so a record that matches both prefixes becomes 123.
            // The ignore-case compare has no effect, because the formatted text is already
            // uppercase.
            if ("7A5F".equalsIgnoreCase(broadcastType)) {
                deviceType = 123;
            } else if ("7A60".equalsIgnoreCase(broadcastType2)) {
                deviceType = 125;
            }
        } else if (!TextUtils.isEmpty(localName) && localName.equals("QN-HS")) {
            // The name alone decides this type; no bytes are checked. A name such as "QN-HS2" is
            // not equal to "QN-HS", so it reaches the service-UUID branch instead.
            deviceType = 126;
        } else {
            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
            // A record must advertise at least one of these five services before its manufacturer
            // data is examined. Records that list no service UUIDs are logged and stay -1.
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) ||
                    serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)) ||
                    serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES)) ||
                    serviceUuids.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"))) ||
                    serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
                SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();

                if (manufacturerData != null && manufacturerData.size() > 0) {
                    decodeCompanyID(scanResult.getScanRecord());
                    if (isCompany(scanResult)) {
                        byte[] bytes = manufacturerData.valueAt(0);
                        // The 181d service is tested before ffa0, so a record listing both becomes
                        // 131. Either WSP type also needs the first manufacturer value to be
                        // longer than 14 bytes; otherwise the byte-11 rules below apply.
                        if (serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
                                && bytes.length > 14) {
                            deviceType = 131;
                        } else if (serviceUuids.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")))
                                && bytes.length > 14) {
                            deviceType = 132;
                        } else {
                            // Byte 11 of the first manufacturer value picks the type. For example,
                            // a 12-byte value ending in 0x21 gives 101, 0x50 gives 127 and 0x60
                            // gives 128. A value of 11 bytes or fewer, or any other byte, falls
                            // back to 100.
                            if (bytes != null && bytes.length > 11) {
                                if (bytes[11] == 0x30 || bytes[11] == 0x31) {
                                    deviceType = 130;
                                } else if (bytes[11] == 0x21) {
                                    deviceType = 101;
                                } else if (bytes[11] == 0x50) {
                                    deviceType = 127;
                                } else if (bytes[11] == 0x60) {
                                    deviceType = 128;
                                } else {
                                    deviceType = 100;
                                }
                            } else {
                                deviceType = 100;
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "不是qnScale" + "--scanResult:" + scanResult);
            }
        }

        // This runs after every branch, so a record whose name matches isOldYolandaDevice always
        // ends as type 1. Only the log line reads the device name.
        if (isOldYolandaDevice(scanResult)) {//老设备名称是Yolanda-CS10C
            QNLogUtils.logAndWrite(TAG, "getLocalName=" + scanResult.getLocalName() + ",deviceName=" + scanResult.getDevice().getName());
            deviceType = 1;
        }
        return deviceType;
    }

    /**
     * 将蓝牙广播数据解码出的厂商id与配置的companyId（为空时默认ffff）或阿里厂商id比较
     *
     * @param scanResult 广播数据
     */
    private static boolean isCompany(ScanResult scanResult) {
        // An empty or null configured id falls back to "ffff", which parses to 65535. The decoded
        // key must equal that value or 0x01a8, which is 424.
        String companyId = ScaleConfigManager.getInstance().getScaleConfig().getCompanyId();
        if (TextUtils.isEmpty(companyId)) {
            companyId = QN_SCALE_COMPANY_BLE_ID;
        }
        int decodeCompanyId = decodeCompanyID(scanResult.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "秤的设备厂商字段  decodeCompanyID -> " + decodeCompanyId + "  companyId -> " + companyId);
        // Integer.parseInt throws NumberFormatException if the configured companyId is not valid
        // hex, so the configuration must hold hex digits only.
        return (decodeCompanyId == Integer.parseInt(companyId, 16))
                || (decodeCompanyId == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
    }

    public static String decodeCP30AInternalModel(ScanResult scanResult) {
        String internalModel = "0000";
        String localName = scanResult.getLocalName();
        // This reads the first two manufacturer bytes only for the exact name QN-HS2. It does not
        // call checkScaleType, so it needs no company match. Any other name, or data of two bytes
        // or fewer, returns "0000".
        if ("QN-HS2".equals(localName)) {
            SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData != null && manufacturerData.size() > 0) {
                byte[] data = manufacturerData.valueAt(0);
                if (data != null && data.length > 2) {
                    internalModel = String.format("%02X%02X", data[0], data[1]);
                }
            }
        }
        return internalModel;
    }

    public static String decodeInternalModel(ScanResult scanResult) {
        // An unmatched device gives "", while a matched device whose bytes are too short gives
        // "0000". Callers can tell the two cases apart.
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        String internalModel = "0000";
        if (deviceType == -1) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        switch (deviceType) {
            case 120://普通广播
            case 121:
                SparseArray<byte[]> manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerData != null && manufacturerData.size() > 0) {
                    byte[] data = manufacturerData.valueAt(0);
                    if (data != null && data.length > 16) {
                        // The two bytes are written high offset first. With data[13]=0x01 and
                        // data[14]=0x0A the result is "0A01". Offsets 20 and 21 for type 124 below
                        // use the same reversed order.
                        internalModel = String.format("%02X%02X", data[14], data[13]);
                    }
                }
                break;
            case 124:
                SparseArray<byte[]> manufacturerData1 = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerData1 != null && manufacturerData1.size() > 0) {
                    byte[] data = manufacturerData1.valueAt(0);
                    if (data != null && data.length > 23) {
                        internalModel = String.format("%02X%02X", data[21], data[20]);
                    }
                }
                break;
            case 122://okok广播
            case 123://厨房秤广播
                byte[] okOkBroadcastBytes = scanResult.getScanRecord().getBytes();
                if (okOkBroadcastBytes != null && okOkBroadcastBytes.length > 16) {
                    // Types 122 and 123 share offsets 8 and 9 of the raw record, not of the
                    // manufacturer data. The length guard of more than 16 matches the one
                    // checkScaleType applied to these types.
                    internalModel = String.format("%02X%02X", okOkBroadcastBytes[8], okOkBroadcastBytes[9]);
                }
                break;
            case 125:
                byte[] kitchenBytes = scanResult.getScanRecord().getBytes();
                if (kitchenBytes != null && kitchenBytes.length > 26) {
                    internalModel = String.format("%02X%02X", kitchenBytes[22], kitchenBytes[23]);
                }
                break;
            case 126:
                SparseArray<byte[]> cp30aManufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (cp30aManufacturerData != null && cp30aManufacturerData.size() > 0) {
                    byte[] data = cp30aManufacturerData.valueAt(0);
                    if (data != null && data.length > 11) {
                        internalModel = String.format("%02X%02X", data[0], data[1]);
                    }
                }
                break;
            default:
                SparseArray<byte[]> manufacturerData2 = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerData2 != null && manufacturerData2.size() > 0) {
                    byte[] data = manufacturerData2.valueAt(0);
                    if (data != null && data.length > 1) {
                        internalModel = String.format("%02X%02X", data[0], data[1]);
                    }
                }
                break;
        }
        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internalModel);
        return internalModel;
    }

    /**
     * 厂商数据第4个字节为0x01时返回false，否则返回true
     */
    public static boolean decodeState(ScanRecord record) {
        // With no manufacturer data, or a first value of three bytes or fewer, the state stays
        // true.
        boolean state =true;
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() > 0) {
            byte[] data = manufacturerData.valueAt(0);
            if (data != null && data.length > 3) {
                state = ( data[3]!= 0x01);
            }
        }
        return state;
    }

    /**
     * WSP秤获取广播协议数据的  总数
     */
    public static int getWSPToTalNumber(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        // checkScaleType returns 131 or 132 only after finding a first manufacturer value longer
        // than 14 bytes. That is why bytes[2] here and bytes[3] below are read without their own
        // length check.
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",总数为：" + bytes[2]);
            // The byte is returned without masking with 0xFF, so its value stays in Java's signed
            // byte range.
            return bytes[2];
        }
        return 0;
    }

    /**
     * WSP秤获取广播协议数据的  已注册数
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",已注册数为：" + bytes[3]);
            return bytes[3];
        }
        return 0;
    }

    /**
     * 获取VA广播需要知道  总数
     */
    public static int getVAToTalNumber(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        // Type 128 only requires a manufacturer value longer than 11 bytes, so index 12 is not
        // guaranteed. The length check here returns 0 for a 12-byte value.
        if (deviceType == 128) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes == null || bytes.length <= 12) {
                return 0;
            }
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",总数为：" + bytes[12]);
            return bytes[12];
        }
        return 0;
    }

    /**
     * 获取VA广播需要知道  已注册数
     */
    public static int getVARegisterNumber(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 128) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes == null || bytes.length <= 13) {
                return 0;
            }
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",已注册数为：" + bytes[13]);
            return bytes[13];
        }
        return 0;
    }

    /**
     * 判断是否是新的wsp协议的设备，广播中包含UUID：0000ffa0
     **/
    public static boolean isNewWspProtocol(ScanResult scanResult) {
        List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
        // The record must list exactly one service UUID. A record that lists ffa0 next to other
        // services returns false here, even though checkScaleType may still classify it as 132.
        if (serviceUuids != null && serviceUuids.size() == 1) {
            UUID serviceUuid = serviceUuids.get(0).getUuid();
            UUID newProtocolUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
            return serviceUuid.toString().equals(newProtocolUuid.toString());
        }
        return false;
    }

    /**
     * 判断wsp秤是否支持 bow 协议
     **/
    public static boolean getWspSupportBow(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        // Unlike the other WSP flag readers, this accepts only type 131. Bit 3 of byte 8 is the
        // flag; for example, 0x08 gives true and 0x07 gives false.
        if (deviceType == 131) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                int index = bytes[8];
                int move = index >> 3;
                int value = move & 0x01;
                boolean isScalSupportBow = value == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持bow协议：" + isScalSupportBow);
                return isScalSupportBow;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持bow协议");
                return false;
            }
        }
        return false;
    }

    /**
     * 是否支持WIFI扫描
     */
    public static boolean isWspSupportWifiScan(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                int index = bytes[8];
                // Bit 7 is the sign bit of the byte. For 0x80, the byte -128 shifted right by 7 is
                // -1, and masking with 0x01 gives 1, so the result is true.
                int move = index >> 7;
                int value = move & 0x01;
                boolean isSupportWifi = value == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持wifi扫描协议：" + isSupportWifi);
                return isSupportWifi;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持wifi扫描协议");
                return false;
            }
        }
        return false;
    }

    // 是否支持ble OTA
    public static WspOTAInfo isWspSupportBleOTA(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "isWspSupportOTA wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 16) {
                // OTA info is built only when byte 7 equals exactly 0x01. isWspResistanceDisrupt
                // tests the same byte in the same way, so the two results always agree for a type
                // 131 device.
                int appSupport = bytes[7] & 0xFF;

                if (appSupport == 0x01) {
                    // Bytes 15 and 16 form a big-endian unsigned 16-bit value. For example, 0x12
                    // and 0x34 give 0x1234, which is 4660.
                    int hardwareModel = ((bytes[15] & 0xFF) << 8) + (bytes[16] & 0xFF);
                    int model = bytes[5] & 0xFF;
                    int model2 = bytes[6] & 0xFF;
                    WspOTAInfo ota = new WspOTAInfo();
                    ota.setHardware_model(hardwareModel);
                    // decodeInternalModel classifies the record again. For types 131 and 132 it
                    // takes the default branch, which reads the first two manufacturer bytes.
                    ota.setInternal_model(ScaleBleUtils.decodeInternalModel(scanResult));
                    ota.setCurrent_firmware_version(model);
                    ota.setScaleVersion(model2);
                    ota.setMac(scanResult.getMac());
                    return ota;
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp协议双模称 不 支持OTA");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp协议双模称是否支持OTA");
            }
        }
        return null;
    }

    // 获取 OTA 信息
    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        // Unlike isWspSupportBleOTA, this accepts type 132 as well and does not test byte 7. Any
        // WSP record longer than 16 bytes yields an info object; otherwise the result is null.
        if (deviceType == 131 || deviceType == 132) {
            WspOTAInfo ota = new WspOTAInfo();
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 16) {
                int hardwareModel = ((bytes[15] & 0xFF) << 8) + (bytes[16] & 0xFF);
                int model = bytes[5] & 0xFF;
                int model2 = bytes[6] & 0xFF;
                ota.setHardware_model(hardwareModel);
                ota.setInternal_model(ScaleBleUtils.decodeInternalModel(scanResult));
                ota.setCurrent_firmware_version(model);
                ota.setScaleVersion(model2);
                ota.setMac(scanResult.getMac());
                return ota;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取OTA信息");
            }
        }
        return null;
    }

    /**
     * 是否支持心率
     */
    public static boolean isWspSupportHeartRate(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                // The heart-rate flag is bit 1 of byte 8, the same byte that holds the bow flag
                // (bit 3), the eight-electrode flag (bit 4) and the WiFi-scan flag (bit 7).
                int index = bytes[8];
                int move = index >> 1;
                int value = move & 0x01;
                boolean isSupportHeartRate = value == 1;
                return isSupportHeartRate;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持心率");
                return false;
            }
        }
        return false;
    }

    /**
     * wsp秤是否支持读取SN码
     */
    public static boolean isWspSupportReadSN(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                // Byte 18 lies beyond the more-than-14-byte minimum set by checkScaleType, so this
                // explicit length check is needed. The SN flag is bit 3; for example, 0x0D gives
                // true.
                int index = bytes[18];
                int move = index >> 3;
                int value = move & 0x01;
                boolean isSupport = value == 1;
                return isSupport;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp秤是否支持读取SN码");
                return false;
            }
        }
        return false;
    }

    public static boolean isWspSupportVoiceBroadcast(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                int index = bytes[18];
                // The voice flag is bit 0 of byte 18, so the shift by 0 leaves the byte unchanged;
                // for example, 0x01 gives true and 0x02 gives false.
                int move = index >> 0;
                int value = move & 0x01;
                boolean isSupport = value == 1;
                return isSupport;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持语音播报功能");
                return false;
            }
        }
        return false;
    }

    /**
     * wsp秤是否支持读取设备信息
     */
    public static boolean isWspSupportReadDeviceInfo(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                int index = bytes[18];
                // The device-info flag is bit 2 of byte 18; for example, 0x04 gives true. Unlike
                // its siblings, this method logs the raw bytes only after the length check passes.
                int move = index >> 2;
                int value = move & 0x01;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + " 是否支持设备信息读取：" + value);
                return value == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持设备信息读取");
                return false;
            }
        }
        return false;
    }

    /**
     * 是否支持八电极
     */
    public static boolean isWspSurpportEight(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                int index = bytes[8];
                // The eight-electrode flag is bit 4 of byte 8; for example, 0x10 gives true and
                // 0x0F gives false.
                int move = index >> 4;
                int value = move & 0x01;
                boolean isSurpportEight = value == 1;
                return isSurpportEight;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持八电极");
                return false;
            }
        }
        return false;
    }

    /**
     * 是否阻抗扰乱
     */
    public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 131 || deviceType == 132) {
            byte[] bytes = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 7) {
                // The whole byte must equal 0x01; any other value, including 0x03, gives false.
                int state = bytes[7] & 0xFF;
                boolean enableResistanceDisrupt = state == 0x01;
                return enableResistanceDisrupt;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否阻抗扰乱");
                return false;
            }
        }
        return false;
    }

    //检查广播秤是否已与其他设备配对（秤本身的广播页里）
    public static boolean checkoutBroadCastConnected(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 124) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 21) {
                // Bytes 19 to 21 of the raw record are formatted from the highest offset down. The
                // phone id is built from the address parts in the same reversed way, so the two
                // strings can be compared directly. For example, address AA:BB:CC:DD:EE:FF gives
                // "FFEEDD", which matches when bytes 19, 20 and 21 are DD, EE and FF.
                String idString = String.format("%02X%02X%02X", bytes[21], bytes[20], bytes[19]);
                String phoneMacString = MacUtils.getMacFromHardware();
                // This requires MacUtils.getMacFromHardware to return a colon-separated address
                // with at least six parts; a shorter result throws ArrayIndexOutOfBoundsException.
                // The comparison is case-sensitive against the uppercase id.
                String[] mac = phoneMacString.split(":");
                String macString = mac[5] + mac[4] + mac[3];
                // "FFFFFF" means no pairing is recorded, so false is returned. A match with the
                // phone also returns false. Only an id that belongs to another device returns
                // true.
                if (idString.equals("FFFFFF")) {//未配对
                    return false;
                } else if (!idString.equals("FFFFFF") && idString.equals(macString)) {//已配对，并且是手机的id
                    return false;
                } else {//已配对，且不是手机的id
                    return true;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "广播秤广播异常，无法获取是否已连接");
                return false;
            }
        } else if (deviceType == 125) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 19) {
                // Type 125 keeps the same three-byte id at offsets 16 to 18, read in the same
                // reversed order. The same rules apply as for type 124.
                String idString = String.format("%02X%02X%02X", bytes[18], bytes[17], bytes[16]);
                String phoneMacString = MacUtils.getMacFromHardware();
                String[] mac = phoneMacString.split(":");
                String macString = mac[5] + mac[4] + mac[3];
                if (idString.equals("FFFFFF")) {//未配对
                    return false;
                } else if (!idString.equals("FFFFFF") && idString.equals(macString)) {//已配对，并且是手机的id
                    return false;
                } else {//已配对，且不是手机的id
                    return true;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "厨房秤广播异常，无法获取是否已连接");
                return false;
            }
        }
        return false;
    }

    //检查广播的类型（秤本身的广播页里）
    public static int checkBroadCastType(ScanResult scanResult) {
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);
        if (deviceType == 124) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 22) {
                // Only type 124 is examined, and the result is bit 4 of byte 22, so it is 0 or 1.
                // For example, 0x10 gives 1. A different type or a record of 22 bytes or fewer
                // gives -1.
                int broadcastType = (bytes[22] >> 4) & 0x01;
                return broadcastType;
            }
        }
        return -1;
    }
}
