/*
 * Turns one BLE advertisement's raw bytes into a ScanRecord through the static parseFromBytes. It
 * walks the AD structures in order, hands UUID lists to parseServiceUuids and takes every slice
 * through extractBytes, so a structure that overruns the array throws and is caught in one place.
 * parseUuidFrom turns UUIDs of every width into full 128-bit ParcelUuids. A record does not change
 * after it is built. Across a Parcel only the raw bytes travel, so the receiving side runs the
 * same parse again.
 */
package com.dravanex.qnble.scanner;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 广播数据: the advertisement a scan delivers, parsed from its raw bytes into the AD structures the
 * SDK reads (name, service UUIDs, service data, manufacturer data). Each AD structure is one
 * length byte, one type byte and length-1 data bytes; a zero length ends the record.
 */
public class ScanRecord implements Parcelable {

    /**
     * AD type codes this parser acts on; a structure of any other type is skipped whole by its
     * length.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Bluetooth base UUID; 16- and 32-bit UUIDs fill its first 32 bits.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * Low 32 bits of the base UUID's most significant half; parseUuidFrom ORs the short UUID,
     * shifted up 32 bits, above it.
     */
    private static final long BASE_UUID_MSB_LOW = 0x0000000000001000L;

    /**
     * Null when the record carried no UUID list. After a failed parse all four parsed fields are
     * null; after a successful one, only this list and deviceName can be.
     */
    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> serviceData;
    private final String deviceName;
    /**
     * The array passed to parseFromBytes, held as it is; getBytes and writeToParcel hand out this
     * same array.
     */
    private final byte[] bytes;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                       Map<ParcelUuid, byte[]> serviceData, String deviceName, byte[] bytes) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.serviceData = serviceData;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    /**
     * Service UUIDs the device advertises, or null when it advertises none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Manufacturer data keyed by the 16-bit company id (the first two data bytes, little-endian).
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        // Null when the parse failed or no structure carried this company id. A later structure
        // with the same id replaced an earlier one.
        return manufacturerSpecificData == null ? null : manufacturerSpecificData.get(manufacturerId);
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        // Keys are full 128-bit UUIDs, so a 16-bit service data UUID must be looked up in its
        // expanded base-UUID form.
        if (serviceDataUuid == null || serviceData == null) {
            return null;
        }
        return serviceData.get(serviceDataUuid);
    }

    /**
     * The local name, or null when the record holds none.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The raw advertisement bytes.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Parses raw advertisement bytes. A record whose AD structures run past its end keeps its raw
     * bytes but no parsed fields. Returns null for null bytes.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        // At the top of the loop currentPos always points at the next length byte. Each case reads
        // at offsets from it, and only the line after the switch moves it past the data.
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        String localName = null;
        try {
            while (currentPos < scanRecord.length) {
                // Masked so lengths run 0..255 instead of going negative for bytes above 0x7F.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length ends the record, so zero padding after the last structure is never
                // parsed.
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                // If the length byte was the array's last byte, this read throws and the catch
                // keeps only the raw bytes.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // A second name structure, short or complete, replaces the first; a length
                        // of 1 yields an empty string.
                        localName = new String(extractBytes(scanRecord, currentPos, dataLength), StandardCharsets.UTF_8);
                        break;
                    case DATA_TYPE_SERVICE_DATA_16_BIT:
                    case DATA_TYPE_SERVICE_DATA_32_BIT:
                    case DATA_TYPE_SERVICE_DATA_128_BIT: {
                        // The UUID width follows the type: 2 bytes, 4 or 16, and the bytes after
                        // the UUID are the value; e.g. length 5 with a 16-bit UUID leaves 4 - 2 =
                        // 2 value bytes.
                        int uuidLength = fieldType == DATA_TYPE_SERVICE_DATA_16_BIT ? 2
                                : fieldType == DATA_TYPE_SERVICE_DATA_32_BIT ? 4 : 16;
                        ParcelUuid uuid = parseUuidFrom(extractBytes(scanRecord, currentPos, uuidLength));
                        // A dataLength shorter than the UUID gives extractBytes a negative length,
                        // which throws and fails the whole parse.
                        serviceData.put(uuid, extractBytes(scanRecord, currentPos + uuidLength, dataLength - uuidLength));
                        break;
                    }
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA: {
                        // The company id is little-endian, so data bytes 0x34 0x12 give 0x1234;
                        // these two bytes are not part of the stored value.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
                        // A structure of length 1 or 2 asks for a negative length here and fails
                        // the whole parse; a repeated id keeps the last value.
                        manufacturerData.put(manufacturerId, extractBytes(scanRecord, currentPos + 2, dataLength - 2));
                        break;
                    }
                    default:
                        break;
                }
                // An unknown structure whose length runs past the end only ends the loop here,
                // without an error, since nothing reads its data.
                currentPos += dataLength;
            }
            // Only the UUID list becomes null when empty; the two maps stay as empty objects.
            return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData,
                    serviceData, localName, scanRecord);
        } catch (Exception e) {
            // Any exception drops every parsed field, even those read before the bad structure,
            // but the raw bytes are kept for getBytes and parcels.
            return new ScanRecord(null, null, null, null, scanRecord);
        }
    }

    private static void parseServiceUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // Takes uuidLength bytes per UUID until dataLength is used up; e.g. dataLength 4 with
        // 2-byte UUIDs adds two UUIDs in the order advertised. Duplicates from several list
        // structures are all kept.
        while (dataLength > 0) {
            serviceUuids.add(parseUuidFrom(extractBytes(scanRecord, currentPos, uuidLength)));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
    }

    /**
     * UUID bytes are little-endian; 2 and 4 bytes are short forms of the base UUID.
     */
    private static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        // For 16 bytes, bytes 0..7 form the low half and 8..15 the high half. Each half is read
        // from its last byte down, so byte 0 ends up least significant.
        if (uuidBytes.length == 16) {
            long lsb = 0;
            long msb = 0;
            for (int i = 7; i >= 0; i--) {
                lsb = (lsb << 8) | (uuidBytes[i] & 0xFF);
                msb = (msb << 8) | (uuidBytes[i + 8] & 0xFF);
            }
            return new ParcelUuid(new UUID(msb, lsb));
        }
        // A 2- or 4-byte UUID is assembled little-endian; e.g. 0x34 0x12 gives 0x1234, which lands
        // in bits 32..63 of the high half: 00001234-0000-1000-8000-00805f9b34fb.
        long shortUuid = 0;
        for (int i = uuidBytes.length - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (uuidBytes[i] & 0xFF);
        }
        return new ParcelUuid(new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB));
    }

    private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
        // The parser's only explicit bounds check; its exception is what parseFromBytes catches to
        // give up on a malformed record. A length of 0 gives an empty array.
        if (length < 0 || start + length > scanRecord.length) {
            throw new ArrayIndexOutOfBoundsException("AD structure runs past the record");
        }
        byte[] bytes = new byte[length];
        System.arraycopy(scanRecord, start, bytes, 0, length);
        return bytes;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Only the raw bytes travel; the reader parses them again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // bytes is never null here, because parseFromBytes returns null for null input instead of
        // building a record.
        dest.writeByteArray(bytes);
    }

    public static final Parcelable.Creator<ScanRecord> CREATOR = new Parcelable.Creator<ScanRecord>() {
        @Override
        public ScanRecord createFromParcel(Parcel source) {
            // Parsing again rebuilds every parsed field from the bytes alone, so reader and writer
            // always agree.
            return parseFromBytes(source.createByteArray());
        }

        @Override
        public ScanRecord[] newArray(int size) {
            return new ScanRecord[size];
        }
    };
}
