/*
 * Exercises a user scale on the VA protocol through the public API. Connects are refused until the
 * configured user has a gender and an allowed index. The test then plays the scale's information
 * and final-measurement frames and checks the decoded result. Afterwards it switches to a second
 * user and updates the identify weight. For those two calls it only checks that both return OK and
 * that new frames reached the scale's write characteristic.
 */
package com.qn.device.out;

import static com.dravanex.scale.constant.BleConst.UUID_IBT_READ_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_SERVICES_1;
import static com.dravanex.scale.constant.BleConst.UUID_IBT_WRITE_1;
import static com.qn.device.out.ApiTestSupport.ad;
import static com.qn.device.out.ApiTestSupport.record;
import static com.qn.device.out.ApiTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.stub.StubScale;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNUserScaleDataListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** A user scale (VA protocol): a registered user measured, then switched and its identify weight updated. */
@RunWith(RobolectricTestRunner.class)
public class UserScaleTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    private static final String MAC = "C4:AA:01:02:03:71";

    /**
     * Adds the user-scale callbacks to Recorder; a registration is logged with the user's index,
     * and no previous data HMAC is ever supplied.
     */
    static class UserScaleEvents extends Recorder implements QNUserScaleDataListener {
        @Override public void registerUserComplete(QNBleDevice d, QNUser user) { events.add("registered " + user.getIndex()); }
        @Override public String getLastDataHmac(QNBleDevice d, QNUser user) { return null; }
    }

    /**
     * Builds a female user of height 168 with the given id and index, 35 years old at the time of
     * the run; the code it leaves in result is overwritten by the next API call.
     */
    private static QNUser user(QNBleApi api, String id, int index, ApiTestSupport.Result result) {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -35);
        return api.buildUser(id, 168, "female", birthday.getTime(), 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE,
                0, index, 1234, result);
    }

    @Test
    public void registeredUserIsMeasuredSwitchedAndItsIdentifyWeightUpdated() throws Exception {
        QNBleApi api = ApiTestSupport.readyApi();
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        StubScale scale = new StubScale(MAC, "QN-VA");
        scale.addService(UUID_IBT_SERVICES_1, UUID_IBT_READ_1, UUID_IBT_WRITE_1);
        // a VA user scale (type 128): service fff0, manufacturer 0xffff, payload byte 11 = 0x60
        QNBleDevice device = api.buildDevice(scale.getDevice(), -50, record(ad(0x01, 0x06), ad(0x09, text("QN-VA")),
                ad(0x03, 0xf0, 0xff), ad(0xff, 0xff, 0xff, 0x00, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x60)), result);
        // The advertisement record alone decides the scale kind; this check makes sure the
        // connects below take the VA path.
        assertTrue(device.isVaScale());
        UserScaleEvents app = new UserScaleEvents();
        api.setBleConnectionChangeListener(app);
        api.setDataListener(app);

        QNUserScaleConfig config = new QNUserScaleConfig();
        // a user without a gender is refused
        config.setCurUser(new QNUser());
        api.connectUserScaleDevice(device, config, result);
        // An empty QNUser fails on gender before anything else is checked.
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), result.code);
        config.setCurUser(user(api, "u1", 9, result));
        api.connectUserScaleDevice(device, config, result);
        // Index 9 is refused and index 1 accepted, so a connect only goes through with an index
        // the scale allows.
        assertEquals(CheckStatus.ERROR_USER_INDEX.getCode(), result.code);
        config.setCurUser(user(api, "u1", 1, result));
        api.connectUserScaleDevice(device, config, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);

        // scale information (0x12): weights in tenths, the app may update the identify weight (byte 16 bit 5)
        assertTrue(scale.sendNotification(UUID_IBT_READ_1, com.dravanex.scale.decoder.CmdBuilder.buildCmd(0x12, 0x00,
                0, 0, 0, 0, 0, 0, 1, 0x00, 1, 0, 0, 0, 0, 0x20)));
        // final frame: 61.0 kg, resistances 480 / 460, body fat 27.5 % computed on the scale
        assertTrue(scale.sendNotification(UUID_IBT_READ_1, new byte[]{0x10, 0x0e, 0x00, 0x00, 0x02, 0x02, 0x62,
                0x01, (byte) 0xe0, 0x01, (byte) 0xcc, 0x01, 0x13, 0x00}));
        ApiTestSupport.idle(500);
        assertEquals(app.events.toString(), 1, app.data.size());
        // Traced with the tenths rule: the weight bytes 0x02 0x62 give 0x0262 = 610, which is 61.0
        // kg; exactly one result is expected for the one final frame.
        assertEquals(61.0, app.data.get(0).getWeight(), 1e-9);
        // Item 3 holds the scale-computed body fat: 0x0113 = 275 tenths gives 27.5, while 0x01E0 =
        // 480 and 0x01CC = 460 are the two resistances.
        assertEquals(27.5, app.data.get(0).getItemValue(3), 1e-9);

        // Counts the writes made so far, so the check at the end sees only frames caused by the
        // switch and the weight update.
        int writes = scale.getWrites(UUID_IBT_WRITE_1).size();
        api.switchUserScaleUser(user(api, "u2", 2, result), result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        api.updateUserScaleIdentifyWeight(60.5, result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        ApiTestSupport.idle(10);
        assertTrue(scale.getWrites(UUID_IBT_WRITE_1).size() > writes);
    }
}
