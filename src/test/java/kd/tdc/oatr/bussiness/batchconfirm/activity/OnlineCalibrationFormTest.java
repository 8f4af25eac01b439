package kd.tdc.oatr.bussiness.batchconfirm.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.base.Strings;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;

/** Finishing calibration from the list and the online calibration page. */
class OnlineCalibrationFormTest {

    /**
     * Session 200 is in progress with calibratereason '1'; session 201 has status C.
     */
    @BeforeEach
    void seed() {
        Store.reset();
        load("{'oatr_reviewtype': [{'id': 9, 'name': '年度盘点'}],"
                + "'oatr_reviewactivity': [{'id': 100, 'number': 'A-1', 'name': '2024盘点', 'activitystatus': 'B', 'reviewtype': 9}],"
                + "'oatr_calibratesession': [{'id': 200, 'name': 'S200', 'number': 'CS-1', 'reviewactivity': 100,"
                + " 'calibratestatus': 'B', 'calibratereason': '1', 'calibratepersonnum': 2},"
                + "{'id': 201, 'reviewactivity': 100, 'calibratestatus': 'C'}],"
                + "'hrpi_person': [{'id': 5001, 'number': 'E1', 'name': '张三'}, {'id': 5002, 'number': 'E2', 'name': '李四'}]}");
    }

    static void load(String json) {
        Json.load(json.replace('\'', '"'));
    }

    /**
     * The page reads the activity and session ids as strings from its custom parameters.
     */
    static <T extends FormView> AbstractFormPlugin plugin(T view, long sessionId) {
        view.getFormShowParameter().setCustomParam("activityId", "100");
        view.getFormShowParameter().setCustomParam("calSessionId", String.valueOf(sessionId));
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        return plugin;
    }

    static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    static PersonCardInfo card(String number, String afterCard, String reason) {
        PersonCardInfo card = new PersonCardInfo();
        card.setPersonNumber(number);
        card.setPersonName("");
        card.setCalibratePath(new CalibratePathInfo());
        card.getCalibratePath().setAfterCard(afterCard);
        card.setCalibrated(true);
        card.setReason(reason);
        return card;
    }

    @Test
    void finishCalibrationChecksReasonsThenConfirms() {
        // Row 401 keeps its result; row 402 changes it without a reason.
        load("{'oatr_onlinecalibration': [{'id': 401, 'calibratesession': 200, 'person': 5001, 'calibrateresult': 'G2-稳定', 'calibratebefore': 'G2-稳定'},"
                + "{'id': 402, 'calibratesession': 200, 'person': 5002, 'calibrateresult': 'G6-新星', 'calibratebefore': 'G2-稳定'}]}");
        ListView view = new ListView();
        AbstractFormPlugin plugin = plugin(view, 200);
        view.getSelectedRows().add(new ListSelectedRow(401L));
        view.getSelectedRows().add(new ListSelectedRow(402L));
        OnlineCalibrationFinishFormService service = ServiceFactory.getService(OnlineCalibrationFinishFormService.class);
        Runnable click = () -> {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("finishcalibrate", OperateOption.create(), view));
            service.callValidatorBeforeDoOperation(args, "finishcalibrate", plugin);
            assertTrue(args.isCancel());
        };

        // With session 200's calibratereason '1', the changed row without a reason fails, and a
        // page listing that one row is shown.
        click.run();
        FormShowParameter noPass = lastShown(view);
        assertEquals("oatr_finishcalnopass", noPass.getFormId());
        assertEquals("1", noPass.getCustomParam("noPassNum"));
        Map<String, Object> noPassRow = noPass.<List<Map<String, Object>>>getCustomParam("exportdatalist").get(0);
        assertEquals("E2", noPassRow.get("personNumber"));
        assertEquals("CS-1", noPassRow.get("number"));
        assertEquals("否", noPassRow.get("isoperable"));

        DynamicObject session = Store.get("oatr_calibratesession", 200L);
        // With calibratereason '0', the same selection reaches the confirmation page.
        session.set("calibratereason", "0");
        Store.put(session);
        click.run();
        FormShowParameter confirm = lastShown(view);
        assertEquals("oatr_finishvaliconfirm", confirm.getFormId());
        assertEquals("1/0/1", confirm.getCustomParam("lbl_fitnumext") + "/" + confirm.getCustomParam("lbl_fitnum") + "/"
                + confirm.getCustomParam("lbl_nofitnum"));
        // In this case each show flag is 1 exactly where its count above is non-zero.
        assertEquals("1/0/1", confirm.getCustomParam("isShowExt") + "/" + confirm.getCustomParam("isShowFit") + "/"
                + confirm.getCustomParam("isShowNotFit"));
        Map<String, Object> returned = new HashMap<>();
        returned.put("iscofirm", true);
        service.callOperateCloseCallback(new ClosedCallBackEvent(plugin, confirm.getCloseCallBack().getActionId(), returned), plugin);
        FormOperate run = view.getInvokedOperations().get(0);
        // Confirming runs the separate actualfinishcalibrate operation, not finishcalibrate.
        assertEquals("actualfinishcalibrate", run.getOperateKey());
        assertEquals("0", run.getOption().getVariableValue("isopcancel", null));

        // Both rows now carry a reason, so no page is added and finishcalibrate runs at once.
        load("{'oatr_onlinecalibration': [{'id': 401, 'calibratesession': 200, 'calibrateresult': 'G6-新星', 'calibratereason': 'r'},"
                + "{'id': 402, 'calibratesession': 200, 'calibrateresult': 'G6-新星', 'calibratereason': 'r'}]}");
        click.run();
        assertEquals(2, view.getShownForms().size());
        assertEquals("finishcalibrate", view.getInvokedOperations().get(1).getOperateKey());
    }

    @Test
    void onlineCalibrationPageValidatesSavesAndShows() {
        // Object 301 is status F; 302 has no calibration row. 303 and 304 break length limits, 305
        // is hidden by a data rule, and only 306 passes.
        load("{'oatr_reviewgroup': [{'id': 7, 'reviewactivity': 100, 'entryentity': [{'collaborator': 1}]}],"
                + "'oatr_reviewobject': [{'id': 301, 'reviewactivity': 100, 'personboid': 5001, 'person': 5001, 'reviewstatus': 'F'},"
                + "{'id': 302, 'reviewactivity': 100, 'personboid': 5002, 'person': 5002, 'reviewstatus': 'C'},"
                + "{'id': 303, 'reviewactivity': 100, 'personboid': 5003, 'person': 5003, 'reviewstatus': 'C'},"
                + "{'id': 304, 'reviewactivity': 100, 'personboid': 5004, 'person': 5004, 'reviewstatus': 'C'},"
                + "{'id': 305, 'reviewactivity': 100, 'personboid': 5005, 'person': 5005, 'reviewstatus': 'C'},"
                + "{'id': 306, 'reviewactivity': 100, 'personboid': 5006, 'person': 5006, 'reviewstatus': 'C'}],"
                + "'oatr_onlinecalibration': [{'id': 401, 'calibratesession': 200, 'person': 5001},"
                + "{'id': 403, 'calibratesession': 200, 'person': 5003}, {'id': 404, 'calibratesession': 200, 'person': 5004},"
                + "{'id': 405, 'calibratesession': 200, 'person': 5005},"
                + "{'id': 406, 'calibratesession': 200, 'person': 5006, 'calibratebefore': 'G2-稳定'}]}");
        // User 1, the group's collaborator, may not see person 5005's calibration row.
        PermissionServiceHelper.setDataRule(1L, "oatr_onlinecalibration", new QFilter("person.id", "!=", 5005L));
        OnlineCalibrationFormService service = ServiceFactory.getService(OnlineCalibrationFormService.class);
        FormView view = new FormView();
        // Session 201 is not in progress, so saving is refused before any card is checked.
        AbstractFormPlugin plugin = plugin(view, 201);

        service.showCalibrateErrorMsg(service.validateCalibrate(plugin), "保存", plugin);
        assertEquals("校准会状态必须是“进行中”才能保存。", view.getNotifications().get(0));

        view.getFormShowParameter().setCustomParam("calSessionId", "200");
        Map<String, PersonCardInfo> cards = new HashMap<>();
        cards.put("5001", card("E1", "新星(G6)", null));
        cards.put("5002", card("E2", "新星(G6)", null));
        // "长"×120 + "(G6)" is stored as "G6-" plus 120 characters, 123 in all, past the 120 limit.
        cards.put("5003", card("E3", Strings.repeat("长", 120) + "(G6)", null));
        // 256 characters against a 255 limit.
        cards.put("5004", card("E4", "新星(G6)", Strings.repeat("因", 256)));
        cards.put("5005", card("E5", "新星(G6)", null));
        cards.put("5006", card("E6", "新星(G6)", "业绩突出"));
        Map<String, String> messages = service.validateCalibratePerson(cards, plugin);
        assertEquals("E1盘点对象已终止盘点，请刷新页面。", messages.get("5001"));
        assertEquals("E2盘点对象已不存在，无法继续操作。", messages.get("5002"));
        assertEquals("字段“校准结果”输入长度超出限定范围[0,120]。", messages.get("5003"));
        assertEquals("字段“校准原因”输入长度超出限定范围[0,255]。", messages.get("5004"));
        assertEquals("你没有“修改”、“在线校准”的数据规则权限，请联系管理员。", messages.get("5005"));
        // Cards that fail are removed from the map passed in, so only 5006 is left to save.
        assertEquals("[5006]", cards.keySet().toString());

        service.updateCalibrationInfo(cards, plugin);
        // The "name(number)" card text is stored as "number-name".
        assertEquals("G6-新星", Store.get("oatr_onlinecalibration", 406L).getString("calibrateresult"));
        // Saving the one card writes one business data row.
        assertEquals(1, Store.rows("oatr_businessdatalist").size());

        service.showValidateResult(messages, plugin);
        FormShowParameter result = lastShown(view);
        assertEquals("bos_operationresult", result.getFormId());
        // The title counts the five failed people.
        assertEquals("5人的校准结果保存失败。", result.getCustomParam("title"));
        assertEquals(false, result.getCustomParam("hasMore"));
        // The full messages are kept in the page cache under "operationresult".
        assertTrue(plugin.getPageCache().get("operationresult").contains("盘点对象已终止盘点"));

        service.setReviewActivityInfo(plugin);
        String labels = "";
        for (String key : new String[] {"name", "number", "type", "activity", "status", "calibratepersonnum", "adjustnum"}) {
            labels += ((Label) view.getControl(key)).getText() + "|";
        }
        // Name from the session, number and name from the activity, status of session 200, and its
        // calibratepersonnum of 2.
        assertEquals("S200|A-1|年度盘点|2024盘点|进行中|2|1|", labels);
    }
}
