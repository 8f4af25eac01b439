/*
 * When a batch stop on review plans passes validation for only part of the selected rows, this
 * builds and shows a confirmation page. It composes the localized count labels and asks
 * ReviewPlanOpExcelExportService for the column headers and the per-plan rows, then hands all of
 * these to ConfirmPageUtil. The rows come from re-reading the selected plans from oatr_reviewplans
 * and matching them to the validation messages in the operation result. Closing the page calls
 * back into the originating plugin under the action id stop.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.formservice.batchconfirm.ConfirmPageUtil;

/**
 * 描述: 盘点计划终止确认页请求Service
 */

public class ReviewPlanBatchStopFormService extends BatchConfirmBaseFormService {

    /**
     * Shared builder of header and row data: headers are chosen by operation key, and rows are
     * matched to validation messages by plan id.
     */
    private final ReviewPlanOpExcelExportService excelExportService
        = ServiceFactory.getService(ReviewPlanOpExcelExportService.class);

    public ReviewPlanBatchStopFormService() {
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult,
        FormOperate operate,
        int allRowsSize,
        int failSize,
        AbstractFormPlugin formPlugin) {
        // The plugin's view is expected to be a list view, or the cast throws a
        // ClassCastException; the view is needed to read the selection and to open the confirm
        // page.
        IListView listView = (IListView) formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：",
            "ReviewPlanBatchStopFormService_0",
            "tdc-oatr-business", allRowsSize);
        // Subtraction runs before concatenation, so 10 selected rows with 3 failing give the text
        // 7.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作终止",
            "ReviewPlanBatchStopFormService_1",
            "tdc-oatr-business");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过",
            "ReviewPlanBatchStopFormService_2",
            "tdc-oatr-business");
        // The date is stamped as yyyyMMdd digits, so the uppercasing %S conversion leaves it
        // unchanged.
        String excelName = String.format(ResManager.loadKDString("盘点计划终止确认数据_%S",
            "ReviewPlanBatchStopFormService_3",
            "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("终止后盘点计划将无法修改且无法被盘点活动引用，"
            + " 该操作不可撤销，确定要继续吗？",
            "ReviewPlanBatchStopFormService_4",
            "tdc-oatr-business");
        // 表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 组装导出数据
        List<Map<String, Object>> exportDataList =
            createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(
            allNumLbl,
            fitNumLbl,
            fitLbl,
            noFitNumLbl,
            noFitLbl,
            finalLbl,
            excelName,
            exportDataList,
            headDataList);
        // The callback is registered on the originating plugin under the action id stop, which is
        // the id it receives when the page closes.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "stop"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",
            "ReviewPlanBatchStopFormService_5",
            "tdc-oatr-business"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opKey = operate.getOperateKey();
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        FormOperate operate,
        AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();

        // Ids come from the list selection rather than from the operation result, so both passing
        // and failing plans are exported.
        List<Long> pkIds = listView.getSelectedRows()
            .stream()
            .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
            .collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Loads the plan fields that feed the export columns.
        DynamicObject[] reviewPlans = hrBaseServiceHelper.query(
            "number,name,activitynum,planstatus,reviewyear,startdate,enddate",
            new QFilter[]{qFilter});
        return excelExportService.createExcelExportData(operationResult, reviewPlans);
    }

}
