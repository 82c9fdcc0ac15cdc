/*
 * Immutable filter built once through its Builder and applied to each result with matches. The
 * checks run in a fixed order: address first, then the scan record's name, service UUIDs, service
 * data and manufacturer data. The first failing check returns false. UUIDs are compared under an
 * optional bit mask, and service and manufacturer data are compared as prefixes of the advertised
 * bytes.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

/**
 * 扫描过滤条件: criteria a scan result must meet (device address, name, service UUID, service data,
 * manufacturer data). A criterion left unset matches everything; masks select the bits that must
 * be equal.
 */
public final class ScanFilter {

    private final String deviceName;
    private final String deviceAddress;
    private final ParcelUuid serviceUuid;
    private final ParcelUuid serviceUuidMask;
    private final ParcelUuid serviceDataUuid;
    private final byte[] serviceData;
    /**
     * -1 marks that no manufacturer criterion is set; the Builder starts it there.
     */
    private final int manufacturerId;
    private final byte[] manufacturerData;
    private final byte[] manufacturerDataMask;

    private ScanFilter(Builder builder) {
        this.deviceName = builder.deviceName;
        this.deviceAddress = builder.deviceAddress;
        this.serviceUuid = builder.serviceUuid;
        this.serviceUuidMask = builder.serviceUuidMask;
        this.serviceDataUuid = builder.serviceDataUuid;
        this.serviceData = builder.serviceData;
        this.manufacturerId = builder.manufacturerId;
        this.manufacturerData = builder.manufacturerData;
        this.manufacturerDataMask = builder.manufacturerDataMask;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    public ParcelUuid getServiceUuidMask() {
        return serviceUuidMask;
    }

    public ParcelUuid getServiceDataUuid() {
        return serviceDataUuid;
    }

    public byte[] getServiceData() {
        return serviceData;
    }

    /**
     * -1 when no manufacturer criterion is set.
     */
    public int getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public byte[] getManufacturerDataMask() {
        return manufacturerDataMask;
    }

    /**
     * True when the result meets every criterion that is set.
     */
    public boolean matches(ScanResult scanResult) {
        if (scanResult == null) {
            return false;
        }
        // String.equals is case-sensitive, so the upper- and lower-case forms of one address do
        // not match each other.
        if (deviceAddress != null && (scanResult.getDevice() == null
                || !deviceAddress.equals(scanResult.getDevice().getAddress()))) {
            return false;
        }
        ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord == null) {
            // Without a record only the address could be checked. The result passes only when no
            // name, service UUID, service data or manufacturer data criterion is set.
            return deviceName == null && serviceUuid == null && serviceData == null && manufacturerData == null;
        }
        if (deviceName != null && !deviceName.equals(scanRecord.getDeviceName())) {
            return false;
        }
        if (serviceUuid != null && !matchesServiceUuids(serviceUuid, serviceUuidMask, scanRecord.getServiceUuids())) {
            return false;
        }
        // Service data is checked only when both its UUID and its bytes are set, and it is
        // compared without a mask.
        if (serviceDataUuid != null && serviceData != null
                && !matchesPartialData(serviceData, null, scanRecord.getServiceData(serviceDataUuid))) {
            return false;
        }
        // Needs a non-negative id and non-null data; the mask is optional.
        if (manufacturerId >= 0 && manufacturerData != null
                && !matchesPartialData(manufacturerData, manufacturerDataMask,
                scanRecord.getManufacturerSpecificData(manufacturerId))) {
            return false;
        }
        return true;
    }

    private static boolean matchesServiceUuids(ParcelUuid uuid, ParcelUuid mask, List<ParcelUuid> uuids) {
        // A record with no service UUIDs fails a set UUID criterion; any one matching UUID is
        // enough.
        if (uuids == null) {
            return false;
        }
        for (ParcelUuid candidate : uuids) {
            if (matchesUuid(uuid.getUuid(), mask == null ? null : mask.getUuid(), candidate.getUuid())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesUuid(UUID uuid, UUID mask, UUID data) {
        if (mask == null) {
            // Without a mask the whole 128-bit UUID must be equal.
            return uuid.equals(data);
        }
        // Each 64-bit half is compared on the mask bits only. A mask of
        // ffffffff-0000-0000-0000-000000000000 compares just the first 32 bits, so
        // 12345678-0000-1000-8000-00805f9b34fb and 12345678-aaaa-bbbb-cccc-ddddeeeeffff match.
        if ((uuid.getLeastSignificantBits() & mask.getLeastSignificantBits())
                != (data.getLeastSignificantBits() & mask.getLeastSignificantBits())) {
            return false;
        }
        return (uuid.getMostSignificantBits() & mask.getMostSignificantBits())
                == (data.getMostSignificantBits() & mask.getMostSignificantBits());
    }

    /**
     * The advertised data must start with the filter data, on the bits of the mask when one is
     * given.
     */
    private static boolean matchesPartialData(byte[] data, byte[] dataMask, byte[] parsedData) {
        // Advertised data shorter than the filter data fails. Longer data is allowed, since only a
        // prefix is compared. Empty filter data matches any non-null data.
        if (parsedData == null || parsedData.length < data.length) {
            return false;
        }
        for (int i = 0; i < data.length; ++i) {
            // A missing or short mask means 0xFF, so every bit is compared. For data 01 02 with
            // mask FF 0F, the advertised bytes 01 32 77 match: 02 and 32 agree on the low four
            // bits, and 77 lies past the filter.
            int mask = dataMask == null || i >= dataMask.length ? 0xFF : dataMask[i];
            if ((mask & data[i]) != (mask & parsedData[i])) {
                return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private String deviceName;
        private String deviceAddress;
        private ParcelUuid serviceUuid;
        private ParcelUuid serviceUuidMask;
        private ParcelUuid serviceDataUuid;
        private byte[] serviceData;
        private int manufacturerId = -1;
        private byte[] manufacturerData;
        private byte[] manufacturerDataMask;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setDeviceAddress(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            return this;
        }

        /**
         * A null mask asks for exact UUID equality.
         */
        public Builder setServiceUuid(ParcelUuid serviceUuid, ParcelUuid uuidMask) {
            this.serviceUuid = serviceUuid;
            this.serviceUuidMask = uuidMask;
            return this;
        }

        public Builder setServiceData(ParcelUuid serviceDataUuid, byte[] serviceData) {
            this.serviceDataUuid = serviceDataUuid;
            this.serviceData = serviceData;
            return this;
        }

        /**
         * No mask: every byte of the data must equal the advertised prefix.
         */
        public Builder setManufacturerData(int manufacturerId, byte[] manufacturerData) {
            return setManufacturerData(manufacturerId, manufacturerData, null);
        }

        public Builder setManufacturerData(int manufacturerId, byte[] manufacturerData, byte[] manufacturerDataMask) {
            this.manufacturerId = manufacturerId;
            this.manufacturerData = manufacturerData;
            this.manufacturerDataMask = manufacturerDataMask;
            return this;
        }

        /**
         * The filter keeps the arrays as given, so changing them after build changes the filter.
         */
        public ScanFilter build() {
            return new ScanFilter(this);
        }
    }
}
