/*
 * Recognizes supported scales in BLE scan results and reads fields out of their advertisements.
 * checkScaleType is the central step. It picks a numeric type code from the local name, service
 * UUIDs, the manufacturer company id and fixed bytes, and returns -1 for anything unmatched. The
 * other public methods except decodeCompanyID and decodeState call it first and then read offsets
 * specific to that type, so a new type or a changed offset must be handled in both places.
 * Depending on the branch, offsets index either the whole record from getBytes() or the first
 * manufacturer payload.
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

/**
 * 类功能描述:秤相关工具类
 *
 */

public class ScaleBleUtils {

    /**
     * The accepted company ids are kept as hex text and parsed with radix 16 at each comparison.
     */
    private static final String QN_SCALE_COMPANY_BLE_ID = "ffff";
    private static final String ALI_SCALE_COMPANY_BLE_ID = "01a8";
    private static final String TAG = "ScaleBleUtils";

    /**
     * 判断是否是本公司的设备
     *
     * @param result
     * @return
     */
    public static boolean isQNScale(ScanResult result) {
        // A name match alone is enough; otherwise any type code other than -1 counts.
        if (null != result.getLocalName() && ("QN-Scale".equals(result.getLocalName()) || "QN-Scale1".equals(result.getLocalName()))) {
            return true;
        }
        int type = checkScaleType(result);
        if(type == -1){
            return false;
        }
        return true;

    }

    /**
     * 解析消息
     * 获取广播中厂商数据的公司id
     *
     * @param scanRecord
     * @return 公司id，没有厂商数据时为0
     */
    public static int decodeCompanyID(ScanRecord scanRecord) {

        // SparseArray keeps keys sorted ascending, so with several entries keyAt(0) is the
        // smallest company id. The result is 0 when there is no manufacturer data.
        int cid = 0;
        SparseArray<byte[]> datas = scanRecord.getManufacturerSpecificData();
        if (datas != null && datas.size() > 0) {
            cid = datas.keyAt(0);
        }
        QNLogUtils.logAndWrite(TAG, "decodeCompanyID:" + Integer.toHexString(cid));
        return cid;
    }





    /**
     * 判断体重记录是非需要上传历史模式广播
     * 之前的逻辑称为普通广播
     * @return 返回服务端的设备类型
     */
    public static int checkScaleType(ScanResult scanResult) {
        // Each branch sets a code only when all of its checks pass; a failed check leaves -1,
        // logged at most.
        int deviceType = -1;
        String name = scanResult.getLocalName();


        if(!TextUtils.isEmpty(name) && name.equals("QN-S3")){
            // This branch returns from inside and needs an accepted company id. It also needs a
            // raw record longer than 30 bytes whose first five bytes, formatted as uppercase hex,
            // match the prefix.
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                int cid = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                boolean isCompanyID = (cid == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                        //阿里库版本
                        || cid == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));

                if (isCompanyID) {
                    byte[] broadcastDatas = scanResult.getScanRecord().getBytes();
                    if (null != broadcastDatas && broadcastDatas.length > 30) {
                        //普通广播
                        String broadcastFlag = String.format("%02X%02X%02X%02X%02X", broadcastDatas[0], broadcastDatas[1], broadcastDatas[2], broadcastDatas[3], broadcastDatas[4]);
                        QNLogUtils.logAndWrite(TAG, "普通广播秤前缀=" + broadcastFlag);
                        if (broadcastFlag.equals("0201060609")) {
                            // Byte 20 is read signed, but shifting right 7 and masking 1 still
                            // isolates its top bit. A value of 0x80 or more gives 121, and
                            // anything lower gives 120.
                            int state = broadcastDatas[20];//秤的状态
                            boolean isWeightHistory = ((state >> 7) & 1) == 1;
                            int type = isWeightHistory? 121: 120;
                            return type;
                        }
                    }else{
                        QNLogUtils.logAndWrite(TAG, "普通广播秤广播数据为空或者长度不对");
                    }
                } else {
                    QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                }

            }
        }else if(!TextUtils.isEmpty(name) && "QS1".equals(name)){//QS1折叠秤
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                int cid = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                boolean isCompanyID = (cid == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                        //阿里库版本
                        || cid == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));

                if (isCompanyID) {
                    byte[] broadcastDatas = scanResult.getScanRecord().getBytes();
                    // Over 8 bytes is required so that marker bytes 7 and 8 exist. Type 124 needs
                    // both the prefix and the marker to match.
                    if (null != broadcastDatas && broadcastDatas.length > 8) {
                        String broadcastFlag = String.format("%02X%02X%02X%02X%02X", broadcastDatas[0], broadcastDatas[1], broadcastDatas[2], broadcastDatas[3], broadcastDatas[4]);
                        if(broadcastFlag.equals("0201061BFF")){
                            String qs1mark = String.format("%02X%02X", broadcastDatas[7], broadcastDatas[8]);
                            if(qs1mark.equals("AABB")){
                                deviceType = 124;
                            }
                        }
                    }

                }
            }
        }else if(!TextUtils.isEmpty(name) && "OKOK".equals(name)){
            // The OKOK and KitchenScale branches skip the company id test. They rely on the name
            // plus raw record bytes 2 and 3, compared case-insensitively.
            byte[] datas = scanResult.getScanRecord().getBytes();
            if (null != datas && datas.length > 16) {
                String broadcastFlag = String.format("%02X%02X", datas[2], datas[3]);
                QNLogUtils.logAndWrite(TAG, "okok广播秤前缀=" + broadcastFlag);
                if("AA75".equalsIgnoreCase(broadcastFlag)){
                    deviceType = 122;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "okok广播秤广播数据为空或者长度不对");
            }
        }else if(!TextUtils.isEmpty(name) && "KitchenScale".equals(name)){
            byte[] datas = scanResult.getScanRecord().getBytes();
            if (null != datas && datas.length > 16) {
                String broadcastFlag = String.format("%02X%02X", datas[2], datas[3]);
                QNLogUtils.logAndWrite(TAG, "厨房广播秤前缀=" + broadcastFlag);
                if("7A5F".equalsIgnoreCase(broadcastFlag)){
                    deviceType = 123;
                }
            } else {
                QNLogUtils.logAndWrite(TAG, "厨房广播秤广播数据为空或者长度不对");
            }
        }else{
            // For any other name, one of four service UUIDs must be advertised. The literal one is
            // the Bluetooth SIG Weight Scale service 0x181D in 128-bit form.
            List<ParcelUuid> parcelUuidList = scanResult.getScanRecord().getServiceUuids();
            if(parcelUuidList != null &&
                    (parcelUuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES_1))
                            || parcelUuidList.contains(new ParcelUuid(BleConst.UUID_IBT_SERVICES))
                            || parcelUuidList.contains(new ParcelUuid(BleConst.UUID_ALI_SERVICES))
                            || parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))//wsp的servicesID
                    )){
                SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
                if (datas != null && datas.size() > 0) {
                    int cid = ScaleBleUtils.decodeCompanyID(scanResult.getScanRecord());
                    boolean isCompanyID = (cid == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)
                            //阿里库版本
                            || cid == Integer.parseInt(ALI_SCALE_COMPANY_BLE_ID, 16));
                    if (isCompanyID) {
                        // That service with the first company id gives 131; the second id with
                        // that service goes to the payload check instead.
                        if(parcelUuidList.contains(new ParcelUuid(UUID.fromString("0000181d-0000-1000-8000-00805f9b34fb")))  && cid == Integer.parseInt(QN_SCALE_COMPANY_BLE_ID, 16)){
                            deviceType = 131;
                        }else{
                            // valueAt(0) is the payload for the smallest company id, matching
                            // decodeCompanyID. A payload of 11 bytes or fewer still gives 100;
                            // only a longer one with byte 11 equal to 0x30 or 0x31 gives 130.
                            byte[] broadcastDatas = datas.valueAt(0);
                            if (null != broadcastDatas && broadcastDatas.length > 11) {
                                deviceType = 100;
                                if(broadcastDatas[11] == 0x30  ||   broadcastDatas[11] == 0x31){
                                    deviceType = 130;
                                }
                            }else{
                                deviceType = 100;
                            }
                        }
                    } else {
                        QNLogUtils.logAndWrite(TAG, "checkScaleType,非公司companyID");
                    }

                } else {
                    QNLogUtils.logAndWrite(TAG, "设备广播数据为空");
                }
            }else{
                QNLogUtils.logAndWrite(TAG, "不是qnScale--scanResult:"+scanResult);
            }
        }
        return deviceType;
    }

    /**
     * 解析设备内部型号
     *
     * @return
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // Returned when the type is recognized but its data is too short for the model bytes.
        String internalModel = "0000";
        if(type == -1){
            QNLogUtils.logAndWrite(TAG, "解析内部型号时，校验设备为非公司设备");
            return "";
        }

        if (type == 120 || type == 121) {
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                byte[] broadcastDatas = datas.valueAt(0);
                if (null != broadcastDatas && broadcastDatas.length > 16) {
                    // Payload bytes 14 then 13, so 0x34 at 13 and 0x12 at 14 give "1234".
                    internalModel = String.format("%02X%02X", broadcastDatas[14], broadcastDatas[13]);
                }
            }
        }else if(type == 124){//qs1折叠秤
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                byte[] broadcastDatas = datas.valueAt(0);
                if (null != broadcastDatas && broadcastDatas.length > 23) {
                    internalModel = String.format("%02X%02X", broadcastDatas[21], broadcastDatas[20]);
                }
            }
        }else if(type == 122 || type == 123){//okok,厨房秤
            byte[] broadcastDatas = scanResult.getScanRecord().getBytes();
            if (null != broadcastDatas && broadcastDatas.length > 16) {
                // For these two types the bytes come from the raw record, in stored order.
                internalModel = String.format("%02X%02X", broadcastDatas[8], broadcastDatas[9]);
            }
        } else {
            SparseArray<byte[]> datas = scanResult.getScanRecord().getManufacturerSpecificData();
            if (datas != null && datas.size() > 0) {
                byte[] broadcastDatas = datas.valueAt(0);
                if (null != broadcastDatas && broadcastDatas.length > 1) {
                    // Covers types 100, 130 and 131.
                    internalModel = String.format("%02X%02X", broadcastDatas[0], broadcastDatas[1]);
                }
            }
        }
        QNLogUtils.logAndWrite(TAG, "decodeInternalModel:" + internalModel);
        return internalModel;
    }


    /**
     * 解析设备状态
     *
     * @return true:开屏  false:锁屏
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        boolean state = true;
        SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();
        if (data != null && data.size() > 0) {
            byte[] rawData = data.valueAt(0);
            if (rawData != null && rawData.length > 3) {
                // The result stays true unless a payload of at least four bytes has exactly 1 at
                // index 3.
                state = (rawData[3] != 1);//查看第4个字节
            }
        }
        return state;
    }

    /** 秤解析广播包拿到总组数 **/
    public static int getWSPToTalNumber(ScanResult scanResult){
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);

        // Type 131 is only returned when manufacturer data is non-empty, so data is non-null here
        // and valueAt(0) has an entry.
        if(deviceType == 131){
            SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] rawData = data.valueAt(0);
            if (rawData == null || rawData.length <= 2) {
                return 0;
            }
            // The byte is widened with its sign, so 0x05 gives 5 and 0x85 gives -123.
            int totalNum = rawData[2];
            return totalNum;
        }else{
            return 0;
        }

    }

    /** 秤解析广播包拿到注册数 **/
    public static int getWSPRegisterNumber(ScanResult scanResult){
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);

        if(deviceType == 131){
            SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] rawData = data.valueAt(0);
            if (rawData == null || rawData.length <= 3) {
                return 0;
            }
            int number = rawData[3];
            return number;
        }else{
            return 0;
        }
    }

    /**
     * Returns null unless the type is 131 and the payload is longer than 16 bytes. The internal
     * model comes from decodeInternalModel, which runs checkScaleType again and reads payload
     * bytes 0 and 1. scaleVersion, OTAData and OTAVer keep their defaults.
     */
    public static WspOTAInfo getWspOTAInfo(ScanResult scanResult){
        int deviceType = ScaleBleUtils.checkScaleType(scanResult);

        if(deviceType == 131){
            WspOTAInfo wspOTAInfo = new WspOTAInfo();
            SparseArray<byte[]> data = scanResult.getScanRecord().getManufacturerSpecificData();
            byte[] rawData = data.valueAt(0);
            if (rawData == null || rawData.length <= 16) {
                return null;
            }

            // The masks keep both bytes unsigned, so 0x01 and 0xF4 give 500; byte 5 is likewise
            // read as 0 to 255.
            int hardwareVersion = ((rawData[15] & 0xff) << 8) + (rawData[16] & 0xff);
            int currentFirmWareVersion = rawData[5] & 0xff;
            wspOTAInfo.setHardware_model(hardwareVersion);
            wspOTAInfo.setInternal_model(ScaleBleUtils.decodeInternalModel(scanResult));
            wspOTAInfo.setCurrent_firmware_version(currentFirmWareVersion);
            wspOTAInfo.setMac(scanResult.getMac());
            return wspOTAInfo;

        }else{
            return null;
        }
    }

    /** 这个广播判断当前设备当前是否要开始连接 **/
    public static boolean checkoutBroadCastConnected(ScanResult oScanResult){
        int deviceType = ScaleBleUtils.checkScaleType(oScanResult);

        if(deviceType == 124){//qs1折叠秤
           byte[] broadcastDatas = oScanResult.getScanRecord().getBytes();
           if (broadcastDatas == null || broadcastDatas.length <= 21) {
               return false;
           }
           // Raw record bytes 21, 20 and 19 are compared with the local hardware MAC's last three
           // octets taken in reverse, the same form that buildUuidQS1 builds from APPMac.
           String appMac = String.format("%02X%02X%02X", broadcastDatas[21],broadcastDatas[20], broadcastDatas[19]);
            String macA[] =  MacUtils.getMacFromHardware().split(":");
            String macStr = macA[5]  + macA[4] + macA[3];
            // False for FFFFFF or when the bytes equal the local octets; true for any other value.
            if(appMac.equals("FFFFFF")){
                return false;
            }else if(!appMac.equals("FFFFFF") && appMac.equals(macStr)){
                return false;
            }else{
                return true;
            }
        }else{
           return false;
        }
    }
}
