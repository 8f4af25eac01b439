/*
 * Exercises review-tool handling through services from ServiceFactory, with the static Store as
 * the only shared state: each case loads its rows from JSON, calls the services, and reads the
 * rows back to check what was written. One case builds a tool from an activity template and then
 * rebuilds a stored tool when the template changes. Another swaps evaluation items on tools and
 * review objects for other versions. The last assigns and withdraws review groups, saves tools and
 * deletes outer tools by filter.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ReviewToolApplicationService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;

/** Review tools built from the activity template, evaluation items frozen, review groups assigned. */
class ReviewToolJobsTest {

    @BeforeEach
    void reset() {
        // Store is static, so clearing it before each case keeps rows such as tool 100, which two
        // cases load, from leaking from one case into the next.
        Store.reset();
    }

    /**
     * Collects one long per row of the named entry, in collection order, so the list asserts also
     * check order. The path is passed as each assert needs it: fbasedataid_id in some places,
     * fbasedataid.id or questionnaire.id in others.
     */
    private static List<Long> ids(DynamicObject row, String entry, String path) {
        return row.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(path)).collect(Collectors.toList());
    }

    private static DynamicObject tool(long id) {
        return Store.get("oatr_reviewtool", id);
    }

    @Test
    void toolIsBuiltFromTemplateAndRebuiltKeepingGroups() {
        // Template 5 holds questionnaire 61 and outer tool 41 with items 11 and 12 and attachment
        // 71. Template 6 holds questionnaires 61 and 62 and tool 41 with item 12 only. Stored tool
        // 100 of activity 2 already carries group 31 on questionnaire 61 and group 32 on tool 41.
        Json.load("{\"oatr_reviewtoolscheme\": [{\"id\": 41, \"name\": \"Tool-S1\"}],"
                + "\"oatr_reviewactivitytpl\": [{\"id\": 5, \"entryentity_inner\": [{\"questionnaire\": 61, \"innertoolselect\": \"1\"}],"
                + "\"entryentity_outer\": [{\"outer_tool\": 41, \"evaluationitem_num\": 2, \"outtoolselect\": \"1\","
                + "\"evaluationitem\": [{\"fbasedataid\": 11}, {\"fbasedataid\": 12}], \"attachment\": [{\"fbasedataid\": 71}]}]},"
                + "{\"id\": 6, \"entryentity_inner\": [{\"questionnaire\": 61}, {\"questionnaire\": 62}],"
                + "\"entryentity_outer\": [{\"outer_tool\": 41, \"evaluationitem\": [{\"fbasedataid\": 12}]}]}],"
                + "\"oatr_reviewactivity\": [{\"id\": 2, \"activitytemplate\": 5}],"
                + "\"oatr_reviewtool\": [{\"id\": 100, \"reviewactivity\": 2, \"isfromtpl\": true,"
                + "\"entryentity_inner\": [{\"questionnaire\": 61, \"inner_reviewgroup\": [{\"fbasedataid\": 31}]}],"
                + "\"entryentity_outer\": [{\"outer_tool\": 41, \"outer_reviewgroup\": [{\"fbasedataid\": 32}]}]}]}");
        ReviewActivityApplicationService app = ServiceFactory.getService(ReviewActivityApplicationService.class);
        ReviewToolService toolService = ServiceFactory.getService(ReviewToolService.class);

        DynamicObject activity = new DynamicObject(new DynamicObjectType("oatr_reviewactivity"));
        activity.set("id", 1L);
        activity.set("activitytemplate", 5L);
        DynamicObject newTool = new DynamicObject(new DynamicObjectType("oatr_reviewtool"));
        // A fresh activity 1 that is not in Store and an unsaved tool are passed with both the
        // init and the refresh callbacks, and the asserts below expect the tool to be filled from
        // template 5.
        app.activityTemplateChangeRun(activity, newTool, toolService::initReviewTool, toolService::refreshReviewTool);

        assertTrue(newTool.getBoolean("isfromtpl"));
        assertEquals(1L, newTool.getLong("reviewactivity.id"));
        DynamicObject outer = newTool.getDynamicObjectCollection("entryentity_outer").get(0);
        // The outer row takes its name from scheme 41 and its count, items and attachment from the
        // template entry.
        assertEquals("Tool-S1", outer.getString("toolname"));
        assertEquals(2, outer.getInt("evaluationitem_num"));
        assertEquals(Arrays.asList(11L, 12L), ids(outer, "evaluationitem", "fbasedataid_id"));
        assertEquals(Collections.singletonList(71L), ids(outer, "attachment", "fbasedataid_id"));
        assertEquals(Collections.singletonList(61L), ids(newTool, "entryentity_inner", "questionnaire.id"));

        DynamicObject stored = Store.get("oatr_reviewactivity", 2L);
        DynamicObject storedTool = tool(100L);
        // Rerunning on stored tool 100 while its activity is still on template 5 must not copy
        // items 11 and 12 into its outer row, which had none.
        app.activityTemplateChangeRun(stored, storedTool, toolService::initReviewTool, toolService::refreshReviewTool);
        assertTrue(storedTool.getDynamicObjectCollection("entryentity_outer").get(0).getDynamicObjectCollection("evaluationitem").isEmpty());
        // After the switch to template 6, the rebuilt tool is expected to keep groups per entry:
        // questionnaire 61 keeps group 31, new questionnaire 62 has none, and tool 41 keeps group
        // 32 while its items become 12 alone.
        stored.set("activitytemplate", 6L);
        app.activityTemplateChangeRun(stored, storedTool, toolService::initReviewTool, toolService::refreshReviewTool);

        assertEquals(Arrays.asList(61L, 62L), ids(storedTool, "entryentity_inner", "questionnaire.id"));
        assertEquals(Collections.singletonList(31L),
                ids(storedTool.getDynamicObjectCollection("entryentity_inner").get(0), "inner_reviewgroup", "fbasedataid.id"));
        assertTrue(storedTool.getDynamicObjectCollection("entryentity_inner").get(1).getDynamicObjectCollection("inner_reviewgroup").isEmpty());
        DynamicObject storedOuter = storedTool.getDynamicObjectCollection("entryentity_outer").get(0);
        assertEquals(Collections.singletonList(12L), ids(storedOuter, "evaluationitem", "fbasedataid_id"));
        assertEquals(Collections.singletonList(32L), ids(storedOuter, "outer_reviewgroup", "fbasedataid.id"));
    }

    @Test
    void evaluationItemsPointAtTheVersionsInForce() {
        // Business object 11 has three rows: its current row 11, row 111 with datastatus 2 and a
        // range that has ended, and row 112 with datastatus 1 and a range reaching far ahead.
        // Object 12 has only its current row.
        Json.load("{\"oatr_evaluationitem\": [{\"id\": 11, \"boid\": 11, \"iscurrentversion\": true, \"datastatus\": \"1\"},"
                + "{\"id\": 111, \"boid\": 11, \"iscurrentversion\": false, \"datastatus\": \"2\", \"bsed\": \"2020-01-01\", \"bsled\": \"2020-12-31\"},"
                + "{\"id\": 112, \"boid\": 11, \"iscurrentversion\": false, \"datastatus\": \"1\", \"bsed\": \"2021-01-01\", \"bsled\": \"2999-12-31\"},"
                + "{\"id\": 12, \"boid\": 12, \"iscurrentversion\": true, \"datastatus\": \"1\"}],"
                + "\"oatr_reviewactivity\": [{\"id\": 1}],"
                + "\"oatr_reviewtool\": [{\"id\": 100, \"reviewactivity\": 1, \"entryentity_outer\": [{\"evaluationitem\": [{\"fbasedataid\": 11}, {\"fbasedataid\": 12}]}]}],"
                + "\"oatr_reviewobject\": [{\"id\": 7, \"reviewactivity\": 1, \"entryentity_eval\": [{\"evaluationitem\": 11}, {\"evaluationitem\": 12}]}]}");
        ReviewToolService service = ServiceFactory.getService(ReviewToolService.class);

        // Only activity 1 is passed, and the tool and review object 7 both belong to it, so both
        // are expected to be rewritten.
        service.evaluationItemSnapshot(new DynamicObject[] {Store.get("oatr_reviewactivity", 1L)});

        DynamicObject outer = tool(100L).getDynamicObjectCollection("entryentity_outer").get(0);
        // Reference 11 becomes 112, the version in force, while 12, which has no other version,
        // stays as it is, and the order is kept.
        assertEquals(Arrays.asList(112L, 12L), ids(outer, "evaluationitem", "fbasedataid.id"));
        assertEquals(Arrays.asList(112L, 12L), ids(Store.get("oatr_reviewobject", 7L), "entryentity_eval", "evaluationitem.id"));
    }

    @Test
    void groupsAreAssignedAndWithdrawnAndToolsSavedAndDeleted() {
        // Tool 100 has inner row 201 with questionnaire 61 and group 31, and outer row 301. Outer
        // tools 51 and 52 belong to activities 1 and 2.
        Json.load("{\"oatr_reviewgroup\": [{\"id\": 31}, {\"id\": 32}],"
                + "\"oatr_reviewoutertool\": [{\"id\": 51, \"reviewactivity\": 1}, {\"id\": 52, \"reviewactivity\": 2}],"
                + "\"oatr_reviewtool\": [{\"id\": 100, \"reviewactivity\": 1,"
                + "\"entryentity_inner\": [{\"id\": 201, \"questionnaire\": 61, \"inner_reviewgroup\": [{\"fbasedataid\": 31}]}],"
                + "\"entryentity_outer\": [{\"id\": 301, \"outer_tool\": 41}]}]}");
        ReviewToolApplicationService app = ServiceFactory.getService(ReviewToolApplicationService.class);
        ReviewToolQueryService query = ServiceFactory.getService(ReviewToolQueryService.class);

        // Each map goes from entry row id to group id and a flag: false withdraws group 31 from
        // row 201, true adds group 32.
        Map<Long, Boolean> inner = new HashMap<>();
        inner.put(31L, false);
        inner.put(32L, true);
        app.updateReviewInnerTool(Collections.singletonMap(201L, inner));
        app.updateReviewOuterTool(Collections.singletonMap(301L, Collections.singletonMap(32L, true)));

        // Group 32 is expected to reach both rows of activity 1, inner 201 then outer 301. Group
        // 31, now held by no row, is expected to drop out of the map.
        assertEquals(Collections.singletonMap(32L, Arrays.asList(201L, 301L)), query.getReviewToolOfReviewGroup(1L));
        assertEquals(61L, tool(100L).getDynamicObjectCollection("entryentity_inner").get(0).getLong("questionnaire.id"));

        DynamicObject newTool = new DynamicObject(new DynamicObjectType("oatr_reviewtool"));
        newTool.set("reviewactivity", 2L);
        // Saving a new tool for activity 2 is expected to give it a primary key that the query by
        // activity finds.
        app.saveReviewTool(newTool);
        Long id = query.queryReviewToolId(2L);
        assertEquals(newTool.getPkValue(), id);
        newTool.set("isfromtpl", true);
        // A second save of the same object updates its row: the flag is stored, and the table
        // still holds two rows, tool 100 and this one.
        app.saveReviewTool(newTool);
        assertTrue(tool(id).getBoolean("isfromtpl"));
        assertEquals(2, Store.rows("oatr_reviewtool").size());
        assertNull(query.queryReviewToolId(3L));

        // Only outer tools of activity 1 match the filter, so 51 is deleted and 52 stays.
        app.deleteOuterToolByFilter(new QFilter("reviewactivity", "=", 1L).toArray());
        assertEquals(Collections.singletonList(52L),
                Store.rows("oatr_reviewoutertool").stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
    }
}
