/*
 * Turns UUID bytes from an advertisement into a ParcelUuid, in 16-bit, 32-bit or 128-bit form.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

final class BleUuidUtils {
    static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    static ParcelUuid fromBytes(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        // Any other length, including zero, throws IllegalArgumentException.
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        if (length == 16) {
            // The bytes are little-endian, so bytes 8 to 15 form the most significant half and
            // bytes 0 to 7 the least.
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long msb = buffer.getLong(8);
            long lsb = buffer.getLong(0);
            return new ParcelUuid(new UUID(msb, lsb));
        } else {
            long shortUuid;
            if (length == 2) {
                // Little-endian: the bytes {0x0D, 0x18} give 0x180D.
                shortUuid = (long) (uuidBytes[0] & 255) + ((long) (uuidBytes[1] & 255) << 8);
            } else {
                shortUuid = (long) (uuidBytes[0] & 255) + ((long) (uuidBytes[1] & 255) << 8) + ((long) (uuidBytes[2] & 255) << 16) + ((long) (uuidBytes[3] & 255) << 24);
            }
            // The short value is added at bit 32 of the base UUID's high half, so 0x180D adds
            // 0x180D << 32 and the rest of the base is kept.
            long mostSignificantBits = BASE_UUID.getUuid().getMostSignificantBits() + (shortUuid << 32);
            long leastSignificantBits = BASE_UUID.getUuid().getLeastSignificantBits();
            return new ParcelUuid(new UUID(mostSignificantBits, leastSignificantBits));
        }
    }
}
