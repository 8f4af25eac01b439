/*
 * Builds the confirmation dialog shown when a batch "start" operation on review plans passes
 * validation for only some of the selected rows. The dialog shows the total, passing and failing
 * counts with localized labels. It also shows a warning that starting cannot be undone, and offers
 * an Excel export. The export header and rows come from the two overrides, which delegate to
 * ReviewPlanOpExcelExportService, with rows built from a query of the selected plans. The page is
 * opened with a close callback tagged "start", so the calling plugin can act on the user's answer.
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

public class ReviewPlanBatchStartFormService extends BatchConfirmBaseFormService {

    /**
     * Fetched from ServiceFactory when the instance is created and used by both export overrides.
     */
    private final ReviewPlanOpExcelExportService excelExportService = ServiceFactory.getService(ReviewPlanOpExcelExportService.class);

    /**
     * This overrides the base class method even without the annotation, because its signature
     * matches. It runs only for partly failed validation, so 0 < failSize < allRowsSize is
     * expected.
     */
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();

        // 确认窗口的一些提示字段
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "ReviewPlanBatchStartFormService_0", "tdc-oatr-business", allRowsSize);
        // Passing rows are total minus failed. For example, 8 selected and 2 failed shows "6", and
        // noFitNumLbl shows "2".
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作启动", "ReviewPlanBatchStartFormService_1", "tdc-oatr-business");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "ReviewPlanBatchStartFormService_2", "tdc-oatr-business");
        // excel的名称。请使用String.format拼接
        String fileName = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String excelName = String.format(ResManager.loadKDString("盘点计划启动确认数据_%S","ReviewPlanBatchStartFormService_3",
                "tdc-oatr-business"), fileName);
        String finalLbl = ResManager.loadKDString("启动后计划将无法删除，该操作不可撤销，确定要继续吗？", "ReviewPlanBatchStartFormService_4", "tdc-oatr-business");

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        // 调用静态方法，返回一个准备好了的窗体对象
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(
                allNumLbl, fitNumLbl, fitLbl,
                noFitNumLbl, noFitLbl, finalLbl, excelName,
                exportDataList, headDataList
        );

        // The plugin receives "start" as the action id when the dialog closes, and that is how it
        // recognizes this confirmation.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "start"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchStartFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {

        String opKey = operate.getOperateKey();

        IListView listView = (IListView)operate.getView();
        // Together with the operation key, the list's bill form id tells the export service which
        // columns to build.
        String formId = listView.getBillFormId();

        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {

        IListView listView = (IListView)formPlugin.getView();
        // 取所有选中行的主键
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // The plans are loaded with only these fields, then handed with the operation result to
        // the export service, which builds the rows.
        DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate",new QFilter[]{qFilter});

        return excelExportService.createExcelExportData(operationResult, reviewPlans);
    }

}
