/*
 * Converts scan filters in both directions between the platform android.bluetooth.le.ScanFilter,
 * available from API 21, and the library's own ScanFilter. Each conversion copies device address,
 * name, service data, service UUID with its mask, and manufacturer data.
 */
package com.dravanex.qnble.scanner;

import android.support.annotation.RequiresApi;

/**
 * 转换器
 */

@RequiresApi(api = 21)
public class ScanFilterTransform {

    private ScanFilterTransform(){

    }

    /**
     * Manufacturer data is set twice, first without and then with the mask; the masked call runs
     * last.
     */
    public static ScanFilter buildLocalFilter(android.bluetooth.le.ScanFilter filter) {
        ScanFilter localFilter = new ScanFilter.Builder()
                .setDeviceAddress(filter.getDeviceAddress())
                .setDeviceName(filter.getDeviceName())
                .setServiceData(filter.getServiceDataUuid(), filter.getServiceData())
                .setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData(), filter.getManufacturerDataMask())
                .build();
        return localFilter;
    }


    public static android.bluetooth.le.ScanFilter buildSystemFilter(ScanFilter filter) {
        android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder()
                .setDeviceAddress(filter.getDeviceAddress())
                .setDeviceName(filter.getDeviceName());
        // The platform builder throws IllegalArgumentException when setServiceData gets a null
        // UUID, so service data is copied only when a UUID is present.
        if (filter.getServiceDataUuid() != null) {
            builder.setServiceData(filter.getServiceDataUuid(), filter.getServiceData());
        }
        android.bluetooth.le.ScanFilter systemFilter = builder
                .setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData(), filter.getManufacturerDataMask())
                .build();
        return systemFilter;
    }

}
