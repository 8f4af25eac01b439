/*
 * Runs the talent-map upgrade over old-format map JSON kept on activity entries, template entries,
 * a calibration session and a review result. Each tag is then read back as a JSON tree to check
 * the fields built from the row's own columns and looked-up names. A tag already holding
 * defaultMap is expected to stay unchanged.
 */
package kd.tdc.oatr.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Json;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Old talent-map JSON is rewritten to the new format once, then the task disables itself. */
class UpdateTalentMapTaskTest {

    /** An old-format map (no defaultMap; block 3 without a custom number); ` stands for an escaped quote. */
    static final String OLD = "'{`xAxisInfo`:{`valueType`:{`type`:`score`}},`yAxisInfo`:{`valueType`:{`type`:`grade`}},"
            + "`gridData`:{`xAxisScales`:3,`gridBlocks`:[{`number`:`3`,`name`:{`text`:`新星`}}]}}'";

    /**
     * This entry has every column the new format draws on: the default-map flag, refer strategy 2,
     * locked grid template 31, card dimension 13 and axis dimensions 11 and 12.
     */
    static final String ENTRY = "{'isdefaultmap': true, 'referstrategy': '2', 'gridtemplate': 31, 'isgridtemplatelock': true,"
            + " 'percarddim': [{'fbasedataid': 13}], 'xaxisdim': 11, 'yaxisdim': 12, 'talentmapconfig_tag': " + OLD + "}";

    @BeforeEach
    void seed() {
        Store.reset();
        // Single quotes become JSON quotes and backticks become escaped quotes, so each tag is a
        // JSON string holding JSON text.
        Json.load(("{'oatr_reviewdimension': [{'id': 11}, {'id': 12}, {'id': 13, 'name': '学历'}],"
                + "'oatr_gridtemplate': [{'id': 31, 'name': '标准九宫格'}],"
                + "'oatr_reviewactivity': [{'id': 100, 'talentmapentry': [" + ENTRY + ","
                + " {'talentmapconfig_tag': '{`defaultMap`:{`value`:false},`kept`:1}'}]}],"
                + "'oatr_reviewactivitytpl': [{'id': 110, 'talentmapentry': [" + ENTRY + "]}],"
                + "'oatr_calibratesession': [{'id': 200, 'percarddim': [{'fbasedataid': 13}], 'xaxisdim': 11, 'yaxisdim': 12,"
                + " 'talentmapconfig_tag': " + OLD + "}],"
                + "'tdcs_reviewresult': [{'id': 500, 'gridmap_tag': " + OLD + "}]}").replace('\'', '"').replace("`", "\\\""));
    }

    static JsonNode tag(DynamicObject row, String field) throws Exception {
        return Json.MAPPER.readTree(row.getString(field));
    }

    static JsonNode entryTag(String entity, long id, int index) throws Exception {
        return tag(Store.get(entity, id).getDynamicObjectCollection("talentmapentry").get(index), "talentmapconfig_tag");
    }

    @Test
    void oldMapsAreUpgradedAndTheJobDisabled() throws Exception {
        Map<String, Object> out = Runner.runTask(UpdateTalentMapTask.class.getName(), "{}");

        JsonNode activity = entryTag("oatr_reviewactivity", 100L, 0);
        // defaultMap comes from isdefaultmap with lock false, referStrategy from referstrategy
        // with three strategy types, and gridTemplate from template 31 with its name and lock
        // flag.
        assertEquals("{\"value\":true,\"lock\":false}", activity.get("defaultMap").toString());
        assertEquals("2", activity.at("/referStrategy/number").asText());
        assertEquals(false, activity.at("/referStrategy/visible").asBoolean());
        assertEquals(3, activity.at("/referStrategy/strategyTypeInfos").size());
        assertEquals(true, activity.get("lockIconVisible").asBoolean());
        assertEquals("{\"id\":\"31\",\"name\":\"标准九宫格\",\"lock\":true}", activity.get("gridTemplate").toString());
        // Dimension 13 gives value and name, and the axes take ids 11 and 12 with no axis infos.
        // The old valueType is kept, and block number 3 is copied to customNumber.
        assertEquals("[{\"value\":\"13\",\"name\":\"学历\"}]", activity.at("/perCardDim/dimensions").toString());
        assertEquals("11", activity.at("/xAxisInfo/id").asText());
        assertEquals("12", activity.at("/yAxisInfo/id").asText());
        assertEquals(0, activity.at("/xAxisInfo/axisInfos").size());
        assertEquals("score", activity.at("/xAxisInfo/valueType/type").asText());
        assertEquals("3", activity.at("/gridData/gridBlocks/0/customNumber").asText());
        assertEquals("{\"defaultMap\":{\"value\":false},\"kept\":1}", entryTag("oatr_reviewactivity", 100L, 1).toString());
        // The same entry on a template gets a visible refer strategy, where the activity's is
        // hidden.
        assertEquals(true, entryTag("oatr_reviewactivitytpl", 110L, 0).at("/referStrategy/visible").asBoolean());

        JsonNode session = tag(Store.get("oatr_calibratesession", 200L), "talentmapconfig_tag");
        // The session has no referstrategy column and is expected to get 1 and a hidden lock icon.
        assertEquals("1", session.at("/referStrategy/number").asText());
        assertEquals(false, session.get("lockIconVisible").asBoolean());
        assertEquals("13", session.at("/perCardDim/dimensions/0/value").asText());
        assertEquals("11", session.at("/xAxisInfo/id").asText());
        JsonNode result = tag(Store.get("tdcs_reviewresult", 500L), "gridmap_tag");
        // The review result has no template or dimension columns, so its ids are empty and
        // defaultMap is false.
        assertEquals("", result.at("/gridTemplate/id").asText());
        assertEquals("", result.at("/xAxisInfo/id").asText());
        assertEquals(false, result.at("/defaultMap/value").asBoolean());

        assertEquals(true, out.get("jobDisabled"));
        assertEquals(true, out.get("scheduleDisabled"));
    }
}
