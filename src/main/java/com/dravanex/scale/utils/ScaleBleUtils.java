/*
 * Sorts Android BLE scan results from scales into integer type codes and reads identifiers and
 * capability flags from their advertising bytes. checkScaleType is the hub: it picks a branch by
 * local name, checks the advertiser's company id through isCompany and decodeCompanyID, and then
 * reads fixed offsets in the raw record or in the first manufacturer-specific data entry. Every
 * public decoder after it calls checkScaleType again and reads its bytes only when the type fits
 * its family. No state is kept between calls, so each decoder re-parses the advert and writes its
 * own log lines. The company id comes from ScaleConfigManager's scale config, or from the default
 * below when none is set.
 */
package com.dravanex.scale.utils;

import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_DEFAULT;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_DOUBLE;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_DOUBLE_WSP;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_EIGHT_ELECTRODES;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_FOODIET;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_MEDISANS;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_NEW_DOUBLE_WSP;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_PREGNANT_27009;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_PREGNANT_30003;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_VA;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_VA_EIGHT;
import static com.dravanex.scale.constant.ScaleType.SCALE_BLE_VA_TN;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_DOUBLE;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_DOUBLE_QS1;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_SINGLE;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_SINGLE_FOODIET;
import static com.dravanex.scale.constant.ScaleType.SCALE_BROADCAST_SINGLE_OKOK;
import static com.dravanex.scale.constant.ScaleType.SCALE_HEIGHT_CP30A;
import static com.dravanex.scale.constant.ScaleType.SCALE_HEIGHT_CP30B;
import static com.dravanex.scale.constant.ScaleType.SCALE_HEIGHT_CP30C;
import static com.dravanex.scale.constant.ScaleType.YOLANDA_BLE_OLD_COMMON;
import static com.dravanex.scale.constant.ScaleType.YOLANDA_BLE_OLD_IOT;
import static com.dravanex.scale.constant.ScaleType.YOLANDA_BLE_OLD_METAL;
import static com.dravanex.scale.constant.ScaleType.YOLANDA_BLE_OLD_WEIGHT;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.other.medisans.constant.MedisansConst;

import java.util.List;
import java.util.UUID;

public class ScaleBleUtils {

    private static final String TAG = "ScaleBleUtils";
    /**
     * Hex text parsed base 16 by isCompany; used only when the configured company id is empty.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    /**
     * Second id that isCompany always accepts, whatever is configured, also parsed base 16.
     */
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";

    //老版本设备
    private static boolean isOldYolandaIotDevice(ScanResult result) {
        // A null local name gives false; otherwise the name must equal this literal exactly,
        // including case.
        if (result.getLocalName() != null) {
            return result.getLocalName().equals("Yolanda-CS10C");
        }
        return false;
    }

    //老版本设备
    private static boolean isOldYolandaMetalDevice(ScanResult result) {
        // Membership is decided by the OLD_METAL_DEVICES collection held on ScanResult; a null
        // name is rejected before the lookup.
        if (result.getLocalName() != null) {
            return ScanResult.OLD_METAL_DEVICES.contains(result.getLocalName());
        }
        return false;
    }

    //老版本设备
    private static boolean isOldYolandaWeightDevice(ScanResult result) {
        // Same pattern as the metal check, but against ScanResult.OLD_WEIGHT_DEVICES.
        if (result.getLocalName() != null) {
            return ScanResult.OLD_WEIGHT_DEVICES.contains(result.getLocalName());
        }
        return false;
    }

    //老版本设备
    private static boolean isOldYolandaCommonDevice(ScanResult result) {
        // Same pattern against ScanResult.OLD_COMMON_DEVICES; in checkScaleType this check runs
        // last, so it wins when a name appears in several lists.
        if (result.getLocalName() != null) {
            return ScanResult.OLD_COMMON_DEVICES.contains(result.getLocalName());
        }
        return false;
    }

    /**
     * 判断是否是支持的秤
     *
     * @param result
     * @return
     */
    public static boolean isQNScale(ScanResult result) {
        // Any code other than -1 counts as supported, including the old-device codes, which
        // checkScaleType assigns from the name alone.
        if (ScaleBleUtils.checkScaleType(result) == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 解析出厂商数据中的公司ID
     *
     * @param scanRecord
     * @return 没有厂商数据时返回0
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {
        // Logs the whole raw record as hex on every call; isCompany and checkScaleType both call
        // this, so one classification can log it several times.
        QNLogUtils.logAndWrite(TAG, "广播数据:" + QNLogUtils.byte2hex(scanRecord.getBytes()));
        // Stays 0 when the record has no manufacturer-specific data.
        int companyId = 0;
        SparseArray<byte[]> bytes = scanRecord.getManufacturerSpecificData();
        if (bytes != null && bytes.size() > 0) {
            // SparseArray keeps its keys in ascending order, so with several manufacturer entries
            // the smallest company id is returned, not the first one in the advert.
            companyId = bytes.keyAt(0);
        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(companyId));
        return companyId;
    }

    /**
     * 解析出当前秤的type
     * <p>
     * -1:无法识别
     *
     * @param result
     * @return
     */
    public static int checkScaleType(ScanResult result) {
        // Starts as -1, meaning unrecognized. The name branches below exclude each other, and the
        // old-device checks after the chain may still replace the result.
        int scaleType = -1;
        String name = result.getLocalName();
        // TextUtils.isEmpty treats null and "" alike, so a null name never reaches equals.
        if (!TextUtils.isEmpty(name) && name.equals("QN-S3")) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) { //防止厂商数据为空的情况
                // A foreign company id leaves the type at -1 and only logs.
                if (!isCompany(result)) {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                } else {
                    byte[] mBytes = result.getScanRecord().getBytes();
                    // The record must be longer than 30 bytes because byte 20 is read below;
                    // shorter or null records stay at -1.
                    if (mBytes == null || mBytes.length <= 30) {
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                    } else {
                        // Packs the first five raw bytes as ten uppercase hex digits, which must
                        // equal the literal exactly for the advert to be classified.
                        String type = String.format("%02X%02X%02X%02X%02X", mBytes[0], mBytes[1], mBytes[2], mBytes[3], mBytes[4]);
                        QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + type);
                        if (type.equals("0201060609")) {
                            //根据第20个字节的最高位区分类型
                            boolean isHeart = ((mBytes[20] >> 7) & 0x01) == 1;
                            if (isHeart) {
                                scaleType = SCALE_BROADCAST_DOUBLE;
                            } else {
                                scaleType = SCALE_BROADCAST_SINGLE;
                            }
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "QS1".equals(name)) {
            // QS1 needs a non-empty manufacturer map and an accepted company id, all checked in
            // one condition before any bytes are read.
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            //防止厂商数据为空的情况，并验证公司ID
            if (bytes != null && bytes.size() > 0 && isCompany(result)) {
                byte[] mBytes = result.getScanRecord().getBytes();
                // More than 8 raw bytes are needed because bytes 7 and 8 are formatted below.
                if (mBytes != null && mBytes.length > 8) {
                    String type = String.format("%02X%02X%02X%02X%02X", mBytes[0], mBytes[1], mBytes[2], mBytes[3], mBytes[4]);
                    if (type.equals("0201061BFF")) {
                        // Either of the two marker pairs in raw bytes 7 and 8 gives the QS1 double
                        // type; any other pair leaves -1.
                        String name_type = String.format("%02X%02X", mBytes[7], mBytes[8]);
                        if (name_type.equals("AABB") || name_type.equals("AACC")) {
                            scaleType = SCALE_BROADCAST_DOUBLE_QS1;
                        }
                    }
                }
            }
        } else if (!TextUtils.isEmpty(name) && "OKOK".equals(name)) {
            // The OKOK branch does no company-id check and works only on raw record bytes.
            byte[] bytes = result.getScanRecord().getBytes();
            if (bytes == null || bytes.length <= 16) {
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
            } else {
                // Raw bytes 2 and 3 are formatted as four hex digits and compared
                // case-insensitively with the marker.
                String nameFlag = String.format("%02X%02X", bytes[2], bytes[3]);
                QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + nameFlag);
                QNLogUtils.logAndWrite(TAG, "okok广播数据=" + QNLogUtils.byte2hex(bytes));
                if ("AA75".equalsIgnoreCase(nameFlag))
                    scaleType = SCALE_BROADCAST_SINGLE_OKOK;
            }
        } else if (!TextUtils.isEmpty(name) && "KitchenScale".equals(name)) {
            // Kitchen adverts also need more than 16 raw bytes, so the reads of bytes 2, 3, 7 and
            // 8 stay in range.
            byte[] bytes = result.getScanRecord().getBytes();
            if (bytes == null || bytes.length <= 16) {
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
            } else {
                String nameFlag = String.format("%02X%02X", bytes[2], bytes[3]);
                String nameFlag2 = String.format("%02X%02X", bytes[7], bytes[8]);
                QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + nameFlag + ",双向前缀：" + nameFlag2);
                // The single-direction marker in bytes 2 and 3 is tested first, so an advert that
                // carries both markers is classed as single.
                if ("7A5F".equalsIgnoreCase(nameFlag))
                    scaleType = SCALE_BROADCAST_SINGLE_FOODIET;
                else if ("7A60".equalsIgnoreCase(nameFlag2))
                    scaleType = SCALE_BROADCAST_DOUBLE_FOODIET;
            }
        } else if (!TextUtils.isEmpty(name) && (name.equals("QN-HS") || name.equals("QN-HS2"))) {
            // Height scales need an accepted company id; otherwise the type stays -1 even though
            // the name matched.
            if (isCompany(result)) {//验证公司ID
                //根据服务UUID区分是否是CP30A
                List<ParcelUuid> uuidList = result.getScanRecord().getServiceUuids();
                // A null service UUID list, or one without the CP30A service, falls to the CP30C
                // type.
                if (uuidList != null && uuidList.contains(new ParcelUuid(HeightScaleConstant.UUID_CP30A_HEIGHT_SCALE_SERVICES))) {
                    scaleType = SCALE_HEIGHT_CP30A;
                } else {
                    scaleType = SCALE_HEIGHT_CP30C;
                }
                // Reads manufacturer entry 0 without a size check. With the default or second
                // company id, isCompany can only match when decodeCompanyID found at least one
                // entry.
                byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
                if (bytes != null) {
                    boolean isImp = false;
                    // Byte 23 is used when the payload is long enough, else byte 11. Example: a
                    // 30-byte payload tests index 23, a 15-byte one tests index 11, and a 10-byte
                    // one tests neither, which keeps A or C.
                    if (bytes.length > 23) {
                        isImp = (bytes[23] == 0x50);
                    } else if (bytes.length > 11) {
                        isImp = (bytes[11] == 0x50);
                    }
                    if (isImp) {
                        // The 0x50 marker replaces whatever CP30A or CP30C value the UUID check
                        // chose.
                        scaleType = SCALE_HEIGHT_CP30B;
                    }
                }
            }
        } else if (isMedisans(result)) {
            scaleType = SCALE_BLE_MEDISANS;
        } else if (TextUtils.isEmpty(name) || !name.startsWith("Hi-QNCM")) {
            //Hi-QNCM开头的设备不识别
            List<ParcelUuid> uuidList = result.getScanRecord().getServiceUuids();
            // At least one of these five service UUIDs must be advertised; a null list goes to the
            // else branch and only logs.
            if (uuidList != null && (uuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1)) || uuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES)) || uuidList.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                    || uuidList.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb")))
                    || uuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))))) {
                SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
                if (bytes == null || bytes.size() <= 0) {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                } else {
                    // The returned id is not used; this call only writes the log lines, and
                    // isCompany decodes the id again.
                    decodeCompanyID(result.getScanRecord());
                    if (!isCompany(result)) {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    } else if (uuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb"))) && bytes.valueAt(0).length > 14) {
                        scaleType = SCALE_BLE_DOUBLE_WSP;
                    } else if (uuidList.contains(new ParcelUuid(UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb"))) && bytes.valueAt(0).length > 14) {
                        //新wsp
                        scaleType = SCALE_BLE_NEW_DOUBLE_WSP;
                        // Entry 0 was already checked as longer than 14, but bit 6 of byte 18
                        // needs more than 18 bytes, so shorter payloads keep the plain new-WSP
                        // type.
                        byte[] mBytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
                        if (mBytes != null && mBytes.length > 18) {
                            // The same byte 18 holds the other flags read by the isWspSupport
                            // methods below; bit 6 is read only here.
                            boolean isImp = ((mBytes[18] >> 6) & 0x01) == 1;
                            if (isImp) {
                                scaleType = SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
                            }
                        }
                    } else {
                        // Payloads of 11 bytes or fewer, or a byte 11 value missing from the table
                        // below, fall back to SCALE_BLE_DEFAULT.
                        byte[] mBytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
                        if (mBytes != null && mBytes.length > 11) {
                            //根据第11个字节区分广播类型
                            if (mBytes[11] == 0x30 || mBytes[11] == 0x31) {
                                scaleType = SCALE_BLE_DOUBLE;
                            } else if (mBytes[11] == 0x70) {
                                scaleType = SCALE_BLE_PREGNANT_27009;
                            } else if (mBytes[11] == 0x71) {
                                scaleType = SCALE_BLE_PREGNANT_30003;
                            } else if (mBytes[11] == 0x21) {
                                scaleType = SCALE_BLE_FOODIET;
                            } else if (mBytes[11] == 0x50) {//阻抗广播
                                scaleType = SCALE_BLE_EIGHT_ELECTRODES;
                            } else if (mBytes[11] == 0x51 || mBytes[11] == 0x52) {
                                //VA广播
                                scaleType = SCALE_BLE_VA_EIGHT;
                            } else if (mBytes[11] == 0x60) {
                                scaleType = SCALE_BLE_VA;
                            } else if (mBytes[11] == 0x61) {
                                scaleType = SCALE_BLE_VA_TN;
                            } else {
                                scaleType = SCALE_BLE_DEFAULT;
                            }
                        } else {
                            scaleType = SCALE_BLE_DEFAULT;
                        }
                    }
                }
            } else {
                // A missing or unmatched service UUID list ends here with -1 and a log line.
                QNLogUtils.logAndWrite(TAG, "不是qnScale--scanResult:" + result);
            }
        }

        // These four checks run after the whole chain and use only the local name, with no company
        // check. Each later match overwrites the earlier ones, so the order decides which old type
        // wins.
        if (isOldYolandaIotDevice(result)) {
            // result.getDevice() is dereferenced here for logging, so this log line needs a device
            // on the scan result.
            QNLogUtils.logAndWrite(TAG, "getLocalName=" + result.getLocalName() + ",deviceName=" + result.getDevice().getName());
            //老版本
            scaleType = YOLANDA_BLE_OLD_IOT;
        }
        if (isOldYolandaMetalDevice(result)) {
            //老版本的MCU方案设备
            scaleType = YOLANDA_BLE_OLD_METAL;
        }
        if (isOldYolandaWeightDevice(result)) {
            scaleType = YOLANDA_BLE_OLD_WEIGHT;
        }
        if (isOldYolandaCommonDevice(result)) {
            scaleType = YOLANDA_BLE_OLD_COMMON;
        }
        return scaleType;
    }

    /**
     * isCompany runs before the UUID check, so its log lines appear even for adverts without the
     * service.
     */
    private static boolean isMedisans(ScanResult result) {
        boolean hasUuid = false;
        boolean isCompany = ScaleBleUtils.isCompany(result);
        List<ParcelUuid> uuidList = result.getScanRecord().getServiceUuids();
        // A null UUID list leaves hasUuid false, so the result is false.
        if (uuidList != null && uuidList.contains(new ParcelUuid(MedisansConst.UUID_MEDISANS_SERVICE))) {
            hasUuid = true;
        }
        return isCompany && hasUuid;
    }

    //判断公司数据
    private static boolean isCompany(ScanResult result) {
        // An empty or null configured id falls back to the default; any other value must be
        // hexadecimal text, because Integer.parseInt with radix 16 throws NumberFormatException
        // otherwise.
        String id = ScaleConfigManager.getInstance().getScaleConfig().getCompanyId();
        if (TextUtils.isEmpty(id)) {
            //若没有配置 则使用默认的公司id
            id = QN_SCALE_COMPANY_BLE_ID;
        }
        int i = decodeCompanyID(result.getScanRecord());
        QNLogUtils.logAndWrite(TAG, "秤的设备厂商字段  decodeCompanyID -> " + i + "  companyId -> " + id);
        // Both ids are compared as integers. Example: "ffff" parses to 65535 and "01a8" to 424, so
        // an advert whose first manufacturer key is 424 is accepted whatever the configuration
        // holds.
        return i == Integer.parseInt(id, 16) || i == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16);
    }

    /**
     * 解析出CP30A/D内部型号
     *
     * @param result
     * @return
     */
    public static String decodeCP30AInternalModel(ScanResult result) {
        // Only the QN-HS2 name is decoded; every other name, and every short or empty payload,
        // returns the "0000" placeholder.
        String internal_model = "0000";
        if ("QN-HS2".equals(result.getLocalName())) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes == null || bytes.size() <= 0) {//防止厂商数据为空的情况
                return internal_model;
            }
            byte[] mByte = bytes.valueAt(0);
            // At least three bytes are required, although only bytes 0 and 1 are formatted.
            if (mByte == null || mByte.length <= 2) {
                return internal_model;
            }
            // Bytes are kept in advert order. Example: 0x12 then 0x34 gives "1234".
            internal_model = String.format("%02X%02X", mByte[0], mByte[1]);
        }
        return internal_model;
    }


    /**
     * 解析出内部型号
     * <p>
     * 根据不同秤类型，取广播中对应的两个字节
     *
     * @param result
     * @return
     */
    public static String decodeInternalModel(ScanResult result) {
        // Classification runs first, so an unrecognized advert returns "", which differs from the
        // "0000" placeholder used when a recognized advert is too short.
        int type = checkScaleType(result);
        if (type == -1) {
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }
        String internal_model = "0000";
        if (type == SCALE_BROADCAST_SINGLE || type == SCALE_BROADCAST_DOUBLE) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) { //防止厂商数据为空的情况
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 16) {
                    // The two bytes are swapped. Example: byte 13 = 0x34 and byte 14 = 0x12 give
                    // "1234". The length check asks for more than 16 bytes, although only indexes
                    // 13 and 14 are read.
                    internal_model = String.format("%02X%02X", mBytes[14], mBytes[13]);
                }
            }
        } else if (type == SCALE_BROADCAST_DOUBLE_QS1) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) { //防止厂商数据为空的情况
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 23) {
                    // QS1 reads manufacturer bytes 21 and 20, high byte first, and needs more than
                    // 23 bytes.
                    internal_model = String.format("%02X%02X", mBytes[21], mBytes[20]);
                }
            }
        } else if (type == SCALE_BROADCAST_SINGLE_OKOK || type == SCALE_BROADCAST_SINGLE_FOODIET) {
            byte[] mBytes = result.getScanRecord().getBytes();
            if (mBytes != null && mBytes.length > 16) {
                // OKOK and single kitchen scales read raw record bytes 8 and 9 in order, not
                // manufacturer data.
                internal_model = String.format("%02X%02X", mBytes[8], mBytes[9]);
            }
        } else if (type == SCALE_BROADCAST_DOUBLE_FOODIET) {
            byte[] mBytes = result.getScanRecord().getBytes();
            if (mBytes != null && mBytes.length > 26) {
                // The double kitchen scale reads raw bytes 22 and 23 and needs more than 26 of
                // them.
                internal_model = String.format("%02X%02X", mBytes[22], mBytes[23]);
            }
        } else if (type == SCALE_HEIGHT_CP30A || type == SCALE_HEIGHT_CP30B || type == SCALE_HEIGHT_CP30C) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) { //防止厂商数据为空的情况
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 11) {
                    // Height scales format manufacturer bytes 0 and 1, but only when the payload
                    // is longer than 11 bytes.
                    internal_model = String.format("%02X%02X", mBytes[0], mBytes[1]);
                }
            }
        } else if (type == YOLANDA_BLE_OLD_IOT || type == YOLANDA_BLE_OLD_METAL || type == YOLANDA_BLE_OLD_WEIGHT || type == YOLANDA_BLE_OLD_COMMON) {
            // 老设备内部型号固定为0000
            internal_model = "0000";
        } else {
            //其他秤根据数据来判定
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) { //防止厂商数据为空的情况
                byte[] mBytes = bytes.valueAt(0);
                // All other types, WSP and VA among them, use manufacturer bytes 0 and 1 in order
                // once two bytes exist.
                if (mBytes != null && mBytes.length > 1) {
                    internal_model = String.format("%02X%02X", mBytes[0], mBytes[1]);
                }
            }
        }
        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internal_model);
        return internal_model;
    }

    /**
     * 解析出当前秤稳定状态
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        // The flag is inverted: true means unstable. It stays true when manufacturer data is
        // missing or has 3 bytes or fewer.
        boolean isUnStable = true;  //1或3为稳定
        SparseArray<byte[]> bytes = scanRecord.getManufacturerSpecificData();
        if (bytes != null && bytes.size() > 0) {
            byte[] mBytes = bytes.valueAt(0);
            if (mBytes != null && mBytes.length > 3) {
                // Only byte 3 values 1 and 3 count as stable. Example: 0x03 gives false; 0x02 or
                // 0x00 gives true.
                isUnStable = !(mBytes[3] == 0X01 || mBytes[3] == 0X03);
            }
        }
        return isUnStable;
    }


    /**
     * 解析出WSP序号总数
     *
     * @return 返回0：不支持WSP协议
     */
    public static int getWSPToTalNumber(ScanResult result) {
        // A WSP code is only given when entry 0 exists and is longer than 14 bytes, so the reads
        // of index 2 below stay in range.
        int type = ScaleBleUtils.checkScaleType(result);
        int total = 0;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",总数为：" + bytes[2]);
            // The signed byte is widened unmasked, so the count ranges from -128 to 127; a 0x05
            // byte gives 5.
            total = bytes[2];
        }
        return total;
    }

    /**
     * 解析WSP已注册数量
     *
     * @return
     */
    public static int getWSPRegisterNumber(ScanResult result) {
        // Same guarantee as getWSPToTalNumber: a WSP type implies more than 14 bytes in entry 0.
        int type = ScaleBleUtils.checkScaleType(result);
        int register = 0;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",已注册数为：" + bytes[3]);
            // Index 3 is copied signed, in the same way index 2 is for the total.
            register = bytes[3];
        }
        return register;
    }

    /**
     * 解析出VA秤的用户总数
     *
     * @param result
     * @return
     */
    public static int getVAToTalNumber(ScanResult result) {
        int total = 0;
        // checkScaleType is run up to three times, once per compared type; each run re-parses and
        // re-logs the advert.
        if (ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA || ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA_TN || ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA_EIGHT) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            // VA types only guarantee more than 11 bytes, so index 12 is checked explicitly; a
            // shorter payload returns 0.
            if (bytes != null && bytes.length > 12) {
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",总数为：" + bytes[12]);
                total = bytes[12];
            }
        }
        return total;
    }

    public static int getVARegisterNumber(ScanResult result) {
        int total = 0;
        // Same three-way classification as getVAToTalNumber, followed by a separate length check
        // for index 13.
        if (ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA || ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA_TN || ScaleBleUtils.checkScaleType(result) == SCALE_BLE_VA_EIGHT) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes != null && bytes.length > 13) {
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",已注册数为：" + bytes[13]);
                // Signed copy of byte 13; the log text reuses the WSP wording.
                total = bytes[13];
            }
        }
        return total;
    }

    public static boolean isNewWspProtocol(ScanResult scanResult) {
        // Does not call checkScaleType; it only looks at the service UUID list.
        List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();
        // Exactly one advertised service UUID is required; a null list or a list of two or more
        // gives false.
        if (uuids != null && uuids.size() == 1) {
            UUID mUuid = uuids.get(0).getUuid();
            UUID mUUID = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
            // The comparison uses the string forms of both UUIDs, which UUID.toString writes in
            // lowercase.
            if (mUuid.toString().equals(mUUID.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断wsp是否支持bow协议,解析第9个字节
     *
     * @param result
     * @return
     */
    public static boolean getWspSupportBow(ScanResult result) {
        // Unlike the other WSP flags, this one is read only for the 0x181d type; the 0xffa0 types
        // always return false.
        int type = checkScaleType(result);
        boolean isBow = false;
        if (type == SCALE_BLE_DOUBLE_WSP) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                // Bit 3 of byte 8. Example: 0x08 gives true and 0x07 gives false.
                isBow = ((bytes[8] >> 3) & 0x01) == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持bow协议：" + isBow);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持bow协议");
            }
        }
        return isBow;
    }

    /**
     * 判断wsp是否支持wifi扫描协议 解析第9个字节
     */
    public static boolean isWspSupportWifiScan(ScanResult result) {
        // Byte 8 bit map used by these methods: bit 1 heart rate, bit 2 identify weight, bit 3
        // bow, bit 4 eight electrodes, bit 7 wifi scan.
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isWifiScan = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 8) {
                // The sign-extended shift is masked. Example: 0x80 is -128, -128 >> 7 is -1, and &
                // 1 gives 1, so true.
                isWifiScan = ((bytes[8] >> 7) & 0x01) == 1;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + ",是否支持wifi扫描协议：" + isWifiScan);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持wifi扫描协议");
            }
        }
        return isWifiScan;
    }

    /**
     * 判断wsp协议双模秤是否可以进行蓝牙OTA操作
     *
     * @param result
     * @return 不支持时返回null
     */
    public static WspOTAInfo isWspSupportBleOTA(ScanResult result) {
        // Gives an info object only for WSP types with more than 16 bytes and byte 7 equal to 1;
        // every other case returns null.
        int type = ScaleBleUtils.checkScaleType(result);
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "isWspSupportOTA wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 16) {
                //获取republicID
                int republicID = (bytes[7] & 0xFF);
                // The model code is big-endian from bytes 15 and 16, masked so no sign carries
                // over. Example: 0x01 and 0x2C give 256 + 44 = 300.
                if (republicID == 1) {
                    //硬件型号计算
                    int modelCode = ((bytes[15] & 0xFF) << 8) + (bytes[16] & 0xFF);
                    //固件版本
                    int firmwareVersion = (bytes[5] & 0xFF);
                    //秤协议版本
                    int scaleVersion = (bytes[6] & 0xFF);
                    WspOTAInfo wspOTAInfo = new WspOTAInfo();
                    wspOTAInfo.setHardware_model(modelCode);
                    // decodeInternalModel classifies again; for WSP types it takes the default
                    // branch and formats manufacturer bytes 0 and 1.
                    wspOTAInfo.setInternal_model(decodeInternalModel(result));
                    wspOTAInfo.setCurrent_firmware_version(firmwareVersion);
                    wspOTAInfo.setScaleVersion(scaleVersion);
                    // The MAC is taken from the scan result, not from the advert bytes.
                    wspOTAInfo.setMac(result.getMac());
                    return wspOTAInfo;
                } else {
                    QNLogUtils.logAndWrite(TAG, "wsp协议双模称 不 支持OTA");
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp协议双模称是否支持OTA");
            }
        }
        return null;
    }

    /**
     * 解析WSP的OTA参数,广播数据第5、6、15、16(从0开始)字节
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult result) {
        // Same fields as isWspSupportBleOTA, but without the byte 7 condition, so any long-enough
        // WSP advert yields an object.
        int type = ScaleBleUtils.checkScaleType(result);
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            // The object is created before the length check; for a short payload it is dropped and
            // null is returned.
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 16) {
                //硬件型号计算
                int modelCode = ((bytes[15] & 0xFF) << 8) + (bytes[16] & 0xFF);
                //固件版本
                int firmwareVersion = (bytes[5] & 0xFF);
                //秤协议版本
                int scaleVersion = (bytes[6] & 0xFF);
                wspOTAInfo.setHardware_model(modelCode);
                wspOTAInfo.setInternal_model(decodeInternalModel(result));
                wspOTAInfo.setCurrent_firmware_version(firmwareVersion);
                wspOTAInfo.setScaleVersion(scaleVersion);
                wspOTAInfo.setMac(result.getMac());
                return wspOTAInfo;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取OTA信息");
            }
        }
        return null;
    }

    /**
     * 解析广播是否支持心率测试 解析第9个字节
     *
     * @return
     */
    public static boolean isWspSupportHeartRate(ScanResult result) {

        // A non-WSP advert returns false without reading any bytes.
        int type = ScaleBleUtils.checkScaleType(result);

        boolean isHeart = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                // Bit 1 of byte 8. Example: 0x02 gives true.
                isHeart = ((bytes[8] >> 1) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持心率");
            }
        }
        return isHeart;
    }

    /**
     * 解析广播是否支持反写体重 解析第9个字节
     *
     * @return
     */
    public static boolean isWspSupportIdentifyWeight(ScanResult result) {

        // Same family check and length rule as the heart-rate flag; only the bit position differs.
        int type = ScaleBleUtils.checkScaleType(result);

        boolean isIdentify = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                // Bit 2 of byte 8. Example: 0x04 gives true and 0x03 gives false.
                isIdentify = ((bytes[8] >> 2) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持反写体重");
            }
        }
        return isIdentify;
    }

    /**
     * 解析广播是否支持读取SN, 解析第19个字节
     *
     * @return
     */

    public static boolean isWspSupportReadSN(ScanResult result) {
        // Byte 18 bit map used from here on: bit 0 voice, bit 1 https, bit 2 device info, bit 3
        // SN, bit 4 visitor adjust, bit 5 pregnant, bit 7 overwrite resistance; bit 6 is the
        // bathroom marker in checkScaleType.
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isReadSN = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            // The 0x181d type only guarantees more than 14 bytes, so a payload with 15 to 18 bytes
            // logs and returns false.
            if (bytes.length > 18) {
                isReadSN = ((bytes[18] >> 3) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp秤是否支持读取SN码");
            }
        }
        return isReadSN;
    }

    /**
     * 解析广播是否支持访客阻抗平滑 解析第19个字节
     *
     * @return
     */
    public static boolean isWspSupportVisitorResistanceAdjust(ScanResult result) {
        // Same family and length rules as the SN flag.
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isVisitorResistanceAdjust = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                // Bit 4 of byte 18. Example: 0x10 gives true.
                isVisitorResistanceAdjust = ((bytes[18] >> 4) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp秤是否支持访客阻抗平滑");
            }
        }
        return isVisitorResistanceAdjust;
    }

    /**
     * 解析广播是否支持反写用户阻抗 解析第19个字节
     *
     * @return
     */
    public static boolean isWspSupportOverwriteResistance(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isOverwriteResistance = false;
        // The bathroom type is not in this list, so it always returns false even when bit 7 is
        // set.
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                // Bit 7 of byte 18, masked after the sign-extending shift as in the wifi flag.
                isOverwriteResistance = ((bytes[18] >> 7) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp秤是否支持反写用户阻抗");
            }
        }
        return isOverwriteResistance;
    }

    /**
     * 解析广播是否支持用户孕妇模式 解析第19个字节
     *
     * @return
     */
    public static boolean isWspSupportPregnantMode(ScanResult result) {
        // Same family and length rules as the other byte 18 flags.
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isPregnantMode = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                // Bit 5 of byte 18. Example: 0x20 gives true.
                isPregnantMode = ((bytes[18] >> 5) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取wsp秤是否支持用户孕妇模式");
            }
        }
        return isPregnantMode;
    }

    /**
     * 解析广播是否支持语音播报功能 解析第19个字节
     *
     * @return
     */
    public static boolean isWspSupportVoiceBroadcast(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isVoiceBroadcast = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 18) {
                // Bit 0 of byte 18, read without a shift. Example: 0x01 gives true and 0x02 gives
                // false.
                isVoiceBroadcast = (bytes[18] & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持语音播报功能");
            }
        }
        return isVoiceBroadcast;
    }

    /**
     * 广播第19个字节，是否支持https
     *
     * @param result
     * @return
     */
    public static boolean isWspsupportHttps(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        // -1 marks "not read", so non-WSP or short adverts compare unequal to 1 and return false.
        int isHttps = -1;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                // Bit 1 of byte 18. Example: 0x02 gives 1, so true.
                isHttps = (bytes[18] >> 1) & 0x01;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + " "
                        + "是否支持https：" + isHttps);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持https");
            }
        }
        return isHttps == 1;
    }

    /**
     * 广播第19个字节， 设备信息是否可读取
     *
     * @param result
     * @return
     */
    public static boolean isWspSupportReadDeviceInfo(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        // Uses the same -1 sentinel as the https flag.
        int isReadDeviceInfo = -1;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            if (bytes.length > 18) {
                // Bit 2 of byte 18; the same bit position in byte 8 means identify weight, so the
                // byte index matters.
                isReadDeviceInfo = (bytes[18] >> 2) & 0x01;
                QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes) + " "
                        + "是否支持设备信息读取：" + isReadDeviceInfo);
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持设备信息读取");
            }
        }
        return isReadDeviceInfo == 1;
    }

    /**
     * 解析第9个字节 是否支持8电极
     *
     * @param result 广播
     * @return
     */
    public static boolean isWspSupportEight(ScanResult result) {
        // Reads the same byte 8 as the heart-rate and bow flags.
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isEight = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 8) {
                // Bit 4 of byte 8. Example: 0x10 gives true.
                isEight = ((bytes[8] >> 4) & 0x01) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否支持八电极");
            }
        }
        return isEight;
    }

    /**
     * Reads byte 7 as a whole value, the same byte isWspSupportBleOTA compares with 1.
     */
    public static boolean isWspResistanceDisrupt(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        boolean isDisrupt = false;
        if (type == SCALE_BLE_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP || type == SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM) {
            byte[] bytes = result.getScanRecord().getManufacturerSpecificData().valueAt(0);
            QNLogUtils.logAndWrite(TAG, "wsp广播为：" + ConvertUtils.bytesToHexStr(bytes));
            if (bytes.length > 7) {
                // Masked to 0..255, and only the exact value 1 gives true; 3 gives false.
                isDisrupt = (bytes[7] & 0xFF) == 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "wsp秤广播异常，无法获取是否阻抗扰乱");
            }
        }
        return isDisrupt;

    }


    /**
     * 检测广播秤是否已被其他设备连接：广播中的mac后三字节不为FFFFFF且与本机不同则视为已连接
     */
    public static boolean checkoutBroadCastConnected(ScanResult result) {
        // Only QS1 double and kitchen double adverts are checked; every other type returns false.
        int type = ScaleBleUtils.checkScaleType(result);
        if (type == SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] bytes = result.getScanRecord().getBytes();
            if (bytes.length > 21) {
                // QS1 holds three MAC bytes at raw indexes 19 to 21, lowest index last in the
                // string. Example: 0xDD, 0xEE and 0xFF at 19, 20 and 21 give "FFEEDD".
                String mac = String.format("%02X%02X%02X", bytes[21], bytes[20], bytes[19]);
                String[] macs = MacUtils.getMacFromHardware().split(":");
                // The local address is split on ':' and its last three fields are joined in
                // reverse, so this needs six fields. Example: "AA:BB:CC:DD:EE:FF" gives "FFEEDD",
                // which matches the example above and returns false.
                String local_mac = macs[5] + macs[4] + macs[3];
                // All-FF means no connected peer is reported, so false.
                if (mac.equals("FFFFFF")) {
                    return false;
                }
                if (!mac.equals("FFFFFF") && mac.equals(local_mac)) {
                    return false;
                }
                // Reached only when the advert holds a peer address that is not this phone's, so
                // the scale counts as connected to another device.
                return true;
            } else {
                QNLogUtils.logAndWrite(TAG, "广播秤广播异常，无法获取是否已连接");
            }
        } else if (type == SCALE_BROADCAST_DOUBLE_FOODIET) {
            byte[] bytes = result.getScanRecord().getBytes();
            // The kitchen double scale keeps the three bytes at raw indexes 16 to 18 and needs
            // more than 19 raw bytes.
            if (bytes.length > 19) {
                String mac = String.format("%02X%02X%02X", bytes[18], bytes[17], bytes[16]);
                String[] macs = MacUtils.getMacFromHardware().split(":");
                String local_mac = macs[5] + macs[4] + macs[3];
                if (mac.equals("FFFFFF")) {
                    return false;
                }
                if (!mac.equals("FFFFFF") && mac.equals(local_mac)) {
                    return false;
                }
                return true;
            } else {
                QNLogUtils.logAndWrite(TAG, "厨房秤广播异常，无法获取是否已连接");
            }
        }
        // Short adverts and non-broadcast types end here as not connected.
        return false;
    }

    /**
     * 检测广播秤广播类型
     *
     * @param result
     * @return -1:失败  0或1:第22个字节的第4位
     */
    public static int checkBroadCastType(ScanResult result) {
        int type = -1;
        if (ScaleBleUtils.checkScaleType(result) == SCALE_BROADCAST_DOUBLE_QS1) {
            byte[] bytes = result.getScanRecord().getBytes();
            // Needs more than 22 raw bytes; a shorter QS1 advert keeps -1.
            if (bytes.length > 22) {
                // Bit 4 of raw byte 22. Example: 0x10 gives 1 and 0x0F gives 0.
                if (((bytes[22] >> 4) & 0x01) == 1) {
                    type = 1;
                } else {
                    type = 0;
                }
            }
        }
        return type;
    }

    /**
     * 获取阻抗芯片类型
     *
     * @param result
     * @return
     */
    public static String getBiaTypeString(ScanResult result) {
        String resistance = "";
        // Only the VA eight type is decoded; every other type returns "".
        if (checkScaleType(result) == SCALE_BLE_VA_EIGHT) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 14) {
                    // Byte 14 value 1 or 2 selects one of the two chip names; any other value, or
                    // a payload of 14 bytes or fewer, returns "".
                    if (mBytes[14] == 0x01) {
                        resistance = "AF4300";
                    } else if (mBytes[14] == 0x02) {
                        resistance = "BH66F2663";
                    }
                }
            }
        }
        return resistance;
    }

    /**
     * 判断广播是否是商超屏
     */
    public static boolean is18888Screen(ScanResult result) {
        boolean is18888Screen = false;
        int type = checkScaleType(result);
        // Byte 15 bit map for the three VA types, used here and in the methods below: bit 0
        // screen, bit 1 body age, bit 2 resistance encryption, bit 3 baby measure, bit 4 buzzer.
        if (type == SCALE_BLE_VA || type == SCALE_BLE_VA_EIGHT || type == SCALE_BLE_VA_TN) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                // VA classification only guarantees more than 11 bytes, so index 15 needs its own
                // check; a shorter payload returns false.
                if (mBytes != null && mBytes.length > 15) {
                    if ((mBytes[15] & 0x01) == 1) {
                        is18888Screen = true;
                    }
                }
            }
        }
        return is18888Screen;
    }

    /**
     * 判断是否能设置体年龄
     */
    public static boolean isSupportChangeScaleBodyAge(ScanResult result) {
        boolean isChangeScaleBodyAge = false;
        int type = checkScaleType(result);
        // Same VA family and length rules as is18888Screen.
        if (type == SCALE_BLE_VA || type == SCALE_BLE_VA_EIGHT || type == SCALE_BLE_VA_TN) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 15) {
                    // Bit 1 of byte 15. Example: 0x02 gives true and 0x01 gives false.
                    if (((mBytes[15] >> 1) & 0x01) == 1) {
                        //第1个bit为1表示可以设置秤体年龄
                        isChangeScaleBodyAge = true;
                    }
                }
            }
        }
        return isChangeScaleBodyAge;
    }

    /**
     * 获取厨房秤广播中的协议版本
     *
     * @param result
     * @return
     */
    public static int getKichenScaleProtocolVer(ScanResult result) {
        int version = 0;
        // Only the SCALE_BLE_FOODIET code from the byte 11 table counts, not the broadcast kitchen
        // types.
        if (checkScaleType(result) == SCALE_BLE_FOODIET) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                // Needs at least 13 bytes so that index 12 exists; byte 12 is converted by
                // ConvertUtils.byte2Int.
                if (mBytes != null && mBytes.length >= 13) {
                    version = ConvertUtils.byte2Int(mBytes[12]);
                }
            }
        }
        return version;
    }

    /**
     * 判断身体阻抗是否需要加密
     */
    public static boolean isUseResistanceEncrypt(ScanResult result) {
        boolean isUseResistanceEncrypt = false;
        int type = checkScaleType(result);
        // VA types read bit 2 of byte 15; the plain BLE types below read bit 0 of byte 12 instead.
        if (type == SCALE_BLE_VA || type == SCALE_BLE_VA_EIGHT || type == SCALE_BLE_VA_TN) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 15) {
                    // Example: byte 15 = 0x04 gives true; 0x03 gives false.
                    if (((mBytes[15] >> 2) & 0x01) == 1) {
                        //第2个bit表示体阻抗加密的情况
                        isUseResistanceEncrypt = true;
                    }
                }
            }
        } else if (type == SCALE_BLE_DEFAULT || type == SCALE_BLE_DOUBLE || type == SCALE_BLE_EIGHT_ELECTRODES || type == SCALE_BLE_PREGNANT_27009 || type == SCALE_BLE_PREGNANT_30003) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 12) {
                    // Bit 0 of byte 12. Example: 0x01 or 0x03 gives true.
                    if (((mBytes[12]) & 0x01) == 1) {
                        //第0个bit表示此秤体阻抗是否加密
                        isUseResistanceEncrypt = true;
                    }
                }
            }
        }
        return isUseResistanceEncrypt;
    }

    /**
     * 判断VA秤是否支持宝宝测量
     *
     * @param result
     * @return
     */
    public static boolean isVaSupportBabyMeasure(ScanResult result) {
        boolean isBabyMeasure = false;
        int type = checkScaleType(result);
        // Same VA family and length rules as the other byte 15 flags.
        if (type == SCALE_BLE_VA || type == SCALE_BLE_VA_EIGHT || type == SCALE_BLE_VA_TN) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 15) {
                    // Bit 3 of byte 15. Example: 0x08 gives true.
                    if (((mBytes[15] >> 3) & 0x01) == 1) {
                        isBabyMeasure = true;
                    }
                }
            }
        }
        return isBabyMeasure;
    }

    /**
     * 判断VA秤是否支持关闭蜂鸣器
     *
     * @param result
     * @return
     */
    public static boolean isVaSupportBuzzer(ScanResult result) {
        boolean isSupport = false;
        int type = checkScaleType(result);
        // Same VA family and length rules; the bit is read in the same way.
        if (type == SCALE_BLE_VA || type == SCALE_BLE_VA_EIGHT || type == SCALE_BLE_VA_TN) {
            SparseArray<byte[]> bytes = result.getScanRecord().getManufacturerSpecificData();
            if (bytes != null && bytes.size() > 0) {
                byte[] mBytes = bytes.valueAt(0);
                if (mBytes != null && mBytes.length > 15) {
                    // Bit 4 of byte 15. Example: 0x10 gives true and 0x08 gives false.
                    if (((mBytes[15] >> 4) & 0x01) == 1) {
                        isSupport = true;
                    }
                }
            }
        }
        return isSupport;
    }

}
