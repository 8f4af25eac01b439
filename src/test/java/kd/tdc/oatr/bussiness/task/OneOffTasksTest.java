/*
 * Runs each one-off upgrade task by class name through Runner, as the scheduler runs it, with
 * empty JSON parameters. Each case checks the data the task changed and that its output map
 * reports the job and schedule disabled. The first two cases work on Store rows, and the third
 * runs SQL on the tdc route.
 */
package kd.tdc.oatr.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.Json;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** The one-off upgrade tasks, run as the scheduler runs them. */
class OneOffTasksTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    private static void assertDisabled(Map<String, Object> out) {
        // Both flags must equal Boolean true, not merely be present.
        assertEquals(true, out.get("jobDisabled"));
        assertEquals(true, out.get("scheduleDisabled"));
    }

    @Test
    void reviewPersonNumberCountsGroupedObjects() throws Exception {
        // Activity 1 has two objects in group 7 and one in group 0. Activity 2 has no count and
        // one object without a group. Activity 3 has a count of 5 and one grouped object.
        Json.load("{\"oatr_reviewactivity\": [{\"id\": 1, \"reviewpernum\": 0}, {\"id\": 2}, {\"id\": 3, \"reviewpernum\": 5}],"
                + "\"oatr_reviewobject\": [{\"id\": 11, \"reviewactivity\": 1, \"reviewgroup\": 7},"
                + "{\"id\": 12, \"reviewactivity\": 1, \"reviewgroup\": 7}, {\"id\": 13, \"reviewactivity\": 1, \"reviewgroup\": 0},"
                + "{\"id\": 21, \"reviewactivity\": 2}, {\"id\": 31, \"reviewactivity\": 3, \"reviewgroup\": 7}]}");

        Map<String, Object> out = Runner.runTask(UpdateReviewPersonNumTask.class.getName(), "{}");

        // Group 0 is not counted, so activity 1 gets 2. Activity 2 gets 0, and activity 3 keeps
        // its 5 even though it has only one grouped object, so a count already set is expected to
        // stay.
        assertEquals(2, Store.get("oatr_reviewactivity", 1L).getInt("reviewpernum"));
        assertEquals(0, Store.get("oatr_reviewactivity", 2L).getInt("reviewpernum"));
        assertEquals(5, Store.get("oatr_reviewactivity", 3L).getInt("reviewpernum"));
        assertDisabled(out);
    }

    @Test
    void baseDataWithoutOrgBecomesGlobalUnderRootOrg() throws Exception {
        // Org 100 has no parent, so it is the root. Item 1, scheme 3 with org 0 and tool scheme 4
        // lack an org, while item 2 has org 101 and strategy 2.
        Json.load("{\"bos_org\": [{\"id\": 100}, {\"id\": 101, \"parent\": 100}],"
                + "\"oatr_evaluationitem\": [{\"id\": 1}, {\"id\": 2, \"org\": 101, \"ctrlstrategy\": \"2\"}],"
                + "\"oatr_evaluationscheme\": [{\"id\": 3, \"org\": 0}],"
                + "\"oatr_reviewtoolscheme\": [{\"id\": 4}]}");

        Map<String, Object> out = Runner.runTask(UpdateBaseDataCtrlStrategyTask.class.getName(), "{}");

        for (DynamicObject row : new DynamicObject[] {Store.get("oatr_evaluationitem", 1L),
                Store.get("oatr_evaluationscheme", 3L), Store.get("oatr_reviewtoolscheme", 4L)}) {
            // Each org-less row gets strategy 5, the root org in all four org fields, modifier 1
            // and a modify time.
            assertEquals("5", row.getString("ctrlstrategy"));
            for (String org : new String[] {"createorg", "org", "useorg", "srccreateorg"}) {
                assertEquals(100L, row.getLong(org + ".id"));
            }
            assertEquals(1L, row.getLong("modifier_id"));
            assertTrue(row.getDate("modifytime") != null);
        }
        DynamicObject withOrg = Store.get("oatr_evaluationitem", 2L);
        // A row that already has an org is left alone, down to its empty modifytime.
        assertEquals("2", withOrg.getString("ctrlstrategy"));
        assertEquals(101L, withOrg.getLong("org_id"));
        assertNull(withOrg.get("modifytime"));
        assertDisabled(out);
    }

    @Test
    void useRegistrationAddsOnlyMissingRows() throws Exception {
        DBRoute route = DBRoute.of("tdc");
        // Each base table is rebuilt with rows 1 and 2 under org 100. Only the item table gets a
        // use-registration table, and it already holds row 1.
        for (String table : new String[] {"t_oatr_evaluationitem", "t_oatr_evaluationscheme", "t_oatr_reviewouttool"}) {
            DB.execute(route, "DROP TABLE IF EXISTS " + table + "_u");
            DB.execute(route, "DROP TABLE IF EXISTS " + table);
            DB.execute(route, "CREATE TABLE " + table + " (fid BIGINT, fuseorgid BIGINT)");
            DB.execute(route, "INSERT INTO " + table + " VALUES (1, 100), (2, 100)");
        }
        DB.execute(route, "CREATE TABLE t_oatr_evaluationitem_u (fdataid BIGINT NOT NULL, fuseorgid BIGINT NOT NULL)");
        DB.execute(route, "INSERT INTO t_oatr_evaluationitem_u VALUES (1, 100)");

        Map<String, Object> out = Runner.runTask(OATRTableCreateUseRegUpdateTask.class.getName(), "{}");
        // The second run must add nothing: afterwards each table holds rows 1 and 2 once, with the
        // missing row copied under org 100.
        Runner.runTask(OATRTableCreateUseRegUpdateTask.class.getName(), "{}");

        for (String table : new String[] {"t_oatr_evaluationitem", "t_oatr_evaluationscheme", "t_oatr_reviewouttool"}) {
            List<Map<String, Object>> rows = DB.query(route,
                    "SELECT fdataid, fuseorgid FROM " + table + "_u ORDER BY fdataid");
            assertEquals(2, rows.size(), table);
            assertEquals(1L, rows.get(0).get("fdataid"));
            assertEquals(2L, rows.get(1).get("fdataid"));
            assertEquals(100L, rows.get(1).get("fuseorgid"));
        }
        assertDisabled(out);
    }
}
