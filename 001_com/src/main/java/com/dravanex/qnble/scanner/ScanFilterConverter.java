/*
 * Copies the library's ScanFilter fields into an android.bluetooth.le.ScanFilter, so
 * LollipopScanManager and MarshmallowScanManager can leave filtering to the platform scanner.
 */
package com.dravanex.qnble.scanner;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanFilterConverter {
    public static android.bluetooth.le.ScanFilter toPlatformFilter(ScanFilter filter) {
        android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(filter.getDeviceAddress())
                .setDeviceName(filter.getDeviceName())
                .setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask());
        // Service data is set only when a service-data UUID is present, and manufacturer data only
        // when the manufacturer id is zero or more.
        if (filter.getServiceDataUuid() != null) {
            builder.setServiceData(filter.getServiceDataUuid(), filter.getServiceData());
        }
        if (filter.getManufacturerId() >= 0) {
            builder.setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData())
                    .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData(), filter.getManufacturerDataMask());
        }
        return builder.build();
    }
}
