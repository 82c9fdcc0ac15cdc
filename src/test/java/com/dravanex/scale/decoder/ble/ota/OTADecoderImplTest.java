package com.dravanex.scale.decoder.ble.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.constant.OTAConst;
import com.dravanex.scale.decoder.CallRecorder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.ota.OTAPacketParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * OTA upload through OTADecoderImpl: the test plays the scale, answering the START command and
 * each sector with the ack packets the decoder reads (little-endian id / index and status).
 */
@RunWith(RobolectricTestRunner.class)
public class OTADecoderImplTest {

    private final CallRecorder rec = new CallRecorder();
    private final byte[] image = new byte[5000];
    private OTADecoderImpl decoder;

    @Before
    public void setUp() {
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        decoder = new OTADecoderImpl(new BleScale(), image, CallRecorder.create(OTADecoderCallback.class, rec));
        decoder.onMtuChanged(243);
    }

    @Test
    public void uploadsImageSectorBySectorAfterTheScaleAcceptsStart() throws Exception {
        decoder.postCommandStart();
        byte[] start = lastWrite(OTAConst.UUID_OTA_COMMAND);
        // START (id 1), file size 5000 = 0x1388 little-endian, CRC over the first 18 bytes
        assertArrayEquals(new byte[]{1, 0, (byte) 0x88, 0x13, 0, 0}, Arrays.copyOf(start, 6));
        assertEquals(OTAPacketParser.crc(start, 0, 18), (start[18] & 0xFF) | (start[19] & 0xFF) << 8);

        decoder.decode(OTAConst.UUID_OTA_COMMAND, new byte[]{3, 0, 1, 0, 0, 0}); // ACK of START: accepted
        int sent = 0;
        for (int sector = 0; sector < 2; sector++) {
            int length = sector == 0 ? 4096 : 904;
            byte[] last;
            do {
                last = awaitWrite(OTAConst.UUID_OTA_RECV, ++sent);
                assertEquals(sector, last[0] | last[1] << 8);
                decoder.onCharacteristicWrite(null, new BluetoothGattCharacteristic(OTAConst.UUID_OTA_RECV, 0, 0));
            } while (last[2] != (byte) 0xFF);
            // the sector's last packet carries the CRC of the whole sector
            byte[] data = Arrays.copyOfRange(image, sector * 4096, sector * 4096 + length);
            assertEquals(OTAPacketParser.crc(data), (last[last.length - 2] & 0xFF) | (last[last.length - 1] & 0xFF) << 8);
            decoder.decode(OTAConst.UUID_OTA_RECV, new byte[]{(byte) sector, 0, 0, 0});
        }
        byte[] end = awaitWrite(OTAConst.UUID_OTA_COMMAND, 2);
        assertEquals(2, end[0]);
        rec.only("onEndOTA");
        assertEquals(100, progress().get(progress().size() - 1).intValue());
        assertTrue(rec.named("onFailOTA").isEmpty());
    }

    @Test
    public void failsWhenTheScaleAcksAnotherSector() throws Exception {
        decoder.postCommandStart();
        decoder.decode(OTAConst.UUID_OTA_COMMAND, new byte[]{3, 0, 1, 0, 0, 0});
        int sent = 0;
        byte[] last;
        do {
            last = awaitWrite(OTAConst.UUID_OTA_RECV, ++sent);
            decoder.onCharacteristicWrite(null, new BluetoothGattCharacteristic(OTAConst.UUID_OTA_RECV, 0, 0));
        } while (last[2] != (byte) 0xFF);
        decoder.decode(OTAConst.UUID_OTA_RECV, new byte[]{1, 0, 0, 0}); // ack for sector 1, expected 0
        waitFor("onFailOTA");
        assertTrue(rec.named("onEndOTA").isEmpty());
    }

    @Test
    public void noPacketOfASectorIsLongerThanThePacketSize() throws Exception {
        decoder.onMtuChanged(259); // 4096 = 16 chunks of 256: with the CRC the last one would need 261 bytes
        decoder.postCommandStart();
        decoder.decode(OTAConst.UUID_OTA_COMMAND, new byte[]{3, 0, 1, 0, 0, 0});
        int sent = 0;
        byte[] last;
        do {
            last = awaitWrite(OTAConst.UUID_OTA_RECV, ++sent);
            assertTrue(last.length + " bytes", last.length <= 259);
            decoder.onCharacteristicWrite(null, new BluetoothGattCharacteristic(OTAConst.UUID_OTA_RECV, 0, 0));
        } while (last[2] != (byte) 0xFF);
        decoder.decode(OTAConst.UUID_OTA_RECV, new byte[]{0, 0, 1, 0}); // sector 0 refused: the upload ends
        waitFor("onFailOTA");
    }

    @Test
    public void refusedStartSendsNoFirmware() {
        decoder.postCommandStart();
        decoder.decode(OTAConst.UUID_OTA_COMMAND, new byte[]{3, 0, 1, 0, 1, 0}); // status 1: refused
        assertEquals(1, rec.named("onWriteOTAData").size());
    }

    private List<Integer> progress() {
        List<Integer> out = new java.util.ArrayList<>();
        for (CallRecorder.Call c : rec.named("onProgressOTA")) out.add((Integer) c.args[0]);
        return out;
    }

    private byte[] lastWrite(UUID uuid) {
        byte[] found = null;
        for (CallRecorder.Call c : rec.named("onWriteOTAData")) {
            if (uuid.equals(c.args[0])) found = (byte[]) c.args[1];
        }
        return found;
    }

    /** Waits (the upload runs on its own thread) until the n-th write to that characteristic. */
    private byte[] awaitWrite(UUID uuid, int n) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            int i = 0;
            for (CallRecorder.Call c : rec.named("onWriteOTAData")) {
                if (uuid.equals(c.args[0]) && ++i == n) return (byte[]) c.args[1];
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no write #" + n + " to " + uuid + "; calls: " + rec.names());
    }

    private void waitFor(String name) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (rec.named(name).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(5);
        rec.only(name);
    }
}
