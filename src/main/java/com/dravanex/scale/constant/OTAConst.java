/*
 * All five are 16-bit short forms expanded into the Bluetooth base UUID, the same expansion
 * ScanRecord.parseUuidFrom performs on advertised short UUIDs.
 */
package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * UUIDs of the BLE OTA service that OTABleManager and OTADecoderImpl use: firmware packets go to
 * RECV (sector acks come back on it), PROGRESS reports progress, COMMAND carries the 20-byte
 * START/END/ACK command packets, CUSTOMER is free for the vendor. These follow the public
 * ESP BLE OTA profile (service 0x8018, characteristics 0x8020-0x8023), whose packet layout
 * (4096-byte sectors, index/sequence header, CRC16) OTADecoderImpl implements.
 */
public interface OTAConst {
    /**
     * Interface fields are implicitly public, static and final, so these constants are built once,
     * when OTAConst is first used.
     */
    UUID UUID_OTA_SERVICES = UUID.fromString("00008018-0000-1000-8000-00805f9b34fb");
    UUID UUID_OTA_RECV = UUID.fromString("00008020-0000-1000-8000-00805f9b34fb");
    UUID UUID_OTA_PROGRESS = UUID.fromString("00008021-0000-1000-8000-00805f9b34fb");
    UUID UUID_OTA_COMMAND = UUID.fromString("00008022-0000-1000-8000-00805f9b34fb");
    UUID UUID_OTA_CUSTOMER = UUID.fromString("00008023-0000-1000-8000-00805f9b34fb");
}
