/*
 * Sorts Bluetooth LE scan results into numeric scale type codes and reads further fields from
 * their advertising data. checkScaleType picks a branch by the exact advertised name, or, for
 * other names, by the advertised service UUIDs. It then checks the manufacturer company ID and
 * bytes at fixed offsets, returning -1 when nothing matches. The other methods call checkScaleType
 * first and read extra fields only for the type codes they handle: the internal model, WSP counts,
 * OTA data, feature bits, or whether a broadcast scale is held by another phone. All methods are
 * static and keep no state.
 */
package com.dravanex.scale.utils;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.WspOTAInfo;

import java.util.List;
import java.util.UUID;

public class ScaleBleUtils {

    public static boolean isQNScale(ScanResult scanResult) {
        // Two exact names are accepted without looking at the advertising data; any other result
        // counts only if checkScaleType finds a type code.
        if (null != scanResult.getLocalName() && ("QN-Scale".equals(scanResult.getLocalName())
                || "QN-Scale1".equals(scanResult.getLocalName()))) {
            return true;
        }

        int i = checkScaleType(scanResult);
        if (i == -1) {
            return false;
        } else {
            return true;
        }
    }

    public static int decodeCompanyID(ScanRecord scanRecord) {

        SparseArray<byte[]> manufacturedData = scanRecord.getManufacturerSpecificData();
        int companyID = 0;
        if (manufacturedData != null && manufacturedData.size() > 0) {
            // SparseArray keys are kept in ascending order, so when there are several manufacturer
            // entries the smallest company ID is taken; 0 is returned when there are none.
            companyID = manufacturedData.keyAt(0);
        }

        QNLogUtils.logAndWrite("ScaleBleUtils", "decodeCompanyID:" + Integer.toHexString(companyID));
        return companyID;
    }

    /**
     * 根据广播名称和广播数据判断秤类型，非公司设备返回-1
     */
    public static int checkScaleType(ScanResult scanResult) {
        String localName = scanResult.getLocalName();

        if (!TextUtils.isEmpty(localName) && localName.equals("QN-S3")) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                int companyID = decodeCompanyID(scanResult.getScanRecord());
                // Only company IDs 0xFFFF (65535) and 0x01A8 (424) are accepted, here and in the
                // QS1 and service UUID branches.
                if (companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16)) {
                    byte[] bytes = scanResult.getScanRecord().getBytes();
                    // More than 30 bytes are required so that the reads of bytes 0 to 4 and byte
                    // 20 stay in range.
                    if (bytes != null && bytes.length > 30) {
                        // %02X prints each byte as unsigned, so (byte)0xFF becomes "FF" rather
                        // than a negative value, and the prefix is always ten upper-case hex
                        // digits.
                        String preFix_byte = String.format("%02X%02X%02X%02X%02X", bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);

                        QNLogUtils.logAndWrite("ScaleBleUtils", "普通广播秤前缀=" + preFix_byte);
                        if (preFix_byte.equals("0201060609")) {
                            // The top bit of raw byte 20 decides the code: 0x80 gives (-128 >> 7)
                            // & 1 = 1 and type 121, while 0x7F gives 0 and type 120.
                            boolean isPregnant = ((bytes[20] >> 7) & 0x01) == 1;
                            return isPregnant ? 121 : 120;
                        }
                    } else {
                        QNLogUtils.logAndWrite("ScaleBleUtils", "普通广播秤广播数据为空或者长度不对");
                    }

                } else {
                    QNLogUtils.logAndWrite("ScaleBleUtils", "checkScaleType,非公司companyID");
                }
            }
        } else if (!TextUtils.isEmpty(localName) && localName.equals("QS1")) {
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                int companyID = decodeCompanyID(scanResult.getScanRecord());
                if (companyID == Integer.parseInt("ffff", 16) || companyID == Integer.parseInt("01a8", 16)) {
                    byte[] bytes = scanResult.getScanRecord().getBytes();
                    String preFix = String.format("%02X%02X%02X%02X%02X",
                            bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]);
                    // The prefix must match and bytes 7 and 8 must read AABB for type 124; any
                    // other content falls through to -1.
                    if (preFix.equals("0201061BFF")) {
                        String fat = String.format("%02X%02X",
                                bytes[7], bytes[8]);
                        if ("AABB".equals(fat)) {
                            return 124;
                        }
                    }

                }
            }
        } else if (!TextUtils.isEmpty(localName) && localName.equals("OKOK")) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (null != bytes && bytes.length > 16) {
                // For OKOK and KitchenScale only raw bytes 2 and 3 are compared,
                // case-insensitively, and only when the record is longer than 16 bytes.
                String s = String.format("%02X%02X", bytes[2], bytes[3]);
                QNLogUtils.logAndWrite("ScaleBleUtils", "okok广播秤前缀=" + s);
                if ("AA75".equalsIgnoreCase(s)) {
                    return 122;
                }
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "okok广播秤广播数据为空或者长度不对");
            }
        } else if (!TextUtils.isEmpty(localName) && localName.equals("KitchenScale")) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (null != bytes && bytes.length > 16) {
                String s = String.format("%02X%02X", bytes[2], bytes[3]);
                QNLogUtils.logAndWrite("ScaleBleUtils", "厨房广播秤前缀=" + s);
                if ("7A5F".equalsIgnoreCase(s)) {
                    return 123;
                }
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "厨房广播秤广播数据为空或者长度不对");
            }
        } else {

            List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();

            // Any other name, including a null or empty one, qualifies only when one of these four
            // service UUIDs is advertised.
            if (serviceUuids != null && (serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                    || serviceUuids.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                    || serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {

                SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                    int companyID = decodeCompanyID(scanResult.getScanRecord());
                    if (companyID == Integer.parseInt("ffff", 16)
                            || companyID == Integer.parseInt("01a8", 16)) {
                        // The 0000181d service together with company 0xFFFF yields 131 before any
                        // manufacturer bytes are examined; with company 0x01A8 the same service
                        // goes on to the byte 11 check.
                        if (serviceUuids.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))
                                && companyID == Integer.parseInt("ffff", 16)) {
                            return 131;
                        }

                        byte[] manufacturedData = manufacturerSpecificData.valueAt(0);

                        if (manufacturedData != null && manufacturedData.length > 11) {
                            // Byte 11 of the first manufacturer entry equal to 48 or 49 gives 130;
                            // any other value, or data of 11 bytes or fewer, gives 100.
                            return (manufacturedData[11] == 48
                                    || manufacturedData[11] == 49) ? 130 : 100;
                        } else {
                            return 100;
                        }
                    } else {
                        QNLogUtils.logAndWrite("ScaleBleUtils", "checkScaleType,非公司companyID");
                    }
                } else {
                    QNLogUtils.logAndWrite("ScaleBleUtils", "设备广播数据为空");
                }
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "不是qnScale--scanResult:" + scanResult);
            }
        }
        // Reached by every branch whose checks fail, including a name match with the wrong company
        // ID or bytes.
        return -1;
    }

    /**
     * 解析内部型号
     */
    public static String decodeInternalModel(ScanResult scanResult) {

        // The empty string marks an unrecognized device, while "0000" is returned for a recognized
        // one whose data is too short for its type.
        int scaleType = checkScaleType(scanResult);
        String modeStr = "0000";
        if (scaleType == -1) {
            QNLogUtils.logAndWrite("ScaleBleUtils", "解析内部型号时，校验设备为非公司设备");
            return "";
        } else {
            switch (scaleType) {
                case 122:
                case 123: {
                    byte[] bytes = scanResult.getScanRecord().getBytes();
                    if (null != bytes && bytes.length > 16) {
                        // Types 122 and 123 take raw record bytes 8 and 9 in order.
                        modeStr = String.format("%02X%02X", bytes[8], bytes[9]);
                    }
                }
                break;
                case 120:
                case 121: {
                    SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                        byte[] manufacturedData = manufacturerSpecificData.valueAt(0);
                        if (manufacturedData != null && manufacturedData.length > 16) {
                            // The two manufacturer bytes are swapped: byte 13 = 0x12 and byte 14 =
                            // 0x34 give "3412".
                            modeStr = String.format("%02X%02X", manufacturedData[14], manufacturedData[13]);
                        }
                    }
                }
                break;
                case 124: {
                    SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                        byte[] manufacturedData = manufacturerSpecificData.valueAt(0);
                        if (manufacturedData != null && manufacturedData.length > 23) {
                            // Type 124 likewise swaps its pair, putting manufacturer byte 21
                            // before byte 20.
                            modeStr = String.format("%02X%02X", manufacturedData[21], manufacturedData[20]);
                        }
                    }
                }
                break;
                default: {
                    SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
                    if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
                        byte[] manufacturedData = manufacturerSpecificData.valueAt(0);
                        if (manufacturedData != null && manufacturedData.length > 1) {
                            // Types 100, 130 and 131 read manufacturer bytes 0 and 1 in their
                            // stored order.
                            modeStr = String.format("%02X%02X", manufacturedData[0], manufacturedData[1]);
                        }
                    }
                }
                break;
            }
        }
        QNLogUtils.logAndWrite("ScaleBleUtils", "decodeInternalModel:" + modeStr);
        return modeStr;
    }

    public static boolean decodeState(ScanRecord scanRecord) {
        SparseArray<byte[]> manufacturerSpecificData = scanRecord.getManufacturerSpecificData();
        // Defaults to true; only a manufacturer byte 3 equal to 1 makes it false, and missing or
        // short data leaves it true.
        boolean state = true;
        if (manufacturerSpecificData != null && manufacturerSpecificData.size() > 0) {
            byte[] manufacturedData = manufacturerSpecificData.valueAt(0);
            if (manufacturedData != null && manufacturedData.length > 3) {
                state = manufacturedData[3] != 1;
            }
        }
        return state;
    }

    /**
     * 获取wsp秤广播中的总数
     */
    public static int getWSPToTalNumber(ScanResult scanResult) {

        int scaleTypeTemp = checkScaleType(scanResult);
        // Only type 131 is read. Byte 2 of the first manufacturer entry is returned as its signed
        // Java byte value, and every other type gives 0.
        if (scaleTypeTemp == 131) {
            byte[] manufacturedData = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturedData) + ",总数为："+manufacturedData[2]);
            return manufacturedData[2];
        }

        return 0;
    }

    /**
     * 获取wsp秤广播中的已注册数
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {

        int scaleTypeTemp = checkScaleType(scanResult);
        // Same as the total count, but reads byte 3.
        if (scaleTypeTemp == 131) {
            byte[] manufacturedData = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturedData) +",已注册数为："+manufacturedData[3]);
            return manufacturedData[3];
        }

        return 0;
    }

    /**
     * 获取wsp广播信息
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult) {

        WspOTAInfo info;
        int scaleTypeTemp = checkScaleType(scanResult);
        // Null is returned for any type other than 131 and for manufacturer data of 16 bytes or
        // fewer.
        if (scaleTypeTemp == 131) {
            info = new WspOTAInfo();
            SparseArray<byte[]> manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturedData = manufacturerSpecificData.valueAt(0);
            QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturedData));
            if (manufacturedData.length > 16) {
                // Bytes 15 and 16 form a big-endian value, so 0x01 and 0x02 give 258. The firmware
                // and scale versions are bytes 5 and 6, read as 0 to 255.
                int hardwareModel = ((manufacturedData[15] & 0xff) << 8) + (manufacturedData[16] & 0xff);
                int currentFirmwareVersion = manufacturedData[5] & 0xff;
                int scaleVersion = manufacturedData[6] & 0xff;
                info.setHardware_model(hardwareModel);
                // For type 131, decodeInternalModel falls to its default case and returns
                // manufacturer bytes 0 and 1.
                info.setInternal_model(decodeInternalModel(scanResult));
                info.setCurrent_firmware_version(currentFirmwareVersion);
                info.setScaleVersion(scaleVersion);
                info.setMac(scanResult.getMac());
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取OTA信息");
                return null;
            }
        } else {
            return null;
        }


        return info;
    }

    /**
     * 判断wsp秤是否支持心率
     *
     * @return true表示支持 false表示不支持
     */
    public static boolean isWspSupportHeartRate(ScanResult scanResult) {
        int scaleTypeTemp = checkScaleType(scanResult);
        if (scaleTypeTemp == 131) {
            byte[] manufacturedData = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturedData));
            if (manufacturedData.length > 8) {
                // Bit 1 of byte 8 is the flag: 0x02 or 0x03 give true, and 0x01 gives false.
                return ((manufacturedData[8] >> 1) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取是否支持心率");
                return false;
            }
        }

        return false;
    }

    /**
     * 判断wsp秤是否阻抗扰乱
     *
     * @return true表示阻抗扰乱 false表示不阻抗扰乱
     */
    public static boolean isWspResistanceDisrupt(ScanResult scanResult) {
        int scaleTypeTemp = checkScaleType(scanResult);
        if (scaleTypeTemp == 131) {
            byte[] manufacturedData = scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite("ScaleBleUtils", "wsp广播为：" + ConvertUtils.bytesToHexStr(manufacturedData));
            if (manufacturedData.length > 7) {
                // Only the exact value 1 in byte 7 counts; any other value gives false.
                return (manufacturedData[7] & 0xff) == 1;
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "wsp秤广播异常，无法获取是否阻抗扰乱");
                return false;
            }
        }
        return false;
    }

    /**
     * 判断广播秤是否已被其他设备连接
     *
     * @return true表示已被其他设备连接  false表示未连接或连接的是本机
     */
    public static boolean checkoutBroadCastConnected(ScanResult scanResult) {
        int scaleTypeTemp = checkScaleType(scanResult);
        // Only type 124 is checked; every other type reports not connected.
        if (scaleTypeTemp == 124) {
            byte[] bytes = scanResult.getScanRecord().getBytes();
            if (bytes.length > 21) {
                // Raw record bytes 21, 20 and 19 are printed in that reverse order. phoneId is
                // built to match by joining the last three MAC octets in reverse, so
                // "AA:BB:CC:DD:EE:FF" gives "FFEEDD".
                String deviceId = String.format("%02X%02X%02X", bytes[21], bytes[20], bytes[19]);
                String[] split = MacUtils.getMacFromHardware().split(":");
                String phoneId = split[5] + split[4] + split[3];
                // FFFFFF means no connection, so true needs an ID that is neither FFFFFF nor this
                // phone's.
                if (deviceId.equals("FFFFFF")) {
                    return false;
                }
                if (!deviceId.equals("FFFFFF") && deviceId.equals(phoneId)) {
                    return false;
                }
                return true;
            } else {
                QNLogUtils.logAndWrite("ScaleBleUtils", "广播秤广播异常，无法获取是否已连接");
                return false;
            }
        }
        return false;
    }
}
