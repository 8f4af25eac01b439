/*
 * Guards a list operation that finishes online calibration. Before the operation runs, it is
 * canceled and the selected calibration records are checked. The operation is then either
 * re-invoked at once or left to a modal page. Re-invocation carries the option variable isopcancel
 * set to "0", and that non-empty value lets callValidatorBeforeDoOperation pass the second call
 * through instead of validating again. Records are sorted into unchanged, changed with reason and
 * changed without reason, and six-column export rows are built for the pages. The confirm page
 * reports back through callOperateCloseCallback under finishCalibrateAction, which then invokes
 * actualfinishcalibrate.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;

public class OnlineCalibrationFinishFormService {

    /**
     * Action id that ties the confirm page opened by showValidateConfirmView to the branch in
     * callOperateCloseCallback; both places must use the same value.
     */
    private static final String FINISH_CALIBRATE_ACTION = "finishCalibrateAction";

    /**
     * Loads the calibration session whose number, name and calibratereason flag drive the
     * validation.
     */
    private final CalibrateSessionQueryService calSessionQueryService =
        ServiceFactory.getService(CalibrateSessionQueryService.class);

    /**
     * Loads the selected calibration records by their primary keys.
     */
    private final OnlineCalibrationQueryService calibrationQueryService =
        ServiceFactory.getService(OnlineCalibrationQueryService.class);

    /**
     * Column keys shared by each export row and by createExcelHeadData, so a row value lines up
     * with the matching Excel heading.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * Acts only when the event's operation key equals operateKey. An empty isopcancel marks a
     * first call, which is canceled so the check can decide whether and how the operation goes on.
     * A call already carrying isopcancel is left to proceed.
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey,
        AbstractFormPlugin formPlugin) {

        FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
        String opKey = operate.getOperateKey();

        if (!operateKey.equals(opKey)) {
            return;
        }

        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (HRStringUtils.isEmpty(isOpCancel)) {
            beforeDoOperationEventArgs.setCancel(true);
            validateOnlineCalibrationData(operate, formPlugin);
        }
    }

    /**
     * 回调校验结果确认页面触发的校验后操作
     */
    @SuppressWarnings("unchecked")
    public void callOperateCloseCallback(ClosedCallBackEvent closedCallBackEvent, AbstractFormPlugin formPlugin) {
        String actionId = closedCallBackEvent.getActionId();

        // 当为列表页面校验结果Excel展示确认页面类型回调才进入
        if (actionId.equals(FINISH_CALIBRATE_ACTION)) {
            Object eventReturnData = closedCallBackEvent.getReturnData();
            ListView listView = (ListView)formPlugin.getView();
            // No return data, or an empty map, means the page closed without a choice, so the
            // selection is cleared and nothing runs.
            if (eventReturnData == null) {
                listView.clearSelection();
                return;
            }

            Map<String, Object> returnData = (Map<String, Object>)eventReturnData;
            if (returnData.isEmpty()) {
                listView.clearSelection();
                return;
            }

            // A non-empty map must hold a boolean under iscofirm, since the cast unboxes it; when
            // it is false nothing is invoked and the selection stays.
            boolean isConfirm = (boolean)returnData.get("iscofirm");
            if (isConfirm) {
                // A fresh option with isopcancel "0" lets the before-operation check pass
                // actualfinishcalibrate through without validating again.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isopcancel", "0");
                listView.invokeOperation("actualfinishcalibrate", option);
            }
        }
    }

    /**
     * 校验完成校准的数据是否可以完成校准
     */
    private void validateOnlineCalibrationData(FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Primary keys are turned into Long through their string form, so any key whose text is a
        // number works.
        List<Long> pkIds = Arrays.stream(primaryKeyValues).map(value -> Long.valueOf(value.toString())).collect(Collectors.toList());
        Object sessionIdObj = listView.getFormShowParameter().getCustomParam("calSessionId");
        // With no selection or no calSessionId parameter the method returns. The caller has
        // already canceled the operation, so nothing runs and no page opens.
        if (CollectionUtils.isEmpty(pkIds) || sessionIdObj == null) {
            return;
        }
        DynamicObject calibrateSession =
            calSessionQueryService.getCalibrateSession(Long.parseLong(sessionIdObj.toString()));
        String sessionNumber = HRDyObjectPropUtil.getString(calibrateSession, "number");
        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        DynamicObject[] listedOnlineCalibrationOriginalData =
            this.calibrationQueryService.listOnlineCalibrationOriginalData(pkIds);
        int allCount = pkIds.size();
        int notCalibrateCount = 0;

        int calibratedCount = 0;
        int noReasonCount = 0;

        // exportData gets one row per record for the confirm page; noReasonExportData gets only
        // the rows of changed records that lack a reason, for the not-pass page.
        List<Map<String, Object>> exportData = Lists.newArrayListWithExpectedSize(allCount);
        List<Map<String, Object>> noReasonExportData = Lists.newArrayListWithExpectedSize(allCount);
        String yesName =
            ResManager.loadKDString("是", "OnlineCalibrationFinishFormService_0", "tdc-oatr-business", allCount);
        String noName =
            ResManager.loadKDString("否", "OnlineCalibrationFinishFormService_1", "tdc-oatr-business", allCount);
        String passTips = ResManager.loadKDString("无", "OnlineCalibrationFinishFormService_2", "tdc-oatr-business");
        String noReasonTips =
            ResManager.loadKDString("人员在校准会位置发生改变，但未填写校准原因。", "OnlineCalibrationFinishFormService_4",
                "tdc-oatr-business");
        for (DynamicObject calibrationOriginalDatum : listedOnlineCalibrationOriginalData) {
            String personName = calibrationOriginalDatum.getString("person.name");
            String personNumber = calibrationOriginalDatum.getString("person.number");
            Map<String, Object> exportDataItem = Maps.newHashMapWithExpectedSize(6);
            exportDataItem.put("number", sessionNumber);
            exportDataItem.put("name", sessionName);
            exportDataItem.put("personName", personName);
            exportDataItem.put("personNumber", personNumber);
            exportDataItem.put(EXCEL_IS_OPERABLE, yesName);
            exportDataItem.put(EXCEL_CANNOT_OPERATE_REASON, passTips);
            // A copy is added before the record is classified, so later changes made to
            // exportDataItem for a record without a reason reach only noReasonExportData; in
            // exportData each row keeps the yes value and the pass tip.
            exportData.add(new HashMap<>(exportDataItem));

            String calibrateResult = calibrationOriginalDatum.getString("calibrateresult");
            String calibrateReason = calibrationOriginalDatum.getString("calibratereason");
            String calibrateBefore = calibrationOriginalDatum.getString("calibratebefore");
            // An empty result, or one equal to calibratebefore, counts as unchanged whatever the
            // reason field holds.
            if (HRStringUtils.isEmpty(calibrateResult) || HRStringUtils.equals(calibrateResult, calibrateBefore)) {
                // 未校准或位置未发生改变
                notCalibrateCount++;
            } else {
                if (HRStringUtils.isNotEmpty(calibrateResult) && HRStringUtils.isEmpty(calibrateReason)) {
                    // 发生改变且没填写原因
                    exportDataItem.put(EXCEL_IS_OPERABLE, noName);
                    exportDataItem.put(EXCEL_CANNOT_OPERATE_REASON, noReasonTips);
                    noReasonExportData.add(exportDataItem);
                    noReasonCount++;
                } else {
                    // 发生改变且填写原因
                    calibratedCount++;
                }
            }
        }
        // Example: five records, with two unchanged, two changed with a reason and one changed
        // without. If the session's calibratereason is "1", the not-pass page lists the one row
        // and the operation stays canceled; otherwise the confirm page shows 5, 2, 2 and 1. The
        // else branch runs only when every record is changed and has a reason.
        if (notCalibrateCount != 0 || noReasonCount != 0) {
            String calibrateReasonMustInput = calibrateSession.getString("calibratereason");
            if (HRStringUtils.equals(calibrateReasonMustInput, "1") && noReasonCount != 0) {
                // The not-pass page gets no close callback, so it cannot resume the operation.
                this.showValidateNotPassView(formPlugin, noReasonCount, noReasonExportData);
            } else {
                this.showValidateConfirmView(formPlugin, allCount, notCalibrateCount, calibratedCount, noReasonCount,
                    exportData);
            }

        } else {
            // Reuses the canceled operation's own option and key with isopcancel now set, so the
            // second pass runs the operation without the check.
            OperateOption option = operate.getOption();
            option.setVariableValue("isopcancel", "0");
            listView.invokeOperation(operate.getOperateKey(), option);
        }
    }

    /**
     * 校验不通过，展示未填写校准原因的数据
     */
    private void showValidateNotPassView(AbstractFormPlugin formPlugin, int noPassNum,
        List<Map<String, Object>> noReasonData) {
        IListView listView = (IListView)formPlugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        // The %S conversion upper-cases its argument, which leaves the digit-only BASIC_ISO_DATE
        // text unchanged.
        String excelName = String.format(
            ResManager.loadKDString("完成校准确认数据_%S", "OnlineCalibrationFinishFormService_5", "tdc-oatr-business"),
            LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        List<HRExportHeadObject> headDataList = createExcelHeadData();

        formShowParameter.setCustomParam("excelname", excelName);
        formShowParameter.setCustomParam("headdatalist", headDataList);
        formShowParameter.setCustomParam("exportdatalist", noReasonData);
        // noPassNum equals the size of noReasonData, since each record without a reason adds
        // exactly one row and one count.
        formShowParameter.setCustomParam("noPassNum", String.valueOf(noPassNum));
        formShowParameter.setFormId("oatr_finishcalnopass");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listView.showForm(formShowParameter);
    }

    /**
     * 展示校验结果确认页面，写入各类人数的文本信息，确认后继续完成校准
     */
    private void showValidateConfirmView(AbstractFormPlugin formPlugin, int allNum, int notCalibrateCount,
        int calibratedCount, int noReasonCount, List<Map<String, Object>> exportData) {

        IListView listView = (IListView)formPlugin.getView();
        // The total fills the {0} placeholder, while the three group counts are passed as separate
        // number labels next to their texts.
        String allNumLbl = ResManager.loadKDString("已选择{0}人完成校准，其中：",
            "OnlineCalibrationFinishFormService_6",
            "tdc-oatr-business", allNum);
        String fitNumExtLbl = String.valueOf(notCalibrateCount);
        String fitExtLbl = ResManager.loadKDString("人在宫格地图所处位置未发生改变；",
            "OnlineCalibrationFinishFormService_7",
            "tdc-oatr-business");
        String fitNumLbl = String.valueOf(calibratedCount);
        String fitLbl = ResManager.loadKDString("人在宫格地图所处位置发生改变，已填写校准原因；",
            "OnlineCalibrationFinishFormService_8",
            "tdc-oatr-business");
        String noFitNumLbl = String.valueOf(noReasonCount);
        String noFitLbl =
            ResManager.loadKDString("人在宫格地图所处位置发生改变，未填写校准原因；", "OnlineCalibrationFinishFormService_9",
                "tdc-oatr-business");
        String finalLbl =
            ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "OnlineCalibrationFinishFormService_10", "tdc-oatr-business");
        String excelName = String.format(
            ResManager.loadKDString("完成校准确认数据_%S", "OnlineCalibrationFinishFormService_11", "tdc-oatr-business"),
            LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        List<HRExportHeadObject> headDataList = createExcelHeadData();

        FormShowParameter confirmPage = new FormShowParameter();
        confirmPage.getOpenStyle().setShowType(ShowType.Modal);
        confirmPage.setCustomParam("lbl_allnum", allNumLbl);
        confirmPage.setCustomParam("lbl_fitnumext", fitNumExtLbl);
        confirmPage.setCustomParam("lbl_fitext", fitExtLbl);
        confirmPage.setCustomParam("lbl_fitnum", fitNumLbl);
        confirmPage.setCustomParam("lbl_fit", fitLbl);
        confirmPage.setCustomParam("lbl_nofitnum", noFitNumLbl);
        confirmPage.setCustomParam("lbl_nofit", noFitLbl);
        confirmPage.setCustomParam("lbl_final", finalLbl);
        confirmPage.setCustomParam("excelname", excelName);
        confirmPage.setCustomParam("exportdatalist", exportData);
        confirmPage.setCustomParam("headdatalist", headDataList);
        // Closing this page calls back into the plugin with FINISH_CALIBRATE_ACTION, which is the
        // id callOperateCloseCallback matches before reading the returned map.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, FINISH_CALIBRATE_ACTION));
        // Each isShow flag is "1" when its group has at least one person and "0" otherwise.
        if (notCalibrateCount == 0) {
            confirmPage.setCustomParam("isShowExt", "0");
        } else {
            confirmPage.setCustomParam("isShowExt", "1");
        }

        if (calibratedCount == 0) {
            confirmPage.setCustomParam("isShowFit", "0");
        } else {
            confirmPage.setCustomParam("isShowFit", "1");
        }

        if (noReasonCount == 0) {
            confirmPage.setCustomParam("isShowNotFit", "0");
        } else {
            confirmPage.setCustomParam("isShowNotFit", "1");
        }
        confirmPage.setFormId("oatr_finishvaliconfirm");
        listView.showForm(confirmPage);
    }

    /**
     * Builds a fresh list of the six Excel headings in column order for each page. Each heading
     * key matches a key written into every export row.
     */
    private List<HRExportHeadObject> createExcelHeadData() {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(
            new HRExportHeadObject("number", ResManager.loadKDString("校准会编号", "OnlineCalibrationFinishFormService_12",
                "tdc-oatr-business")));
        headDatalist.add(
            new HRExportHeadObject("name", ResManager.loadKDString("校准会名称", "OnlineCalibrationFinishFormService_13",
                "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("personName",
            ResManager.loadKDString("姓名", "OnlineCalibrationFinishFormService_14", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("personNumber",
            ResManager.loadKDString("工号", "OnlineCalibrationFinishFormService_15", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
            ResManager.loadKDString("是否可完成校准", "OnlineCalibrationFinishFormService_16", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
            ResManager.loadKDString("不可完成原因", "OnlineCalibrationFinishFormService_17", "tdc-oatr-business")));
        return headDatalist;
    }

}
