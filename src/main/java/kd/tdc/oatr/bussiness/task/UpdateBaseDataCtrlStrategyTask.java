/*
 * One-off job that moves evaluation items, evaluation schemes and review tool schemes with no
 * organisation onto the root organisation, and sets their control strategy to "5".
 * updateCtrlBaseData processes each entity in its own transaction, in pages of up to 10000 rows
 * ordered by id. The job and its schedule are disabled only when all three entities succeed;
 * otherwise both stay enabled.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;

/**
 * 修改主数据创建组织动态安全性为全局-任务
 */
public class UpdateBaseDataCtrlStrategyTask extends AbstractTask {

    private final Log LOGGER = LogFactory.getLog(UpdateBaseDataCtrlStrategyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // All three updates run even if an earlier one fails, because each result is stored before
        // the combined check.
        boolean isEvalItemSuccess = updateEvaluationItem();
        boolean isEvalSchemeSuccess = updateEvaluationScheme();
        boolean isToolSuccess = updateReviewToolScheme();
        if (isEvalItemSuccess && isEvalSchemeSuccess && isToolSuccess) {
            disableTask();
            LOGGER.info("UpdateBaseDataCtrlStrategyTask: disableTask");
        }
    }

    private boolean updateEvaluationItem() {
        return updateCtrlBaseData("oatr_evaluationitem");
    }

    private boolean updateEvaluationScheme() {
        return updateCtrlBaseData("oatr_evaluationscheme");
    }

    private boolean updateReviewToolScheme() {
        return updateCtrlBaseData("oatr_reviewtoolscheme");
    }


    private boolean updateCtrlBaseData(String entityName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Matches rows whose org is 0 or null.
        QFilter orgFilter = new QFilter("org", "=", 0L).or(new QFilter("org", "is null", null));
        int count = serviceHelper.count(serviceHelper.getEntityName(), new QFilter[]{orgFilter});
        int BATCH_MAXIMUM = 10000;
        // The page count comes from the count taken before the loop. 25000 rows give 25000 / 10000
        // + 1 = 3 pages, and exactly 20000 also give 3, with the last page empty.
        int batchNum = count / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateBaseDataCtrlStrategyTask#updateCtrlBaseData: {}, count is {}, batchNum is {}", entityName, count, batchNum);
        long maxId = 0L;
        // One transaction spans all pages of this entity, so a failure on any page rolls back the
        // pages already saved.
        final TXHandle tx = TX.required("UpdateBaseDataCtrlStrategyTask.updateCtrlBaseData.tx");
        // 根组织ID
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        Date currentDate = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        try {
            for (int i = 0; i < batchNum; ++i) {
                // Keyset paging: each page starts after the largest id of the previous page, and
                // saved rows no longer match orgFilter anyway.
                QFilter idFilter = new QFilter("id", ">", maxId);
                DynamicObject[] baseDataObjs = serviceHelper.query("id,ctrlstrategy,createorg,org,useorg,srccreateorg,modifier,modifytime",
                        new QFilter[]{idFilter, orgFilter},
                        "id asc",
                        BATCH_MAXIMUM);
                // An empty page changes nothing and leaves maxId as it is.
                if (baseDataObjs.length != 0) {
                    for (DynamicObject baseDataObj : baseDataObjs) {
                        baseDataObj.set("ctrlstrategy", "5");
                        baseDataObj.set("createorg", rootOrgId);
                        baseDataObj.set("org", rootOrgId);
                        baseDataObj.set("useorg", rootOrgId);
                        baseDataObj.set("srccreateorg", rootOrgId);

                        // Modifier and modify time are set to the running user and to one
                        // timestamp shared by the whole call.
                        baseDataObj.set("modifier", currUserId);
                        baseDataObj.set("modifytime", currentDate);

                    }
                    // In an id-ascending page, the last row holds the page's largest id.
                    maxId = HRDyObjectPropUtil.getId(baseDataObjs[baseDataObjs.length - 1]);
                    serviceHelper.save(baseDataObjs);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("UpdateBaseDataCtrlStrategyTask#updateCtrlBaseData {} exception", entityName, exception);
            // On any exception the transaction is marked for rollback and false is returned, which
            // keeps the job enabled. The finally block closes the transaction in both cases.
            tx.markRollback();
            return false;
        } finally {
            tx.close();
        }
        return true;
    }

    private void disableTask() {
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // The job and schedule ids are read from this run's task record.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
