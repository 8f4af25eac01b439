/*
 * Drives the batch start, end and stop form services for review plans and activities through a
 * list view, as the list plugin would. Validator errors decide which of the three selected rows
 * pass. With some failing, the click is cancelled and a modal confirmation page shows counts,
 * labels and export rows. Confirming reruns the operation on only the passed rows, while closing
 * with no data clears the selection. With none failing the operation runs at once; with all
 * failing only the validator result is shown.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.BatchConfirmBaseFormService;

class BatchConfirmTest {

    /**
     * list() replaces the view, so shown forms and invoked operations start empty again after each
     * call.
     */
    private ListView view;
    private AbstractFormPlugin plugin;

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** The list plugin's page: rows 1-3 selected; the validators report the given (pk, message) pairs. */
    private void list(Object... failures) {
        view = new ListView();
        OperationResult result = new OperationResult();
        // Failures come as (pk, message) pairs, and a pk may repeat to give one row several
        // messages.
        for (int i = 0; i < failures.length; i += 2) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(failures[i]);
            info.setMessage((String) failures[i + 1]);
            result.addErrorInfo(info);
        }
        view.setValidatorResult(result);
        for (long id = 1; id <= 3; id++) {
            view.getSelectedRows().add(new ListSelectedRow(id));
        }
        plugin = new AbstractFormPlugin();
        plugin.setView(view);
    }

    /** The user clicks the operation: the list plugin hands beforeDoOperation to the service. */
    private BeforeDoOperationEventArgs click(String service, String opKey) {
        // The event is returned so a test can check whether the service cancelled the operation.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(
                new FormOperate(opKey, OperateOption.create(), view));
        ((BatchConfirmBaseFormService) ServiceFactory.getService(service)).callValidatorBeforeDoOperation(args, opKey, plugin);
        return args;
    }

    private void close(String service, String actionId, Object returnData) {
        ((BatchConfirmBaseFormService) ServiceFactory.getService(service))
                .callOperateCloseCallback(new ClosedCallBackEvent(plugin, actionId, returnData), plugin);
    }

    private FormOperate lastRun() {
        // The most recent operation the service invoked on the view.
        return view.getInvokedOperations().get(view.getInvokedOperations().size() - 1);
    }

    @Test
    void reviewPlansBatchStartConfirmsAndRunsOnThePassedRows() {
        Json.load("{\"oatr_reviewplans\": ["
                + "{\"id\": 1, \"number\": \"P1\", \"name\": \"Plan 1\", \"activitynum\": 2, \"planstatus\": \"A\","
                + " \"reviewyear\": \"2024-01-01\", \"startdate\": \"2024-01-01\", \"enddate\": \"2024-12-31\"},"
                + "{\"id\": 2, \"number\": \"P2\", \"name\": \"Plan 2\", \"activitynum\": 0, \"planstatus\": \"A\"},"
                + "{\"id\": 3, \"number\": \"P3\", \"name\": \"Plan 3\", \"activitynum\": 1, \"planstatus\": \"B\"}]}");
        // Row 3 fails twice but counts once among the failing rows, and its two messages are
        // joined by the line separator.
        list(3L, "计划已启动", 3L, "计划不在待开始状态");
        assertTrue(click("ReviewPlanBatchStartFormService", "start").isCancel());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals(ShowType.Modal, page.getOpenStyle().getShowType());
        assertEquals("操作确认", page.getCaption());
        assertEquals("start", page.getCloseCallBack().getActionId());
        assertEquals("共选择3条数据，其中：", page.getCustomParam("lbl_allnum"));
        assertEquals("2", page.getCustomParam("lbl_fitnum"));
        assertEquals("1", page.getCustomParam("lbl_nofitnum"));
        assertTrue(page.<String>getCustomParam("lbl_final").startsWith("启动后计划将无法删除"));
        assertTrue(page.<String>getCustomParam("excelname").startsWith("盘点计划启动确认数据_20"));
        assertEquals(8, page.<List<?>>getCustomParam("headdatalist").size());
        List<Map<String, Object>> rows = page.getCustomParam("exportdatalist");
        // Plan 1's review year prints as 2024 and its dates as start~end. Passing rows carry a
        // null reason, and plan 2, having no dates, prints empty fields.
        assertEquals("P1|Plan 1|2|待开始|2024|2024-01-01~2024-12-31|是|null", row(rows.get(0)));
        assertEquals("P2|Plan 2|0|待开始|||是|null", row(rows.get(1)));
        assertEquals("P3|Plan 3|1|进行中|||否|计划已启动" + System.lineSeparator() + "计划不在待开始状态", row(rows.get(2)));

        // Confirming reruns start with isopcancel 0 on rows 1 and 2 only.
        close("ReviewPlanBatchStartFormService", "start", Collections.singletonMap("iscofirm", true));
        assertEquals("start", lastRun().getOperateKey());
        assertEquals("0", lastRun().getOption().getVariableValue("isopcancel", null));
        assertArrayEquals(new Object[] {1L, 2L}, lastRun().getListSelectedData().getPrimaryKeyValues());

        // cancelled: the selection is cleared; end names its own callback
        click("ReviewPlanBatchEndFormService", "end");
        // The view was not rebuilt, so the end page is the second shown form.
        assertEquals("end", view.getShownForms().get(1).getCloseCallBack().getActionId());
        close("ReviewPlanBatchEndFormService", "end", null);
        assertTrue(view.getSelectedRows().isEmpty());
        // list() rebuilds the view, so the stop page is the first shown form again.
        list(3L, "计划已完成");
        click("ReviewPlanBatchStopFormService", "stop");
        assertEquals("stop", view.getShownForms().get(0).getCloseCallBack().getActionId());

        // none failing: runs at once on all; all failing: the validators' result is shown, no page
        list();
        click("ReviewPlanBatchStartFormService", "start");
        assertTrue(view.getShownForms().isEmpty());
        // No page is shown, and start runs on all three selected rows.
        assertEquals(3, lastRun().getListSelectedData().size());
        list(1L, "a", 2L, "b", 3L, "c");
        click("ReviewPlanBatchStartFormService", "start");
        assertTrue(view.getShownForms().isEmpty());
        // Every row failed, so only the validator result is shown.
        assertEquals(1, view.getShownResults().size());
    }

    /**
     * Joins the present fields with | in a fixed order and skips absent keys. One helper therefore
     * serves plan rows and activity rows, which carry different columns.
     */
    private static String row(Map<String, Object> row) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"number", "name", "activitynum", "planstatus", "reviewyear", "date",
                "createorg", "reviewtype", "activitystatus", "isoperable", "cannotoperatereason"}) {
            if (row.containsKey(key)) {
                text.append(text.length() == 0 ? "" : "|").append(row.get(key));
            }
        }
        return text.toString();
    }

    @Test
    void reviewActivitiesBatchStopConfirmsAndRunsOnThePassedRows() {
        Json.load("{\"bos_org\": [{\"id\": 100, \"name\": \"HQ\"}], \"oatr_reviewtype\": [{\"id\": 200, \"name\": \"Annual\"}],"
                + " \"oatr_reviewactivity\": ["
                + "{\"id\": 1, \"number\": \"A1\", \"name\": \"Act 1\", \"createorg\": 100, \"reviewtype\": 200,"
                + " \"activitystatus\": \"B\", \"startdate\": \"2024-03-01\", \"enddate\": \"2024-06-30\"},"
                + "{\"id\": 2, \"number\": \"A2\", \"name\": \"Act 2\", \"createorg\": 100, \"reviewtype\": 200, \"activitystatus\": \"A\"},"
                + "{\"id\": 3, \"number\": \"A3\", \"name\": \"Act 3\", \"createorg\": 100, \"reviewtype\": 200, \"activitystatus\": \"C\"}]}");
        // Only activity 3 fails, so stop shows a page with the same counts as the plan case but
        // its own final label.
        list(3L, "活动已完成");
        click("ReviewActivityBatchStopFormService", "stop");
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("stop|共选择3条数据，其中：|2|1|操作确认", page.getCloseCallBack().getActionId() + "|" + page.getCustomParam("lbl_allnum")
                + "|" + page.getCustomParam("lbl_fitnum") + "|" + page.getCustomParam("lbl_nofitnum") + "|" + page.getCaption());
        assertEquals("该操作不可撤销，请确认是否继续？", page.getCustomParam("lbl_final"));
        List<Map<String, Object>> rows = page.getCustomParam("exportdatalist");
        // Organisation and review type ids resolve to names, and activity 3, with no dates, prints
        // an empty date.
        assertEquals("A1|Act 1|2024-03-01~2024-06-30|HQ|Annual|进行中|是|null", row(rows.get(0)));
        assertEquals("A3|Act 3||HQ|Annual|已完成|否|活动已完成", row(rows.get(2)));

        close("ReviewActivityBatchStopFormService", "stop", Collections.singletonMap("iscofirm", true));
        assertEquals("stop", lastRun().getOperateKey());
        assertArrayEquals(new Object[] {1L, 2L}, lastRun().getListSelectedData().getPrimaryKeyValues());
        list(3L, "活动已完成");
        // Activity start and end also name their callbacks after the lower-case operation key.
        // Both clicks add pages to the same view, so the last page is checked each time.
        for (String op : new String[] {"Start", "End"}) {
            click("ReviewActivityBatch" + op + "FormService", op.toLowerCase());
            assertEquals(op.toLowerCase(), view.getShownForms().get(view.getShownForms().size() - 1).getCloseCallBack().getActionId());
        }
    }
}
