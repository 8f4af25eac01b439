/*
 * Builds the confirmation popup for the batch "end" operation on review activities, given the
 * number of selected rows and the number that failed. handleValidateResultForSomeFail assembles
 * localized count labels and a dated Excel file name. It then calls createExcelHeadData and
 * createExcelExportData, which both delegate to the shared ReviewActivityOpExcelExportService.
 * ConfirmPageUtil turns all of this into the page that is shown. The plugin's view must be an
 * IListView, because both the selected rows and the popup go through it.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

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

public class ReviewActivityBatchEndFormService extends BatchConfirmBaseFormService {

    /**
     * Both builders below share this one service, so the column keys in the header match the keys
     * in each row map.
     */
    private final ReviewActivityOpExcelExportService excelExportService = ServiceFactory.getService(ReviewActivityOpExcelExportService.class);

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "ReviewActivityBatchEndFormService_0", "tdc-oatr-business", allRowsSize);
        // The passing count is total minus failures. For example, 10 selected with 3 failing gives
        // "7" here and "3" for noFitNumLbl.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作完成", "ReviewActivityBatchEndFormService_1", "tdc-oatr-business");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "ReviewActivityBatchEndFormService_2", "tdc-oatr-business");
        // BASIC_ISO_DATE renders today as eight digits (year, month, day) with no separators. %S
        // upper-cases its argument, which leaves digits unchanged.
        String excelName = String.format(ResManager.loadKDString("盘点活动完成确认数据_%S", "ReviewActivityBatchEndFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewActivityBatchEndFormService_4", "tdc-oatr-business");

        // 生成excel数据
        List<HRExportHeadObject> headDataList = this.createExcelHeadData(operate);
        // The rows cover every selected activity, passing or failing. Failing rows are marked
        // using the messages in operationResult.
        List<Map<String, Object>> exportDataList = this.createExcelExportData(operationResult, operate, formPlugin);

        // 生成弹出页面
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
            finalLbl, excelName, exportDataList, headDataList);
        // "end" is the action id that the plugin receives when this popup closes, so it must stay
        // in step with what the plugin checks for.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "end"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewActivityBatchEndFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        // Returns true once the popup has been shown; the user's answer comes back later through
        // the close callback.
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opKey = operate.getOperateKey();
        // The operation key decides which two verdict columns are appended after the six shared
        // ones.
        return excelExportService.createExcelHeadData(opKey);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();

        // Each selected primary key is read through toString and parsed as a Long, so every key
        // must be numeric.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
            .collect(Collectors.toList());

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Only these fields are loaded. The export service reads createorg and reviewtype as
        // referenced objects and uses their names.
        DynamicObject[] activitys = hrBaseServiceHelper.query("number,name,createorg,reviewtype,activitystatus,startdate,enddate",
            new QFilter[] {qFilter});
        return excelExportService.createExcelExportData(operationResult, activitys);
    }
}
