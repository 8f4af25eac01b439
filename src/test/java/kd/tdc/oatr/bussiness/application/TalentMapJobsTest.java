/*
 * Checks the talent-map configuration service on activity 100, whose single map 1001 uses MAP. It
 * covers grid positions computed from dimension values, validation codes per axis, and the map
 * name built from its axis dimension names. It also covers how the activity service rewrites the
 * pre-calibration positions of review objects in a group.
 */
package kd.tdc.oatr.bussiness.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;

/** Grid positions from dimension values, their validation, map names, pre-calibration positions. */
class TalentMapJobsTest {

    /** Map 1001: x = score [60, 80, 100) left-closed, y = grade [C, B, "A+,A"], 3 columns. */
    static final String MAP = "{'xAxisInfo':{'valueType':{'type':'score'},'divideScale':{'range':'left','values':['60','80','100']}},"
            + "'yAxisInfo':{'valueType':{'type':'grade'},'divideScale':{'range':'left','values':['C','B','A+,A']}},"
            + "'gridData':{'xAxisScales':3,'gridBlocks':[{'number':'1','customNumber':'G1','name':{'text':'待改进'}},"
            + "{'number':'6','customNumber':'G6','name':{'text':'新星'}}]}}";

    @BeforeEach
    void seed() {
        Store.reset();
        // The activity is the third loaded row, after the two dimensions.
        DynamicObject activity = Json.load(("{'oatr_reviewdimension': [{'id': 11, 'name': '绩效'}, {'id': 12, 'name': '潜力'}],"
                + "'oatr_reviewactivity': [{'id': 100, 'talentmapentry': [{'id': 1001, 'xaxisdim': 11, 'yaxisdim': 12}]}]}")
                .replace('\'', '"')).get(2);
        // MAP is JSON kept in a text field, so it is set here rather than being embedded and
        // escaped inside the seed.
        activity.getDynamicObjectCollection("talentmapentry").get(0).set("talentmapconfig_tag", MAP.replace('\'', '"'));
        Store.put(activity);
    }

    /**
     * Parses row name to (dimension id to value). The type reference turns the id keys into Long.
     */
    static Map<String, Map<Long, Object>> dims(String json) throws Exception {
        return Json.MAPPER.readValue(json.replace('\'', '"'), new TypeReference<Map<String, Map<Long, Object>>>() { });
    }

    @Test
    void gridPositionValidationAndNames() throws Exception {
        ReviewTalentMapConfigApplicationService service = ServiceFactory.getService(ReviewTalentMapConfigApplicationService.class);

        // R1 (score 85, grade B) resolves to block 6 and is shown as customNumber-name. R2's score
        // of 100 falls outside the left-closed scale, so its position is empty.
        Map<String, Map<Long, String>> positions = service.getTalentMapGridPosition(
                dims("{'R1': {'11': '85', '12': 'B'}, 'R2': {'11': '100', '12': 'C'}}"), 100L);
        assertEquals("G6-新星", positions.get("R1").get(1001L));
        assertEquals("", positions.get("R2").get(1001L));

        // R2 has no grade, so its y axis reports empty, while the score 100 reports overRange.
        Map<String, Map<Long, Map<String, Object>>> checks = service.validateDimensionData(
                dims("{'R1': {'11': '85', '12': 'B'}, 'R2': {'11': '100'}}"), 100L);
        assertEquals("success", checks.get("R1").get(1001L).get("xDimResultCode"));
        assertEquals(true, checks.get("R1").get(1001L).get("yDimValidSuccess"));
        assertEquals("overRange", checks.get("R2").get(1001L).get("xDimResultCode"));
        assertEquals("empty", checks.get("R2").get(1001L).get("yDimResultCode"));

        // The result is keyed by map id as text and joins the x and y dimension names with +.
        assertEquals(Collections.singletonMap("1001", "绩效+潜力"), service.getTalentMapName(100L));
    }

    @Test
    void joinedReviewObjectsGetTheirPositionBefore() {
        // Objects 301 and 302 belong to group 7, and 303 has group 0.
        Json.load(("{'oatr_reviewobject': [{'id': 301, 'reviewactivity': 100, 'reviewgroup': 7, 'entryentity_dimension':"
                + " [{'dimension': 11, 'dimensionvalue': '85'}, {'dimension': 12, 'dimensionvalue': 'B'}],"
                + " 'entryentity_mapbefore': [{'mapbeforekey': '1001', 'mapbeforevalue': 'G1-待改进'}]},"
                + "{'id': 302, 'reviewactivity': 100, 'reviewgroup': 7, 'entryentity_mapbefore': [{'mapbeforekey': '1001', 'mapbeforevalue': 'x'}]},"
                + "{'id': 303, 'reviewactivity': 100, 'reviewgroup': 0, 'entryentity_mapbefore': [{'mapbeforekey': '1001', 'mapbeforevalue': 'x'}]}]}")
                .replace('\'', '"'));

        ServiceFactory.getService(ReviewActivityApplicationService.class)
                .updateReviewObjMapBeforePos(Store.get("oatr_reviewactivity", 100L));

        DynamicObject before = Store.get("oatr_reviewobject", 301L).getDynamicObjectCollection("entryentity_mapbefore").get(0);
        assertEquals("1001", before.getString("mapbeforekey"));
        // 301's values 85 and B give the same block as R1 above, replacing the old value.
        assertEquals("G6-新星", before.getString("mapbeforevalue"));
        assertEquals(1, Store.get("oatr_reviewobject", 301L).getDynamicObjectCollection("entryentity_mapbefore").size());
        // 302 has no dimension values, so its old row is removed rather than recomputed.
        assertEquals(0, Store.get("oatr_reviewobject", 302L).getDynamicObjectCollection("entryentity_mapbefore").size());
        // 303, in group 0, keeps its row as it was.
        assertEquals(1, Store.get("oatr_reviewobject", 303L).getDynamicObjectCollection("entryentity_mapbefore").size());
    }
}
