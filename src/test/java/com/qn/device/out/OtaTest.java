/*
 * Runs a firmware update of a WSP scale from start to finish. The test puts a 300-byte image into
 * a QNBleOTAConfig inside a QNWspConfig, connects, and then plays the scale's side by answering
 * each write the SDK makes. Replies are injected with sendNotification and the SDK's writes are
 * read back with getWrites. idle and idleUntil let queued work run between steps. Each OTA
 * listener callback is recorded as a string in seen, so the final checks can test order: start
 * first, completed last.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.constant.OTAConst;
import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleOTAListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** OTA: a WSP scale updated over Bluetooth with an image the test makes; the app's OTA listener follows it. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    @After
    public void tearDown() {
        // Shuts the shared API down after every test so its state does not carry into the next
        // Robolectric test.
        ApiTestSupport.shutdown();
    }

    private static final String MAC = "C4:AA:01:02:03:B1";

    private static UUID uuid(String shortUuid) {
        // Expands a 16-bit Bluetooth UUID into the standard base UUID, so "ffe2" becomes
        // 0000ffe2-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    @Test
    public void firmwareImageIsUploadedAndTheListenerFollowsIt() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = WspScaleTest.wspScale(MAC);
        // Adds the OTA service with its receive, progress, command and customer characteristics to
        // the WSP layout, so the update has characteristics to write to and notify on.
        scale.addService(OTAConst.UUID_OTA_SERVICES, OTAConst.UUID_OTA_RECV, OTAConst.UUID_OTA_PROGRESS,
                OTAConst.UUID_OTA_COMMAND, OTAConst.UUID_OTA_CUSTOMER);
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, WspScaleTest.wspRecord(), result);
        Recorder app = new Recorder();
        api.setDataListener(app);
        byte[] image = new byte[300];
        // The bytes follow i * 7 so that neighbouring bytes differ and a shifted copy in the
        // packet would be caught; for example image[299] is 2093 & 0xFF = 0x2D.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        QNBleOTAConfig ota = new QNBleOTAConfig();
        ota.setOTAData(image);
        ota.setOTAVer(2);
        QNWspConfig config = new QNWspConfig();
        config.setOtaConfig(ota);

        api.connectWspDevice(device, config, result);
        // A data listener is already set, yet the connect is refused with this code; the only
        // change before the next connect succeeds is the OTA listener.
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), result.code);
        List<String> seen = new ArrayList<>();
        api.setQNBleOTAListener(new QNBleOTAListener() {
            @Override public void onOTAStart(QNBleDevice d) { seen.add("start"); }
            @Override public void onOTAUpgrading(QNBleDevice d) { seen.add("upgrading"); }
            @Override public void onOTAProgress(QNBleDevice d, int progress) { seen.add("progress " + progress); }
            @Override public void onOTACompleted(QNBleDevice d) { seen.add("completed"); }
            @Override public void onOTAFailed(QNBleDevice d, int errorCode) { seen.add("failed " + errorCode); }
        });
        api.connectWspDevice(device, config, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);

        // the SDK asks the scale to enter the update (0x12, version 2, size); the scale agrees
        List<byte[]> commands = scale.getWrites(uuid("ffe2"));
        // The newest write on ffe2 must be the 0x12 enter-update command; the reply below echoes
        // it as 18, the same value in decimal, followed by 0x01.
        assertEquals(0x12, commands.get(commands.size() - 1)[0]);
        assertTrue(scale.sendNotification(uuid("fff1"), new byte[]{0x20, 18, 0x01}));
        // Blocks until the SDK makes its first write on the OTA command characteristic, which
        // happens only after the scale agreed.
        ApiTestSupport.idleUntil(() -> !scale.getWrites(OTAConst.UUID_OTA_COMMAND).isEmpty());
        // START accepted; the image (one sector, one packet: index 0, last-packet mark 0xFF, data, CRC) goes out
        assertTrue(scale.sendNotification(OTAConst.UUID_OTA_COMMAND, new byte[]{3, 0, 1, 0, 0, 0}));
        ApiTestSupport.idleUntil(() -> !scale.getWrites(OTAConst.UUID_OTA_RECV).isEmpty());
        byte[] packet = scale.getWrites(OTAConst.UUID_OTA_RECV).get(0);
        // Three header bytes, 300 data bytes and a two-byte CRC give 305 = image.length + 5; the
        // data starts at index 3, so image[299] lands at 302.
        assertEquals(image.length + 5, packet.length);
        assertEquals((byte) 0xFF, packet[2]);
        assertEquals(image[299], packet[302]);
        int crc = com.dravanex.scale.ota.OTAPacketParser.crc(image);
        // Reads the CRC low byte first from the last two bytes; it must equal the parser's CRC
        // over the whole image.
        assertEquals(crc, (packet[packet.length - 2] & 0xFF) | (packet[packet.length - 1] & 0xFF) << 8);
        // the scale acknowledges the sector; the SDK ends the update and the app hears of it
        ApiTestSupport.idle(10);
        assertTrue(scale.sendNotification(OTAConst.UUID_OTA_RECV, new byte[]{0, 0, 0, 0}));
        // Waits for the completed callback before checking the sequence; seen.toString() is the
        // failure message, so a failure lists every callback.
        ApiTestSupport.idleUntil(() -> seen.contains("completed"));
        assertEquals(seen.toString(), "start", seen.get(0));
        assertTrue(seen.toString(), seen.contains("upgrading"));
        assertTrue(seen.toString(), seen.contains("progress 100"));
        assertEquals(seen.toString(), "completed", seen.get(seen.size() - 1));
        List<byte[]> otaCommands = scale.getWrites(OTAConst.UUID_OTA_COMMAND);
        // After completion, the newest OTA command write starts with 2, the command that ends the
        // update.
        assertEquals(2, otaCommands.get(otaCommands.size() - 1)[0]);
    }
}
