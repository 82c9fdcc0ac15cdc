package com.dravanex.qnble.scanner;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanFilterConverter {
    /**
     * Copies every field of the library filter into a platform filter; unset fields pass through
     * as null.
     */
    public static android.bluetooth.le.ScanFilter toPlatformFilter(ScanFilter filter) {
        return new android.bluetooth.le.ScanFilter.Builder().setDeviceAddress(filter.getDeviceAddress())
                .setDeviceName(filter.getDeviceName())
                .setServiceData(filter.getServiceDataUuid(), filter.getServiceData())
                .setServiceUuid(filter.getServiceUuid(), filter.getServiceUuidMask())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData())
                .setManufacturerData(filter.getManufacturerId(), filter.getManufacturerData(), filter.getManufacturerDataMask()).build();
    }
}
