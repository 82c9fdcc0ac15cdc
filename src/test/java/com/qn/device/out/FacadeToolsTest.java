/*
 * Exercises the facade's utility calls and the codes they refuse with. It first shows that calls
 * are refused before the licence check passes, then, on a ready API, covers user validation, unit
 * conversion, physique calculation, server-data checks, device building, config and the authorised
 * model list. Static ScaleConfig fields are switched on or filled only around the call that needs
 * them and reset straight away, so other tests do not see them.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dravanex.stub.StubScale;
import com.qn.device.bean.FileData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNAreaType;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.ScaleConfig;

/** The facade's tools (users, devices, units, physique, config, logs, auth list) and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class FacadeToolsTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    @Test
    public void toolsAnswerAndRefuseAsTheCodeChecks() throws Exception {
        ApiTestSupport.Result result = new ApiTestSupport.Result();
        // freshApi gives a facade whose licence check has not run, so every call below fails with
        // ERROR_NOT_INIT_SDK.
        QNBleApi api = ApiTestSupport.freshApi(ApiTestSupport.phone());
        // before the licence check passed
        assertNull(api.buildUser("u1", 175, "male", new Date(0), result));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), result.code);
        assertNull(api.readAuthDeviceInfoList(result));
        assertEquals(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), result.code);

        api = ApiTestSupport.readyApi();
        List<String> logs = new ArrayList<>();
        // Every log line goes into the list, so the test can check that a refused buildUser was
        // logged.
        api.setLogListener(logs::add);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Only the gender string differs from a valid call, so ERROR_USER_GENDER isolates that
        // check.
        assertNull(api.buildUser("u1", 175, "other", birthday.getTime(), result));
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), result.code);
        assertTrue(logs.toString(), logs.stream().anyMatch(l -> l.contains("buildUser")));
        assertNull(api.buildUser(null, 175, "male", birthday.getTime(), result));
        assertEquals(CheckStatus.ERROR_USER_ID_EMPTY.getCode(), result.code);
        // Slim shape combined with the POWER_OFTEN_RUN goal is refused, while the user fields
        // themselves are valid.
        assertNull(api.buildUser("u1", 175, "male", birthday.getTime(), UserShape.SHAPE_SLIM, UserGoal.POWER_OFTEN_RUN, result));
        assertEquals(CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode(), result.code);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 1);
        // A birthday one year ahead is refused as ERROR_USER_BIRTHDAY.
        assertNull(api.buildUser("u1", 175, "male", future.getTime(), result));
        assertEquals(CheckStatus.ERROR_USER_BIRTHDAY.getCode(), result.code);
        QNUser user = ApiTestSupport.user(api, "u1");

        // units: 60 kg in lb steps of 0.2 lb, jin, st + lb
        assertEquals("132.2lb", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_LB));
        // The stone figure follows from the pound one: 9 st is 126 lb, and 132.2 - 126 leaves 6.2
        // lb.
        assertEquals("9st6.2lb", api.convertWeightWithTargetUnit(60, QNUnit.WEIGHT_UNIT_ST));
        // 60 kg is 120 jin, two jin per kg.
        assertEquals(120.0, api.convertWeight(60, QNUnit.WEIGHT_UNIT_JIN), 1e-9);
        // a phone whose language writes a decimal comma
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so it is changed inside try and restored in
        // finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(60.0, api.convertWeight(60, QNUnit.WEIGHT_UNIT_KG), 1e-9);
            // 1000 g in ounces (unit 12): 35.27 -> 35.3
            assertEquals(35.3, api.convertWeight(1000, 12), 1e-9);
        } finally {
            Locale.setDefault(locale);
        }

        // physique: only when the config file allows it
        assertNull(api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 60, new Date()));
        // physiqueCalculation returns null while the flag is 0; the flag is reset before the
        // assertions so a failure cannot leave it at 1.
        ScaleConfig.physiqueFlag = 1;
        QNScaleData physique = api.physiqueCalculation(user, QNAreaType.AreaTypeAsia.getCode(), 60, new Date());
        ScaleConfig.physiqueFlag = 0;
        // Item 1 carries the weight passed in, 60 kg.
        assertEquals(60.0, physique.getItemValue(1), 1e-9);
        // 60 / 1.75^2 = 19.59
        assertEquals(19.6, physique.getItemValue(2), 0.05);

        // data the server sent back is checked against its hmac, which no key here can open
        assertNull(api.generateScaleData(user, "0001", 60, 500, 520, 0, "not-an-hmac", new Date()));
        // recalculateScaleData reports SHOULD_ENABLE_RES_ENCRYPT through result, while
        // generateScaleData only returns null.
        assertNull(api.recalculateScaleData(user, 500, 520, "not-an-hmac", result));
        assertEquals(CheckStatus.SHOULD_ENABLE_RES_ENCRYPT.getCode(), result.code);

        // devices
        assertNull(api.buildDevice(new StubScale("C4:AA:01:02:03:41", "other").getDevice(), -50,
                ApiTestSupport.record(ApiTestSupport.ad(0x09, ApiTestSupport.text("other"))), result));
        // A record with just a name that is not a known scale gives ERROR_ILLEGAL_ARGUMENT and no
        // device.
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), result.code);
        // buildFlutterDevice takes a model id and a MAC string with no advertisement, and keeps
        // the MAC as given.
        QNBleDevice flutter = api.buildFlutterDevice("0001", "C4:AA:01:02:03:42");
        assertEquals("C4:AA:01:02:03:42", flutter.getMac());

        // config, notification text, the models of the config file
        assertNotNull(api.getConfig());
        api.setNotificationInfo("title", "body", result);
        assertEquals(CheckStatus.OK.getCode(), result.code);
        FileData.ModelsBean model = new FileData.ModelsBean();
        model.setInternalModel("0001");
        model.setModel("Scale One");
        // ScaleConfig.models is a static list; it is cleared right after the read, before the
        // assertions.
        ScaleConfig.models.add(model);
        Map<String, String> models = api.readAuthDeviceInfoList(result);
        ScaleConfig.models.clear();
        assertEquals("Scale One", models.get("0001"));
        // Besides one entry per model (internal model to model name), the map always carries an
        // update_time_stamp key.
        assertTrue(models.containsKey("update_time_stamp"));
    }
}
