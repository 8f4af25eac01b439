/*
 * Checks three jobs of the review activity service against seeded review data. The first syncs
 * finished review objects' map positions into talent-file review results. The second freezes final
 * positions into the objects' result entries, and the third recommends an employee into a talent
 * pool. Each test starts from SEED, runs one service method or the init task, and reads back the
 * stored rows. results() flattens review results into sorted text so a whole outcome compares in
 * one assertion.
 */
package kd.tdc.oatr.bussiness.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Convert;
import kd.bos.stub.Json;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.task.InitReviewResultTask;

/** Review results synced to the talent file, frozen into review objects, recommended to a pool. */
class ReviewResultJobsTest {

    // activity 1 (maps 11, 12); object 101 finished (calibrated on map 11 in session 51, pre-calibration on 12),
    // object 102 still going; an older result of 101 on map 11 and a result of another person
    private static final String SEED = "{\"oatr_reviewdimension\": [{\"id\": 61, \"name\": \"Perf\"}, {\"id\": 62, \"name\": \"Pot\"},"
            + "{\"id\": 63, \"name\": \"Perf2\"}, {\"id\": 64, \"name\": \"Pot2\"}, {\"id\": 65, \"name\": \"Perf-S\"}, {\"id\": 66, \"name\": \"Pot-S\"}],"
            + "\"oatr_reviewtype\": [{\"id\": 5, \"name\": \"Annual\"}], \"tdcs_talentfile\": [{\"id\": 201, \"employee\": 401}],"
            + "\"oatr_reviewactivity\": [{\"id\": 1, \"number\": \"RA-001\", \"name\": \"2024 review\", \"finishtime\": \"2024-06-30\","
            + "\"activitystatus\": \"C\", \"reviewtype\": 5, \"talentmapentry\": ["
            + "{\"id\": 11, \"xaxisdim\": 61, \"yaxisdim\": 62, \"talentmapconfig_tag\": \"{m1}\"},"
            + "{\"id\": 12, \"xaxisdim\": 63, \"yaxisdim\": 64, \"talentmapconfig_tag\": \"{m2}\"}]}],"
            + "\"oatr_calibratesession\": [{\"id\": 51, \"calibratestatus\": \"C\", \"talentmap\": \"11\", \"xaxisdim\": 65,"
            + "\"yaxisdim\": 66, \"talentmapconfig_tag\": \"{s1}\"}],"
            + "\"oatr_reviewobject\": [{\"id\": 101, \"reviewactivity\": 1, \"reviewstatus\": \"E\", \"person\": 301, \"talentfile\": 201,"
            + "\"entryentity_map\": [{\"mapkey\": \"11\", \"mapvalue\": \"1-Star\", \"calibratesession\": 51}],"
            + "\"entryentity_mapbefore\": [{\"mapbeforekey\": \"12\", \"mapbeforevalue\": \"9\"}]},"
            + "{\"id\": 102, \"reviewactivity\": 1, \"reviewstatus\": \"D\", \"person\": 302,"
            + "\"entryentity_map\": [{\"mapkey\": \"11\", \"mapvalue\": \"2-X\", \"calibratesession\": 51}]}],"
            + "\"tdcs_reviewresult\": [{\"id\": 900, \"activityid\": 1, \"mapkey\": \"11\", \"person\": 301, \"reviewposition\": \"old\"},"
            + "{\"id\": 901, \"activityid\": 1, \"mapkey\": \"11\", \"person\": 303, \"reviewposition\": \"other\"}]}";

    /**
     * Leading fields of both of person 301's results: person, employee 401 taken from talent file
     * 201, the activity's id, number and name, and the review type name. The trailing comma lets
     * each expectation continue from mapkey on.
     */
    private static final String PERSON = "301,401,201,1,RA-001,2024 review,Annual,";

    private final ReviewActivityApplicationService service = ServiceFactory.getService(ReviewActivityApplicationService.class);

    @BeforeEach
    void reset() {
        // Clearing the store before loading SEED keeps one test's edits and written rows, such as
        // the init test's changes, out of the next test.
        Store.reset();
        Json.load(SEED);
    }

    /** The stored results as text: person and activity fields, session, axes, config, position; sorted. */
    private static List<String> results() {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : Store.rows("tdcs_reviewresult")) {
            StringBuilder sb = new StringBuilder();
            // The key order must match PERSON plus the expected suffixes. A null value is appended
            // as the text null, and only reviewposition, the last key, gets no trailing comma.
            for (String key : ("person,employee,talentfile,activityid,activitynumber,activityname,reviewtypename,mapkey,sessionid,"
                    + "xdimname,ydimname,gridmap_tag,positionnumber,reviewposition").split(",")) {
                sb.append(r.getString(key)).append(key.equals("reviewposition") ? "" : ",");
            }
            // The finish date stays out of the text and is checked only where present; seeded row
            // 901 has none.
            if (r.get("actfinishdate") != null) {
                assertEquals(Convert.toDate("2024-06-30"), r.getDate("actfinishdate"));
            }
            out.add(sb.toString());
        }
        // Sorting removes any dependence on storage order, so person 301's map 11 and map 12 rows
        // come before person 303's row.
        Collections.sort(out);
        return out;
    }

    @Test
    void finishedObjectsResultsLandInTalentFiles() {
        // Only object 101 has the finished status E, so object 102 (status D) gets no result. The
        // older result 900 of person 301 disappears, while 901 of person 303 stays as seeded.
        service.syncReviewResult(Arrays.asList(1L));

        // For map 11, session 51's axes Perf-S/Pot-S and config {s1} replace the map's own, and
        // 1-Star splits into position number 1 and position Star. Map 12 has only the
        // pre-calibration value 9, so it keeps the map's axes and config, with no session or
        // number.
        assertEquals(Arrays.asList(PERSON + "11,51,Perf-S,Pot-S,{s1},1,Star", PERSON + "12,null,Perf2,Pot2,{m2},null,9",
                "303,null,null,1,null,null,null,11,null,null,null,null,null,other"), results());
        assertEquals(2, Store.rows("tdcs_reviewresult").stream().filter(r -> r.get("actfinishdate") != null).count());
    }

    @Test
    void finalResultsFrozenIntoFinishedObjects() {
        // Object 101 gets one result row per map: the calibrated value for map 11 with its
        // session, and the pre-calibration value for map 12 with no session, read back as id 0.
        service.updateReviewObjReviewResult(Arrays.asList(1L));

        List<String> res = new ArrayList<>();
        for (DynamicObject row : Store.get("oatr_reviewobject", 101L).getDynamicObjectCollection("entryentity_mapres")) {
            res.add(row.getString("mapkeyres") + "," + row.getString("mapvalueres") + "," + row.getLong("calibratesessionres.id"));
        }
        assertEquals(Arrays.asList("11,1-Star,51", "12,9,0"), res);
        // Object 102 is unfinished, so nothing is frozen into it.
        assertTrue(Store.get("oatr_reviewobject", 102L).getDynamicObjectCollection("entryentity_mapres").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void recommendedTalentsReachThePool() throws Exception {
        Json.load("{\"talp_talentpool\": [{\"id\": 77}]}");
        // %s takes the pool id. String ids in the payload come back as Long fields on the stored
        // recommendation.
        String data = "{\"org\": \"100\", \"recommendsource\": \"5\", \"data\": [{\"employee\": \"4001\", \"recommendintopool\": \"%s\","
                + "\"recommendemp\": \"4002\", \"recommendreason\": \"top\"}]}";

        Map<String, Object> out = service.syncRecommendTalent(Json.MAPPER.readValue(String.format(data, "77"), Map.class));

        DynamicObject row = Store.rows("talp_talentrecommend").get(0);
        // The outcome's data list holds the primary keys of the stored recommendations.
        assertEquals(Arrays.asList(row.getPkValue()), out.get("data"));
        assertEquals(Arrays.asList(100L, 5L, 4001L, 77L, 4002L, "top"), Arrays.asList(row.get("org"), row.get("recommendsource"),
                row.get("employee"), row.get("recommendintopool"), row.get("recommendemp"), row.get("recommendreason")));
        // an unknown pool makes the pool call fail: logged, empty outcome, nothing stored
        assertTrue(service.syncRecommendTalent(Json.MAPPER.readValue(String.format(data, "78"), Map.class)).isEmpty());
        assertEquals(1, Store.rows("talp_talentrecommend").size());
    }

    @Test
    void initTaskBackFillsFinishTimeAndSessionThenSyncs() throws Exception {
        // With no finish time, the task takes it from the activity's modify time.
        DynamicObject activity = Store.get("oatr_reviewactivity", 1L);
        activity.set("finishtime", null);
        activity.set("modifytime", Convert.toDate("2024-06-30"));
        Store.put(activity);
        // A zero session on the calibrated entry makes the task find the session through the
        // online calibration records.
        DynamicObject object = Store.get("oatr_reviewobject", 101L);
        object.getDynamicObjectCollection("entryentity_map").get(0).set("calibratesession", 0L);
        Store.put(object);
        // session 52 on the same map finished later than 51 for object 101
        Json.load("{\"oatr_calibratesession\": [{\"id\": 52, \"calibratestatus\": \"C\", \"talentmap\": \"11\", \"xaxisdim\": 65,"
                + "\"yaxisdim\": 66, \"talentmapconfig_tag\": \"{s2}\"}], \"oatr_onlinecalibration\": ["
                + "{\"reviewactivity\": 1, \"calibratesession\": 52, \"reviewobject\": 101, \"modifytime\": \"2024-02-01\"},"
                + "{\"reviewactivity\": 1, \"calibratesession\": 51, \"reviewobject\": 101, \"modifytime\": \"2024-01-01\"}]}");

        Runner.runTask(InitReviewResultTask.class.getName(), "{}");

        assertEquals(Convert.toDate("2024-06-30"), Store.get("oatr_reviewactivity", 1L).getDate("finishtime"));
        // The newer session 52 wins over 51, so config {s2} appears. get(0) is person 301's map 11
        // row because of the sort.
        assertEquals(PERSON + "11,52,Perf-S,Pot-S,{s2},1,Star", results().get(0));
        // The chosen session is also written back onto the object's map entry.
        assertEquals(52L, Store.get("oatr_reviewobject", 101L).getDynamicObjectCollection("entryentity_map").get(0)
                .getLong("calibratesession.id"));
    }
}
