/*
 * Turns review activity records and an operation result into header and row data for a
 * confirmation spreadsheet. createExcelHeadData returns six shared columns plus two verdict
 * columns chosen by operation key. createExcelExportData fills one map per activity under the same
 * keys. Each row's verdict depends on whether the operation result holds any error or validation
 * message for that activity's id. The two constants tie the verdict header columns to the row
 * keys.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

public class ReviewActivityOpExcelExportService {

    //是否可操作
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    //不可操作原因
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        // 16 here and 10 below are only initial capacities, not limits on the number of columns or
        // rows.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("编码", "ReviewActivityOpExcelExportService_0", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("名称", "ReviewActivityOpExcelExportService_1", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("createorg", ResManager.loadKDString("创建组织", "ReviewActivityOpExcelExportService_2", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("reviewtype", ResManager.loadKDString("盘点类型", "ReviewActivityOpExcelExportService_3", "tdc-oatr-business")));
        // "date" is not a stored field. Each row fills it by joining the start and end dates.
        headDatalist.add(new HRExportHeadObject("date", ResManager.loadKDString("盘点起止日期", "ReviewActivityOpExcelExportService_4", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("activitystatus", ResManager.loadKDString("活动状态", "ReviewActivityOpExcelExportService_5", "tdc-oatr-business")));
        // opKey must not be null, since equals is called on it. A key other than start, end or
        // stop gets only the six shared columns. Each branch adds the same two keys with different
        // captions.
        if (opKey.equals("start")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可启动", "ReviewActivityOpExcelExportService_6", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可启动原因", "ReviewActivityOpExcelExportService_7", "tdc-oatr-business")));
        }
        if (opKey.equals("end")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可完成", "ReviewActivityOpExcelExportService_8", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可完成原因", "ReviewActivityOpExcelExportService_9", "tdc-oatr-business")));
        }
        if (opKey.equals("stop")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可终止", "ReviewActivityOpExcelExportService_12", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可终止原因", "ReviewActivityOpExcelExportService_13", "tdc-oatr-business")));
        }
        return headDatalist;
    }

    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] activitys) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Messages are keyed by the record's primary key, parsed as a Long. When one record has
        // several messages, the merge function joins them with the platform line separator instead
        // of letting toMap throw on the duplicate key. For example, messages "A" and "B" for id 5
        // become "A", a line break, then "B".
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // One row is added per activity, in array order, whether that activity passed or failed.
        for (DynamicObject activity : activitys) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("number", activity.getString("number"));
            excelRowData.put("name", activity.getString("name"));
            // Every activity needs createorg and reviewtype set, because their names are read
            // without a null check.
            excelRowData.put("createorg", activity.getDynamicObject("createorg").getString("name"));
            excelRowData.put("reviewtype", activity.getDynamicObject("reviewtype").getString("name"));
            excelRowData.put("activitystatus", ActivityStatusEnum.getName(activity.getString("activitystatus")));
            // The range is written only when the start date is present, as start~end with each
            // date in yyyy-MM-dd. Without a start date the cell is an empty string.
            excelRowData.put("date", HRStringUtils.isEmpty(activity.getString("startdate")) ? "" :
                    HRDateTimeUtils.format(activity.getDate("startdate"), "yyyy-MM-dd")
                    + "~" + HRDateTimeUtils.format(activity.getDate("enddate"), "yyyy-MM-dd"));
            long billId = activity.getLong("id");
            // The primitive id is boxed to Long for this lookup, which matches the map's key type.
            String errorMessage = errorInfo.get(billId);
            // A row is marked "yes" only when no message exists for its id. In that case the
            // reason cell below holds null.
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ReviewActivityOpExcelExportService_10", "tdc-oatr-business")
                    : ResManager.loadKDString("否", "ReviewActivityOpExcelExportService_11", "tdc-oatr-business"));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
