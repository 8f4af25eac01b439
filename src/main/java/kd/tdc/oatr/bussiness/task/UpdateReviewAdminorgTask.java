/*
 * Scheduled task that backfills review data in four passes run in a fixed order. First, review
 * plans and review activities with no admin-org entry get the tenant root org. Next, review-object
 * error entries that have a type but no content get a message. Last, the ids of ended activities
 * are handed to the application service's updateReviewObjReviewResult. Each pass counts its
 * records and walks them in id-ordered pages of BATCH_MAXIMUM, using the largest id seen as the
 * next lower bound, inside one transaction per pass that is marked for rollback and rethrown on
 * any exception. A thrown exception stops the remaining passes; once all four return, the task
 * disables its own job and schedule.
 */
package kd.tdc.oatr.bussiness.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * <h1>修改管理中心为空的盘点单据，默认值为租户主结构</h1>
 */
public class UpdateReviewAdminorgTask extends AbstractTask {

    /**
     * Logs under the ReviewActivityApplicationService logger name, so this task's lines appear
     * under that class rather than this one.
     */
    private final static Log LOGGER = LogFactory.getLog(ReviewActivityApplicationService.class);
    /**
     * Page size for each id query and divisor for the batch count; with 25000 records a pass runs
     * 25000 / 10000 + 1 = 3 batches.
     */
    private final static int BATCH_MAXIMUM = 10000;

    // 数据集查询使用的算法标识，为类的全路径名
    public static final String ALGO_KEY = "kd.tdc.oatr.bussiness.task.UpdateReviewAdminorgTask";

    /**
     * These services come from the module's ServiceFactory once per task instance and serve the
     * activity and final-result passes.
     */
    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private final ReviewActivityService activityService = ServiceFactory.getService(ReviewActivityService.class);
    private final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Each pass returns true or throws; an exception ends execute before the later passes run,
        // so the task stays enabled and the next scheduled run repeats all four from the start.
        boolean isPlanUpdateSuccess = updateReviewPlans();
        boolean isActivityUpdateSuccess = updateReviewActivity();
        boolean isReviewObjUpdateSuccess = updateReviewObject();
        boolean isFinalReviewResultSuccess = updateReviewResultFinal();
        // No pass returns false, so this condition holds whenever control reaches it.
        if (isPlanUpdateSuccess && isActivityUpdateSuccess && isReviewObjUpdateSuccess && isFinalReviewResultSuccess) {
            // 全部更新成功，禁用定时任务
            disableTask();
        }
    }

    /**
     * 修改 盘点计划 管理中心为空的单据
     *
     * @return 全部批次处理完成返回true，失败时抛出异常
     */
    private boolean updateReviewPlans() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        // The unfiltered count only sizes the loop and the logs; the pages themselves are found by
        // id.
        int countPlan = serviceHelper.count(serviceHelper.getEntityName(), new QFilter[]{});
        int updateAllSize = 0;
        // The +1 adds a batch even when the count divides evenly: 20000 plans give 3 batches, the
        // last finding no ids, and 0 plans give 1 batch.
        int batchNum = countPlan / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans: {}, batchNum is {}", countPlan, batchNum);
        List<Long> ids = new ArrayList<>(Math.min(BATCH_MAXIMUM, countPlan));
        // Keyset cursor: each page asks for ids above the largest id already read, so pages
        // neither overlap nor rely on an offset.
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        // Read once and used as the default admin org for every plan changed in this pass.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // One transaction spans every batch of this pass, so a failure in any batch also discards
        // the saves of earlier batches.
        TXHandle tx = TX.required("UpdateReviewAdminorgTask.updateReviewPlans");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxId);
                // The previous page's data set is closed before the next is opened, keeping at
                // most one open; the finally block closes the last one.
                if (dataSet != null) {
                    dataSet.close();
                }
                // 查询符合条件的记录id
                dataSet = serviceHelper.queryDataSet(ALGO_KEY, "id", new QFilter[] {idFilter}, "id asc ", BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    // Ids arrive ascending, so maxId ends as the page's last id and becomes the
                    // next page's lower bound.
                    maxId = Math.max(id, maxId);
                }
                int dealCount = 0;
                DynamicObject[] reviewPlansAll = serviceHelper.loadDynamicObjectArray(ids.toArray());
                // Nothing loaded means the pages have run past the last plan; returning here still
                // runs the finally block but skips the updateAllSize log below.
                if (reviewPlansAll == null || reviewPlansAll.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewPlans : reviewPlansAll) {
                    boolean isModify = false;
                    dealCount++;
                    DynamicObjectCollection adminorgEntry = reviewPlans.getDynamicObjectCollection("adminorgentry");
                    // Only plans with no admin-org entry rows are changed; a plan with any row is
                    // left alone, so a rerun after success saves nothing.
                    if (HRCollUtil.isEmpty(adminorgEntry)) {
                        DynamicObject adminorgRow = adminorgEntry.addNew();
                        adminorgRow.set("adminorgvid", rootOrgId);
                        // The new row covers the root org with subordinate orgs included; on plan
                        // entries this flag is named adminorgincludesub.
                        adminorgRow.set("adminorgincludesub", true);
                        isModify = true;
                    }
                    if (isModify) {
                        updateDataList.add(reviewPlans);
                    }
                }
                if (!updateDataList.isEmpty()) {
                    // Only changed plans are saved, in one call per batch.
                    serviceHelper.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans#({}/{})reviewplans save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans#({}/{})reviewplans save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans#({}/{})reviewplans no data to be update", i, batchNum);
                }
                LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans#process reviewplans: {} / {}", dealCount, countPlan);
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewPlans#fail by reviewplans! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewPlans#fail by reviewplans! exception", exp);
            // Marking rollback before rethrowing makes the close in finally discard this pass's
            // work; rethrowing a plain Exception compiles only because the try body throws no
            // checked exceptions.
            tx.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            tx.close();
        }
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewPlans#reviewplans updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * 修改 盘点任务 管理中心为空的单据
     *
     * @return 全部批次处理完成返回true，失败时抛出异常
     */
    private boolean updateReviewActivity() {
        // The count comes from the query service and, as with plans, only sets how many pages are
        // tried.
        int countActivity = activityQueryService.countReviewActivity();
        int updateAllSize = 0;
        int batchNum = countActivity / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity: {}, batchNum is {}", countActivity, batchNum);
        List<Long> ids = new ArrayList<>(Math.min(BATCH_MAXIMUM, countActivity));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        TXHandle tx = TX.required("UpdateReviewAdminorgTask.updateReviewActivity");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    dataSet.close();
                }
                // 查询符合条件的记录id
                dataSet = activityQueryService.queryDataSet("id", new QFilter[] {idFilter}, "id asc ", BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    maxId = Math.max(id, maxId);
                }
                int dealCount = 0;
                // Full activity objects are loaded from the collected ids so their admin-org
                // header and entry can be read and set.
                DynamicObject[] reviewActivityAll = activityQueryService.queryReviewActivity(ids);
                if (reviewActivityAll == null || reviewActivityAll.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewActivity : reviewActivityAll) {
                    boolean isModify = false;
                    dealCount++;
                    DynamicObject adminorg = reviewActivity.getDynamicObject("adminorg");
                    // Header and entry are checked separately: an activity missing either is
                    // saved, and one missing both gets both filled.
                    if (HRObjectUtils.isEmpty(adminorg)) {
                        reviewActivity.set("adminorg", rootOrgId);
                        isModify = true;
                    }
                    DynamicObjectCollection adminorgEntry = reviewActivity.getDynamicObjectCollection("adminorgentry");
                    if (HRCollUtil.isEmpty(adminorgEntry)) {
                        DynamicObject adminorgRow = adminorgEntry.addNew();
                        adminorgRow.set("adminorgvid", rootOrgId);
                        // On activity entries the include-subordinates flag is named includesub,
                        // not adminorgincludesub as on plans.
                        adminorgRow.set("includesub", true);
                        isModify = true;
                    }
                    if (isModify) {
                        updateDataList.add(reviewActivity);
                    }
                }
                if (!updateDataList.isEmpty()) {
                    // Saves go through the domain ReviewActivityService rather than a base helper.
                    activityService.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity#({}/{})activity save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity#({}/{})activity save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity#({}/{})activity no data to be update", i, batchNum);
                }
                LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity#process activity: {} / {}", dealCount, countActivity);
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewActivity#fail by activity! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewActivity#fail by activity! exception", exp);
            // Same rollback-then-rethrow as the plan pass, which also keeps the two remaining
            // passes from running.
            tx.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            tx.close();
        }
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewActivity#activity updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * 补全 盘点对象 异常信息内容为空的分录
     *
     * @return 全部批次处理完成返回true，失败时抛出异常
     */
    private boolean updateReviewObject() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewobject");
        int countReviewObj = serviceHelper.count(serviceHelper.getEntityName(), new QFilter[]{});
        int updateAllSize = 0;
        int batchNum = countReviewObj / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject: {}, batchNum is {}", countReviewObj, batchNum);
        List<Long> ids = new ArrayList<>(Math.min(BATCH_MAXIMUM, countReviewObj));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        TXHandle tx = TX.required("UpdateReviewAdminorgTask.updateReviewObject");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    dataSet.close();
                }
                // 查询符合条件的记录id
                dataSet = serviceHelper.queryDataSet(ALGO_KEY, "id", new QFilter[] {idFilter}, "id asc ", BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    maxId = Math.max(id, maxId);
                }
                int dealCount = 0;
                DynamicObject[] reviewObjectAll = serviceHelper.loadDynamicObjectArray(ids.toArray());
                if (reviewObjectAll == null || reviewObjectAll.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewObject : reviewObjectAll) {
                    dealCount++;
                    // Objects with no error entries are skipped outright.
                    DynamicObjectCollection errorMsgEntry = reviewObject.getDynamicObjectCollection("errormsgentry");
                    if (HRCollUtil.isEmpty(errorMsgEntry)) {
                        continue;
                    }
                    boolean isModify = false;
                    for (DynamicObject entry : errorMsgEntry) {
                        String errorMsgType = entry.getString("errormsgtype");
                        // An entry is filled only when it has a type and its content is still
                        // empty; entries already filled stay untouched, so a second run changes
                        // nothing.
                        if (HRStringUtils.isEmpty(errorMsgType)) {
                            continue;
                        }
                        String errorMsg = entry.getString("errormsgcontent");
                        if (HRStringUtils.isNotEmpty(errorMsg)) {
                            continue;
                        }
                        // Known types get a fixed localized text looked up by resource key; for
                        // example, objNotPersonScope gets the text under
                        // ReviewActivityApplicationService_0, meaning no longer within the review
                        // personnel scope.
                        if ("objNotPersonScope".equals(errorMsgType)) {
                            entry.set("errormsgcontent", ResManager.getLocaleString("不再符合盘点人员适用范围", "ReviewActivityApplicationService_0", "tdc-oatr-business"));
                        } else if ("quit".equals(errorMsgType)) {
                            // quit : 已离职
                            entry.set("errormsgcontent", ResManager.getLocaleString("已离职", "CommUserQuitService_6", "tdc-oatr-mservice"));
                        } else if ("transfer".equals(errorMsgType)) {
                            // transfer : 已调动
                            entry.set("errormsgcontent", ResManager.getLocaleString("已调动", "CommUserTransferService_6", "tdc-oatr-mservice"));
                        } else {
                            // Any other type copies the entry's plain errormsgtxt field into the
                            // multilingual content as a LocaleString.
                            String errormsgtxt = entry.getString("errormsgtxt");
                            LocaleString localeString = new LocaleString(errormsgtxt);
                            entry.set("errormsgcontent", localeString);
                        }
                        // Set once any entry of the object is filled, so the object is added to
                        // the save list once however many entries changed.
                        isModify = true;
                    }
                    if (isModify) {
                        updateDataList.add(reviewObject);
                    }
                }
                if (!updateDataList.isEmpty()) {
                    serviceHelper.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#({}/{})reviewobject save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#({}/{})reviewobject save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#({}/{})reviewobject no data to be update", i, batchNum);
                }
                LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#process reviewobject: {} / {}", dealCount, countReviewObj);
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewObject#fail by reviewobject! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewObject#fail by reviewobject! exception", exp);
            tx.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            tx.close();
        }
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#reviewobject updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * 更新 已结束的任务下盘点对象的复核结果
     * @return 全部批次处理完成返回true，失败时抛出异常
     */
    private boolean updateReviewResultFinal() {
        // Only activities whose status equals the END code are handled; the same filter is applied
        // to the count and to every page, so the batch count matches the pages.
        QFilter statusFilter = new QFilter("activitystatus", "=", ActivityStatusEnum.END.getCode());
        int countActivity = activityQueryService.countReviewActivity(new QFilter[] {statusFilter});
        int batchNum = countActivity / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewResultFinal: {}, batchNum is {}", countActivity, batchNum);
        List<Long> ids = new ArrayList<>(Math.min(BATCH_MAXIMUM, countActivity));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        TXHandle tx = TX.required("UpdateReviewAdminorgTask.updateReviewResultFinal");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                // Clearing here gives each call below only the ids found on the current page.
                ids.clear();
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    dataSet.close();
                }
                // 查询符合条件的记录id
                dataSet = activityQueryService.queryDataSet("id", new QFilter[] {idFilter, statusFilter}, "id asc ", BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    maxId = Math.max(id, maxId);
                }
                // Work on the page's ended activities is delegated to the application service;
                // with 10000 ended activities the second of 2 batches finds no ids and passes an
                // empty list.
                reviewApplicationService.updateReviewObjReviewResult(ids);
                LOGGER.info("UpdateReviewAdminorgTask.updateReviewObject#({}/{})reviewobject save successfully!", i, batchNum);
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewObject#({}/{})reviewobject save fail", batchIndex, batchNum);
            LOGGER.error("UpdateReviewAdminorgTask.updateReviewResultFinal#fail by activity! exception", exp);
            // A failure here is marked for rollback and rethrown, so execute skips disableTask.
            tx.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            tx.close();
        }
        LOGGER.info("UpdateReviewAdminorgTask.updateReviewResultFinal# update success");
        return true;
    }

    /**
     * 禁用当前定时任务
     */
    private void disableTask(){
        // Fully qualified because the imported ServiceFactory is the module's own class with the
        // same simple name.
        ScheduleManager service = (ScheduleManager)kd.bos.service.ServiceFactory.getService(ScheduleManager.class);
        // taskId is the field inherited from AbstractTask; disabling both its job and its schedule
        // stops the scheduler from triggering this task again.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }

}
