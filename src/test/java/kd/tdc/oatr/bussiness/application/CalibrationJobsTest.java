/*
 * Tests of the calibration application services over an in-memory store seeded from JSON. Starting
 * a session copies the axes, card dimensions and configuration of its talent map from the
 * activity, and records each row's position before calibration. Other tests sync a session's rows,
 * save card results, read history from other sessions, and finish a session so that results are
 * written back to the review objects.
 */
package kd.tdc.oatr.bussiness.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;

/** Calibration sessions, online calibration and the results written to review objects. */
class CalibrationJobsTest {

    /** Activity 100 (going) with map 1001; review objects 301 (calibrated before on 1001) and 302 (position before). */
    @BeforeEach
    void seed() {
        // The reset comes before the load so that rows left by another test cannot mix with this
        // seed.
        Store.reset();
        // Object 301 has a current map entry for map 1001 and object 302 only a "before" entry,
        // and the tests expect both to serve as the position before calibration.
        load("{'oatr_reviewdimension': [{'id': 11, 'name': '绩效'}, {'id': 12, 'name': '潜力'}, {'id': 13, 'name': '学历'}],"
                + "'oatr_reviewactivity': [{'id': 100, 'activitystatus': 'B', 'talentmapentry': [{'id': 1001, 'xaxisdim': 11,"
                + " 'yaxisdim': 12, 'percarddim': [{'fbasedataid': 13}], 'talentmapconfig_tag': '{}'}]}],"
                + "'tdcs_talentfile': [{'id': 61, 'employee': 71}],"
                + "'oatr_reviewobject': [{'id': 301, 'personboid': 5001, 'person': 5001, 'talentfile': 61, 'reviewstatus': 'C',"
                + " 'entryentity_map': [{'mapkey': '1001', 'mapvalue': 'G5-骨干'}]},"
                + "{'id': 302, 'personboid': 5002, 'person': 5002, 'reviewstatus': 'D',"
                + " 'entryentity_mapbefore': [{'mapbeforekey': '1001', 'mapbeforevalue': 'G2-稳定'}]}]}");
    }

    static void load(String json) {
        // Lets the JSON be written with single quotes. Every single quote is replaced, including
        // one inside a value, so values must not contain apostrophes.
        Json.load(json.replace('\'', '"'));
    }

    static List<DynamicObject> rows(long sessionId) {
        // The tests read these rows by index, taking get(0) as object 301, so they depend on the
        // store returning rows in load order.
        return Store.select("oatr_onlinecalibration", new QFilter[] {new QFilter("calibratesession", "=", sessionId)});
    }

    @Test
    void sessionBeginsTakesItsMapAndFinishes() {
        // Session 201 points at map 999, which activity 100 does not have, so it produces the
        // empty-map results below.
        load("{'oatr_calibratesession': [{'id': 200, 'reviewactivity': 100, 'talentmap': '1001', 'calibratestatus': 'A'},"
                + "{'id': 201, 'reviewactivity': 100, 'talentmap': '999', 'calibratestatus': 'A'}],"
                + "'oatr_onlinecalibration': [{'id': 401, 'calibratesession': 200, 'reviewobject': 301},"
                + "{'id': 402, 'calibratesession': 200, 'reviewobject': 302}]}");
        CalibrateSessionApplicationService sessions = ServiceFactory.getService(CalibrateSessionApplicationService.class);

        // Starts the session from its rows. After this call, session 200 is in status B with
        // dimensions 11, 12 and 13 copied from map 1001.
        ServiceFactory.getService(OnlineCalibrationApplicationService.class).beginCalibrate(rows(200));

        DynamicObject session = Store.get("oatr_calibratesession", 200L);
        assertEquals("B", session.getString("calibratestatus"));
        assertEquals(11L, session.getLong("xaxisdim_id"));
        assertEquals(12L, session.getLong("yaxisdim_id"));
        assertEquals(13L, session.getDynamicObjectCollection("percarddim").get(0).getLong("fbasedataid_id"));
        assertEquals("{}", session.getString("talentmapconfig_tag"));
        assertEquals("G5-骨干", Store.get("oatr_onlinecalibration", 401L).getString("calibratebefore"));
        assertEquals("G2-稳定", Store.get("oatr_onlinecalibration", 402L).getString("calibratebefore"));
        // Once session 200 has begun, starting it again returns "fail". Session 201 returns
        // "talentMapEmpty" because its map is missing from the activity.
        assertEquals("fail", sessions.beginCalibrate(200L));
        assertEquals("talentMapEmpty", sessions.beginCalibrate(201L));
        assertTrue(sessions.validateWaitStartTalentMap(200L));
        assertFalse(sessions.validateWaitStartTalentMap(201L));
        // Only session 200 is listed, named from its map's x and y dimension names joined by "+".
        // Session 201's map matches nothing.
        assertEquals(Collections.singletonMap("200", "绩效+潜力"), sessions.getSessionTalentMapName(100L));

        // Session 200 has rows 401 and 402, so its count is 2. Session 201 has no rows, so its
        // count is 0.
        sessions.updateCalibrateSessionPersonNum(Arrays.asList(200L, 201L));
        assertEquals(2, Store.get("oatr_calibratesession", 200L).getInt("calibratepersonnum"));
        assertEquals(0, Store.get("oatr_calibratesession", 201L).getInt("calibratepersonnum"));

        // Finishing the session by id moves its status from B to C.
        sessions.finishCalibrate(200L);
        assertEquals("C", Store.get("oatr_calibratesession", 200L).getString("calibratestatus"));
    }

    @Test
    void onlineCalibrationFromSyncToFinish() {
        // Sessions 198 and 199 are earlier finished sessions on the same map, each with a result
        // for object 301. Row 499 refers to object 309, which is outside the synced list.
        load("{'oatr_calibratesession': [{'id': 198, 'name': 'S198', 'talentmap': '1001', 'calibratestatus': 'C', 'modifytime': '2024-01-01'},"
                + "{'id': 199, 'name': 'S199', 'talentmap': '1001', 'calibratestatus': 'C', 'modifytime': '2024-02-01'},"
                + "{'id': 200, 'reviewactivity': 100, 'talentmap': '1001', 'calibratestatus': 'B', 'modifytime': '2024-03-01',"
                + " 'organizers': [{'fbasedataid': 2}]}],"
                + "'oatr_onlinecalibration': [{'id': 481, 'calibratesession': 198, 'reviewobject': 301, 'calibrateresult': 'G1-a'},"
                + "{'id': 482, 'calibratesession': 199, 'reviewobject': 301, 'calibrateresult': 'G2-b'},"
                + "{'id': 499, 'calibratesession': 200, 'reviewobject': 309}]}");
        OnlineCalibrationApplicationService service = ServiceFactory.getService(OnlineCalibrationApplicationService.class);

        // After the sync, session 200 holds exactly one row for each of objects 301 and 302; row
        // 499 is gone.
        service.syncOnlineCalibrationData(100L, 200L, Arrays.asList(301L, 302L), "1001");
        List<DynamicObject> rows = rows(200);
        assertEquals(2, rows.size());
        // Person 5001 comes from review object 301, and employee 71 comes through its talent file
        // 61.
        assertEquals(5001L, rows.get(0).getLong("person_id"));
        assertEquals(71L, rows.get(0).getLong("employee_id"));
        assertEquals("G5-骨干", rows.get(0).getString("calibratebefore"));
        assertEquals("G2-稳定", rows.get(1).getString("calibratebefore"));

        // The card gives the after position in the form name(code), marks the person as calibrated
        // and gives a reason.
        PersonCardInfo card = new PersonCardInfo();
        card.setCalibratePath(new CalibratePathInfo());
        card.getCalibratePath().setAfterCard("新星(G6)");
        card.setCalibrated(true);
        card.setReason("业绩突出");
        // Cards are keyed by person id as a string. "9999" matches no row in session 200, so the
        // call returns "deleted".
        assertEquals("success", service.updateOnlineCalibrateResult(200L, Collections.singletonMap("5001", card)));
        assertEquals("deleted", service.updateOnlineCalibrateResult(200L, Collections.singletonMap("9999", card)));
        DynamicObject row = Store.get("oatr_onlinecalibration", rows.get(0).getPkValue());
        // The stored result is code-dash-name, so "新星(G6)" is saved as "G6-新星", and
        // transCalibratePositionToPath turns it back.
        assertEquals("G6-新星", row.getString("calibrateresult"));
        assertEquals("业绩突出", row.getString("calibratereason"));
        assertEquals("新星(G6)", service.transCalibratePositionToPath("G6-新星"));

        // History for object 301 lists other sessions on map 1001, newest modifytime first: S199,
        // then S198 with result "G1-a". Session 200 is not first even though its modifytime is the
        // latest.
        Map<Long, List<Map<String, String>>> history = service.queryCalibrationHistory(200L, "1001", Collections.singletonList(301L));
        assertEquals("S199", history.get(301L).get(0).get("sessionName"));
        assertEquals("G1-a", history.get(301L).get(1).get("calibrateResult"));
        // For session 200, whose organizers entry holds id 2, the check returns only
        // "organizerError".
        assertEquals(Collections.singletonList("organizerError"),
                service.validateCalibrateCondition(100L, 200L, "1", Collections.singletonList("B")));

        // Object 302's row has no result, so its before position "G2-稳定" becomes its result.
        // Object 301 moves to status D with map value "G6-新星". Object 302 gets a new entry for map
        // 1001 tagged with session 200, and the session ends in status C.
        service.finishCalibrate(rows(200));
        assertEquals("G2-稳定", Store.get("oatr_onlinecalibration", rows.get(1).getPkValue()).getString("calibrateresult"));
        DynamicObject ro1 = Store.get("oatr_reviewobject", 301L);
        assertEquals("D", ro1.getString("reviewstatus"));
        assertEquals("G6-新星", ro1.getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        DynamicObject ro2Map = Store.get("oatr_reviewobject", 302L).getDynamicObjectCollection("entryentity_map").get(0);
        assertEquals("1001", ro2Map.getString("mapkey"));
        assertEquals("G2-稳定", ro2Map.getString("mapvalue"));
        assertEquals(200L, ro2Map.getLong("calibratesession_id"));
        assertEquals("C", Store.get("oatr_calibratesession", 200L).getString("calibratestatus"));
    }

    @Test
    void calibrateResultsAreWrittenToTheSessionsMapEntry() {
        // Results are keyed by review object id and written to each object's entry for map 1001.
        // Object 301 has its existing entry overwritten and moves from status C to D, object 302
        // gets a new entry, and both entries point at session 200.
        ServiceFactory.getService(ReviewActivityApplicationService.class).updateCalibrateResult(Arrays.asList(301L, 302L),
                ImmutableMap.of(301L, "G6-新星", 302L, "G3-c"), "1001", 200L);

        DynamicObjectCollection map1 = Store.get("oatr_reviewobject", 301L).getDynamicObjectCollection("entryentity_map");
        assertEquals("G6-新星", map1.get(0).getString("mapvalue"));
        assertEquals(200L, map1.get(0).getLong("calibratesession_id"));
        assertEquals("D", Store.get("oatr_reviewobject", 301L).getString("reviewstatus"));
        DynamicObject map2 = Store.get("oatr_reviewobject", 302L).getDynamicObjectCollection("entryentity_map").get(0);
        assertEquals("1001", map2.getString("mapkey"));
        assertEquals("G3-c", map2.getString("mapvalue"));
        assertEquals(200L, map2.getLong("calibratesession_id"));
    }
}
