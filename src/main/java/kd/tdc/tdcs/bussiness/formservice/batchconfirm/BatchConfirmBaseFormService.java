/*
 * A form plugin hands two events to this class. callValidatorBeforeDoOperation intercepts the
 * operation and runs a validate-only pass first. callOperateCloseCallback runs the operation for
 * real once the confirm page closes with a confirmation. The two calls are linked by the
 * page-cache key batchconfirm_opkey, which holds the operate key between showing the page and
 * handling its callback. The isopcancel option variable marks the class's own re-invocations so
 * the interceptor lets them through.
 */
package kd.tdc.tdcs.bussiness.formservice.batchconfirm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Batch operation of a list with a confirmation page: the operation is first validated only; when some of the
 * selected rows fail, the subclass shows the confirm page, and on confirm the operation runs on the rows that
 * passed (the platform's validators skip the others).
 */
public abstract class BatchConfirmBaseFormService {

    /**
     * This class sets this option variable on every re-invocation: "1" for the validate-only pass
     * and "0" for the real run. Any non-empty value makes the interceptor return without
     * cancelling, which keeps it from recursing.
     */
    private static final String IS_OP_CANCEL = "isopcancel";
    /**
     * Page-cache key holding the operate key while a confirm page is open.
     */
    private static final String CONFIRM_OP_CACHE = "batchconfirm_opkey";

    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs,
            String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        if (!operateKey.equals(operate.getOperateKey())
                || HRStringUtils.isNotEmpty(operate.getOption().getVariableValue(IS_OP_CANCEL, null))) {
            return;
        }
        // The user's own invocation is always cancelled. Below, it is replaced by a validate-only
        // call and, if allowed, a fresh run.
        beforeDoOperationEventArgs.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        OperateOption validateOption = OperateOption.create();
        validateOption.setVariableValue(IS_OP_CANCEL, "1");
        validateOption.setVariableValue("onlyvalidate", "true");
        // The validate-only call reports errors per row without executing the operation.
        OperationResult result = listView.invokeOperation(operateKey, validateOption);
        int allRowsSize = listView.getSelectedRows().size();
        // Failed rows are counted by distinct primary key, because one row may produce several
        // messages. For example, messages on rows 7, 7 and 9 give failSize 2.
        int failSize = (int) result.getAllErrorOrValidateInfo().stream()
                .map(info -> String.valueOf(info.getPkValue())).distinct().count();
        if (failSize == 0) {
            // With no failures, the user's original option is reused with isopcancel set to "0",
            // so the operation runs once without another prompt.
            OperateOption option = operate.getOption();
            option.setVariableValue(IS_OP_CANCEL, "0");
            listView.invokeOperation(operateKey, option);
        } else if (failSize < allRowsSize
                && handleValidateResultForSomeFail(result, operate, allRowsSize, failSize, formPlugin)) {
            // Reached only when some but not all rows failed and the subclass returned true. The
            // confirm page must use the operate key as its close-callback action id, because
            // callOperateCloseCallback ignores any other id.
            formPlugin.getPageCache().put(CONFIRM_OP_CACHE, operateKey);
        } else {
            // Every row failed, or the subclass declined to confirm: the validation messages are
            // shown and nothing runs.
            listView.showOperationResult(result);
        }
    }

    @SuppressWarnings("unchecked")
    public void callOperateCloseCallback(ClosedCallBackEvent closedCallBackEvent, AbstractFormPlugin formPlugin) {
        String actionId = closedCallBackEvent.getActionId();
        IPageCache pageCache = formPlugin.getPageCache();
        if (!actionId.equals(pageCache.get(CONFIRM_OP_CACHE))) {
            return;
        }
        // The cache entry is removed first, so a second callback for the same page returns at the
        // check above.
        pageCache.remove(CONFIRM_OP_CACHE);
        IListView listView = (IListView) formPlugin.getView();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Missing return data, or an iscofirm value other than Boolean true, counts as cancel and
        // clears the list selection.
        if (returnData == null || !Boolean.TRUE.equals(returnData.get("iscofirm"))) {
            listView.clearSelection();
            return;
        }
        // A fresh option with isopcancel set to "0" makes the interceptor let this run through
        // without a second validation pass.
        OperateOption option = OperateOption.create();
        option.setVariableValue(IS_OP_CANCEL, "0");
        listView.invokeOperation(actionId, option);
    }

    /**
     * Called only when some but not all selected rows failed. Return true after opening a confirm
     * page whose action id is the operate key, or false to fall back to showing the errors.
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
            int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * Export hooks for the failure rows: a header list and row maps. The flow in this class never
     * calls them.
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
            FormOperate operate, AbstractFormPlugin formPlugin);
}
