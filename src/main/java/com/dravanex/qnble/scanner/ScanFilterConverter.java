/*
 * Converts one SDK ScanFilter into a platform filter so the API 21 managers can filter inside the
 * Bluetooth stack.
 */
package com.dravanex.qnble.scanner;

import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanFilterConverter {
    /**
     * Address and name are copied as given, and the platform treats null as no constraint.
     */
    public static android.bluetooth.le.ScanFilter toPlatformFilter(ScanFilter filter) {
        // 构建过滤
        android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder()
                .setDeviceAddress(filter.getDeviceAddress())       // 设备地址
                .setDeviceName(filter.getDeviceName());            // 设备名
        // Service data is set only together with a UUID, because the platform builder rejects a
        // null service data UUID.
        if (filter.getServiceDataUuid() != null) {
            builder.setServiceData(filter.getServiceDataUuid(), filter.getServiceData()); // 服务数据
        }
        return builder
                .setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask()) // 服务UUID
                .setManufacturerData(filter.getManufacturerId(),filter.getManufacturerData()) // 厂商数据
                .setManufacturerData(filter.getManufacturerId(),filter.getManufacturerData(),filter.getManufacturerDataMask())
                .build();
    }
}
