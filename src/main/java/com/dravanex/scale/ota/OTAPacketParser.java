/*
 * Keeps one firmware image and hands it out as numbered 20-byte packets, one per getNextPacket
 * call. The caller must call set first, then check hasNextPacket before each getNextPacket,
 * because getNextPacket never checks bounds itself. The static crc methods do the checksum for
 * packets and for any other byte range.
 */
package com.dravanex.scale.ota;

/**
 * Cuts an OTA firmware image into 20-byte packets: 2 bytes of packet index (little-endian), 16
 * bytes of image data (the last packet padded with 0xFF) and 2 bytes of CRC-16 (little-endian)
 * over the first 18. Also holds the CRC-16 (poly 0xA001, start 0xFFFF) that the OTA commands use.
 */
public class OTAPacketParser {

    private static final int DATA_SIZE = 16;
    private static final int PACKET_SIZE = DATA_SIZE + 4;

    private byte[] data;
    private int total;
    private int index = -1;

    public void set(byte[] data) {
        clear();
        this.data = data;
        // Ceiling division by 16. For example, a 35-byte image gives (35+15)/16 = 3 packets, and
        // an empty image gives 0.
        total = (data.length + DATA_SIZE - 1) / DATA_SIZE;
    }

    public void clear() {
        data = null;
        total = 0;
        index = -1;
    }

    public boolean hasNextPacket() {
        // Returns false before set and after clear, since total is then 0.
        return total > 0 && index + 1 < total;
    }

    public boolean isLast() {
        return index + 1 == total;
    }

    /**
     * 当前(最后取出的)包序号
     */
    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public byte[] getNextPacket() {
        // Moves the index forward before building the packet, so getIndex afterwards is the number
        // of the packet just returned.
        index++;
        byte[] packet = new byte[PACKET_SIZE];
        for (int i = 0; i < PACKET_SIZE; i++) {
            packet[i] = (byte) 0xFF;
        }
        int offset = index * DATA_SIZE;
        // Copies at most 16 bytes and leaves the rest at 0xFF. In the 35-byte example, packet 2
        // starts at offset 32 and copies 3 bytes, leaving 13 padding bytes.
        System.arraycopy(data, offset, packet, 2, Math.min(DATA_SIZE, data.length - offset));
        packet[0] = (byte) (index & 0xFF);
        // Little-endian index, so packet 258 becomes bytes 0x02, 0x01.
        packet[1] = (byte) ((index >> 8) & 0xFF);
        fillCrc(packet, crc16(packet));
        return packet;
    }

    /**
     * CRC of a packet, without its last two bytes (where the CRC goes)
     */
    public int crc16(byte[] packet) {
        // Covers the first 18 of the 20 bytes, which are the index and the data.
        return crc(packet, 0, packet.length - 2);
    }

    /**
     * Writes the CRC into the last two bytes, little-endian
     */
    public void fillCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) (crc & 0xFF);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    public static int crc(byte[] bytes) {
        return crc(bytes, 0, bytes.length);
    }

    public static int crc(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts right one bit at a time and XORs in 0xA001 whenever the bit shifted out
                // was 1.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
