/*
 * Turns a batch operation on review plans into the header list and row maps of a confirmation
 * spreadsheet. Headers and rows share the same keys: six columns describing each plan, plus an
 * operable flag and a reason column. createExcelHeadData adds the last two only for the operation
 * keys start, end and stop, with wording to match each. createExcelExportData always fills both,
 * deriving them from the validation messages in an OperationResult, matched to each plan by id.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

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
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 描述: 盘点计划批量操作 确认数据导出Service
 */

public class ReviewPlanOpExcelExportService {

    /**
     * Key shared by the header and every row for the yes/no operable column, so each cell lines up
     * with its header.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    public ReviewPlanOpExcelExportService() {
    }

    public List<HRExportHeadObject> createExcelHeadData(String opKey, String formId) {

        // The six plan columns come first, using the same keys the row maps use.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        // 编码
        headDatalist.add(new HRExportHeadObject("number",
            ResManager.loadKDString("编码",
                "ReviewOpExcelExportService_0",
                "tdc-oatr-business")));
        // 名称
        headDatalist.add(new HRExportHeadObject("name",
            ResManager.loadKDString("名称",
                "ReviewOpExcelExportService_1",
                "tdc-oatr-business")));
        // 活动数量
        headDatalist.add(new HRExportHeadObject("activitynum",
            ResManager.loadKDString("活动数量",
                "ReviewOpExcelExportService_2",
                "tdc-oatr-business")));
        // 计划状态
        headDatalist.add(new HRExportHeadObject("planstatus",
            ResManager.loadKDString("计划状态", "ReviewOpExcelExportService_3",
                "tdc-oatr-business")));
        // 计划年度
        headDatalist.add(new HRExportHeadObject("reviewyear",
            ResManager.loadKDString("计划年度",
                "ReviewOpExcelExportService_4",
                "tdc-oatr-business")));
        // 起止日期
        headDatalist.add(new HRExportHeadObject("date",
            ResManager.loadKDString("起止日期",
                "ReviewOpExcelExportService_5",
                "tdc-oatr-business")));
        // 是否可启动
        if (opKey.equals("start")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可启动",
                    "ReviewOpExcelExportService_6",
                    "tdc-oatr-business")));
            // 不可启动原因
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可启动原因",
                    "ReviewOpExcelExportService_7",
                    "tdc-oatr-business")));
        }
        // 是否可完成
        if (opKey.equals("end")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可完成",
                    "ReviewOpExcelExportService_8",
                    "tdc-oatr-business")));
            // 不可完成原因
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可完成原因",
                    "ReviewOpExcelExportService_9",
                    "tdc-oatr-business")));
        }
        // Any other operation key gets no operable or reason column, though the rows still carry
        // both values.
        if (opKey.equals("stop")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可终止",
                    "ReviewOpExcelExportService_12",
                    "tdc-oatr-business")));
            // 不可终止原因
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可终止原因",
                    "ReviewOpExcelExportService_13",
                    "tdc-oatr-business")));
        }
        return headDatalist;
    }

    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        DynamicObject[] reviewPlans) {
        // 校验失败的数据明细
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Indexes messages by plan id. A plan with several messages gets them joined by the
        // platform line separator, so toMap never fails on a duplicate key; for example, messages
        // A and B on id 100 become A, a newline, then B.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream()
            .collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                    IOperateInfo::getMessage,
                    (v1, v2) -> v1 + System.lineSeparator() + v2));

        // 导出数据
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // One row per plan read from the database, whether or not it failed validation.
        for (DynamicObject reviewPlan : reviewPlans) {
            // An empty year or start date leaves its cell blank; otherwise the year shows as yyyy
            // and the range as start~end in yyyy-MM-dd. Because + binds tighter than the
            // conditional, the whole range is the else branch.
            Map<String, Object> excelRowData = new HashMap<>(16);
            // 编码
            excelRowData.put("number", reviewPlan.getString("number"));
            // 名称
            excelRowData.put("name", reviewPlan.getString("name"));
            //活动数量
            excelRowData.put("activitynum", reviewPlan.getString("activitynum"));
            // 计划状态
            excelRowData.put("planstatus", PlanStatusEnum.getName(reviewPlan.getString("planstatus")));
            // 计划年度
            excelRowData.put("reviewyear",
                HRStringUtils.isEmpty(reviewPlan.getString("reviewyear"))
                    ? ""
                    : HRDateTimeUtils.format(reviewPlan.getDate("reviewyear"),
                    "yyyy"));
            // 起止日期
            excelRowData.put("date",
                HRStringUtils.isEmpty(reviewPlan.getString("startdate"))
                    ? ""
                    : HRDateTimeUtils.format(reviewPlan.getDate("startdate"),
                        "yyyy-MM-dd")
                    + "~"
                    + HRDateTimeUtils.format(reviewPlan.getDate("enddate"),
                    "yyyy-MM-dd"));
            // This id links the plan to its messages; the map key is the Long parsed from each
            // message's pk value.
            long billId = reviewPlan.getLong("id");
            // The lookup yields null for a plan with no messages; the operable cell reads 是 when
            // the message is empty and 否 otherwise, and the reason cell gets the message as is.
            String errorMessage = errorInfo.get(billId);
            // 是否可操作
            excelRowData.put(EXCEL_IS_OPERABLE,
                HRStringUtils.isEmpty(errorMessage)
                    ? ResManager.loadKDString("是",
                        "ReviewOpExcelExportService_10",
                        "tdc-oatr-business")
                    : ResManager.loadKDString("否",
                        "ReviewOpExcelExportService_11",
                        "tdc-oatr-business"));
            // 不可操作原因
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON,errorMessage);
            exportData.add(excelRowData);

        }

        // Rows keep the order of the given plan array.
        return exportData;
    }

}
