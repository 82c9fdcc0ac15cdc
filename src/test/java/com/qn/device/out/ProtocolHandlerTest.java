/*
 * Checks that an app which carries the Bluetooth bytes itself can use a QNBleProtocolHandler.
 * Frames go in through onGetBleData and results come out at the data listener, while every write
 * the SDK wants to make is handed to the app's delegate. The delegate here records each write as
 * the characteristic UUID plus the frame in hex, so the outgoing acknowledgment can be matched as
 * plain text.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleProtocolDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app carries the bytes itself; frames in through the handler, QNScaleData out. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";

    @Test
    public void framesTheAppHandsInComeBackAsScaleData() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        Recorder app = new Recorder();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale("C4:AA:01:02:03:31", "QN-Scale");
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, ApiTestSupport.bleScaleRecord("QN-Scale"), result);
        QNUser user = ApiTestSupport.user(api, "u1");
        List<String> writes = new ArrayList<>();
        // Records writes instead of sending them; the stub scale only supplies the device and
        // never sees these frames.
        QNBleProtocolDelegate delegate = (service, characteristic, data, d) ->
                writes.add(characteristic + " " + CmdBuilderHex.hex(data));

        // buildProtocolHandler returns null and sets the code in two cases: a missing data
        // listener, and then, once the listener is set, a null delegate.
        assertNull(api.buildProtocolHandler(device, user, delegate, result));
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), result.code);
        api.setDataListener(app);
        assertNull(api.buildProtocolHandler(device, user, null, result));
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user, delegate, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);

        // prepare is called with the service before any frame is fed in; the three frames then
        // play the scale's information frame and two measurement frames.
        handler.prepare(SERVICE);
        handler.onGetBleData(SERVICE, NOTIFY, CmdBuilder.buildCmd(0x12, 0x01, 0, 0, 0, 0, 0, 0, 0x05, 0x00, 0x02, 0, 0));
        handler.onGetBleData(SERVICE, NOTIFY, CmdBuilder.buildCmd(0x10, 0x01, 0x02, 0xD5, 0x00, 0, 0, 0, 0));
        handler.onGetBleData(SERVICE, NOTIFY, CmdBuilder.buildCmd(0x10, 0x01, 0x02, 0xD5, 0x01, 0x01, 0xF4, 0x02, 0x08));
        // Lets queued work run for up to 1000 ms before the recorded events are read.
        ApiTestSupport.idle(1000);

        assertTrue(app.events.toString(), app.events.contains("weight 72.5"));
        // Exactly one QNScaleData is expected, even though an unsteady weight was also reported.
        assertEquals(app.events.toString(), 1, app.data.size());
        assertEquals(72.5, app.data.get(0).getWeight(), 1e-9);
        // the measurement-over command the scale gets back goes out through the app's delegate
        assertTrue(writes.toString(), writes.contains("0000ffe3-0000-1000-8000-00805f9b34fb 1F050110"
                + String.format("%02X", (0x1F + 0x05 + 0x01 + 0x10) & 0xFF)));
    }

    /** Hex of a frame, for readable assertions. */
    static final class CmdBuilderHex {
        /**
         * %02X prints a negative Byte as its unsigned value, so every byte becomes exactly two hex
         * digits; for example -1 becomes FF.
         */
        static String hex(byte[] data) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) sb.append(String.format("%02X", b));
            return sb.toString();
        }
    }
}
