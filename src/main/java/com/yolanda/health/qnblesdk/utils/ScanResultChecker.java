/*
 * Accepts a scan result only when it has a scan record, ScaleBleUtils.isQNScale rejects it, and
 * its service UUIDs include LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES; a null result, a null
 * record or a record without service UUIDs gives false.
 */
package com.yolanda.health.qnblesdk.utils;

import android.os.ParcelUuid;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.other.lefu.LefuConstant;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.List;

/**
 * 识别扫描结果中SDK支持的非本公司秤（乐福秤）：不是QN秤的广播，且广播了乐福秤的服务
 */
public class ScanResultChecker {

    public static boolean isSpecialDevice(ScanResult scanResult) {
        if (scanResult == null || scanResult.getScanRecord() == null || ScaleBleUtils.isQNScale(scanResult)) {
            return false;
        }
        List<ParcelUuid> uuids = scanResult.getScanRecord().getServiceUuids();
        return uuids != null && uuids.contains(new ParcelUuid(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES));
    }
}
