/*
 * Migrates stored talent-map configuration JSON from an older layout to the one that carries a
 * "defaultMap" section, for review activities, activity templates, calibration sessions and review
 * results, then switches off its own schedule. Each of the four passes pages through its records
 * by ascending id in batches, skips records whose JSON is empty or already has "defaultMap", and
 * builds a parameter map from the record. It then rewrites the JSON through
 * updateOldMapDataToNewMapData and saves only the batch's changed records inside that pass's own
 * transaction. The per-card dimension cache is an instance field, so it is shared by the activity,
 * template and session passes.
 */
package kd.tdc.oatr.bussiness.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityTplQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewDimensionQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.CommonComboInfo;
import kd.tdc.oatr.common.bo.talentmap.DefaultMapInfo;
import kd.tdc.oatr.common.bo.talentmap.GridTemplateInfo;
import kd.tdc.oatr.common.bo.talentmap.PersonCardDimInfo;
import kd.tdc.oatr.common.bo.talentmap.ReferStrategyInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.TalentMapStrategyEnum;

public class UpdateTalentMapTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ReviewActivityApplicationService.class);

    /**
     * Upper bound on rows read per page and the divisor used to work out how many pages each pass
     * runs.
     */
    private static final int BATCH_MAXIMUM = 10000;

    /**
     * Domain and query services come from the module's ServiceFactory once per task instance and
     * are reused by every batch.
     */
    private final ReviewActivityQueryService activityQueryService =
            ServiceFactory.getService(ReviewActivityQueryService.class);
    private final ReviewActivityTplQueryService activityTplQueryService =
            ServiceFactory.getService(ReviewActivityTplQueryService.class);
    private final ReviewDimensionQueryService reviewDimensionQueryService =
            ServiceFactory.getService(ReviewDimensionQueryService.class);
    private final ReviewActivityService activityService =
            ServiceFactory.getService(ReviewActivityService.class);
    private final ReviewActivityTemplateService activityTplService =
            ServiceFactory.getService(ReviewActivityTemplateService.class);
    private final CalibrateSessionQueryService calSessionQueryService =
            ServiceFactory.getService(CalibrateSessionQueryService.class);
    private final CalibrateSessionService calibrateSessionService =
            ServiceFactory.getService(CalibrateSessionService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The passes run in a fixed order, each committing or rolling back its own transaction, so
        // a failure in a later pass leaves the earlier passes' saved changes in place.
        boolean isActivitySuccess = updateActivity();
        boolean isActTplSuccess = updateActivityTpl();
        boolean isSessionSuccess = updateSession();
        boolean isReviewResultSuccess = updateReviewResult();
        // Each update method either returns true or rethrows, so the job and schedule are disabled
        // only after all four passes finish without an exception.
        if (isActivitySuccess && isActTplSuccess && isSessionSuccess && isReviewResultSuccess) {
            disableTask();
        }
    }

    private boolean updateReviewResult() {
        // Unlike the other passes, review results are read straight from the "tdcs_reviewresult"
        // entity through a base helper rather than through a dedicated query service.
        HRBaseServiceHelper reviewResultHelper = new HRBaseServiceHelper("tdcs_reviewresult");
        // The empty filter array counts every row of the entity, and that count sizes both the
        // page count and the id list.
        int countReviewResult = reviewResultHelper.count(reviewResultHelper.getEntityName(), new QFilter[]{});
        int updateAllSize = 0;
        // for循环的次数
        int batchNum = countReviewResult / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateTalentMapTask#countReviewResult: {}, batchNum is {}", countReviewResult, batchNum);

        List<Long> idList = new ArrayList<>(Math.min(BATCH_MAXIMUM, countReviewResult));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        int dealCount = 0;
        // Opens or joins a required transaction, so every batch saved in this pass commits or
        // rolls back as one unit when the handle is closed.
        TXHandle reviewResultTXHandle = TX.required("UpdateTalentMapTask.reviewResultTXHandle");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                // Keyset paging: each query resumes after the highest id seen so far, and it
                // relies on the "id asc" order and the row limit below.
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    // Only one id DataSet stays open at a time; the last one is closed in the
                    // finally block.
                    dataSet.close();
                }
                dataSet =reviewResultHelper.queryDataSet("UpdateTalentMapTask.updateReviewResult", "id", new QFilter[]{idFilter}, "id asc ",BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    idList.add(id);
                    maxId = Math.max(id, maxId);
                }
                QFilter filter = new QFilter("id", "in", idList);
                DynamicObject[] reviewResultObjs=  reviewResultHelper.query("id,xdimname,ydimname,positionnumber,gridmap_tag", new QFilter[] {filter});
                // No loaded records ends the pass early with success; the finally block still
                // closes the DataSet and the transaction.
                if (reviewResultObjs == null || reviewResultObjs.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewResult : reviewResultObjs) {
                    dealCount++;

                    String mapConfigStr = reviewResult.getString("gridmap_tag");
                    if (HRStringUtils.isEmpty(mapConfigStr)) {
                        continue;
                    }
                    Map oldMapConfigMap = SerializationUtils.fromJsonString(mapConfigStr, Map.class);
                    // A "defaultMap" key marks JSON already in the new layout, so a rerun leaves
                    // such records untouched.
                    if (oldMapConfigMap.containsKey("defaultMap")) {
                        LOGGER.info("UpdateTalentMapTask#reviewResult id: {}, no need to update.", HRDyObjectPropUtil.getId(reviewResult));
                        continue;
                    }

                    // Review results always get fixed defaults, because nothing is read from the
                    // record itself.
                    Map<String, Object> updateParams = getUpdateParamsFromReviewResult();
                    TalentMapConfigInfo talentMapConfigInfo = updateOldMapDataToNewMapData(mapConfigStr, updateParams);

                    updateDataList.add(reviewResult);
                    reviewResult.set("gridmap_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                }
                if (!updateDataList.isEmpty()) {
                    reviewResultHelper.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateTalentMapTask#({}/{})reviewResult save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateTalentMapTask#({}/{})reviewResult save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateTalentMapTask#({}/{})reviewResult no data to be update", i, batchNum);
                }
            }
        } catch (Exception exp) {
            // batchIndex is copied before any work in each iteration, so this log names the page
            // that was being processed when the failure happened.
            LOGGER.error("UpdateTalentMapTask#fail by reviewResult! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateTalentMapTask#fail by reviewResult! exception", exp);
            // The rollback is marked before rethrowing, so closing the handle in finally discards
            // this pass's saves and execute never reaches disableTask.
            reviewResultTXHandle.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            reviewResultTXHandle.close();
            LOGGER.info("UpdateTalentMapTask#process actTpl: {} / {}", dealCount, countReviewResult);
        }
        LOGGER.info("UpdateTalentMapTask#reviewResult updateAllSize : {}", updateAllSize);
        return true;
    }

    private boolean updateSession() {
        // Calibration sessions follow the same page, convert and save loop as review results, but
        // read and write the "talentmapconfig_tag" field and take per-card dimensions and axes
        // from the session.
        int countCalibrateSession = calSessionQueryService.countCalibrateSession();
        int updateAllSize = 0;
        // for循环的次数
        int batchNum = countCalibrateSession / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateTalentMapTask#countCalibrateSession: {}, batchNum is {}", countCalibrateSession, batchNum);

        List<Long> idList = new ArrayList<>(Math.min(BATCH_MAXIMUM, countCalibrateSession));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        int dealCount = 0;
        TXHandle sessionTXHandle = TX.required("UpdateTalentMapTask.sessionTXHandle");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = calSessionQueryService.queryDataSet("id", new QFilter[]{idFilter}, "id asc ",BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    idList.add(id);
                    maxId = Math.max(id, maxId);
                }
                // Full session objects are loaded by id list after the id page is read, because
                // the id DataSet only carries the "id" column.
                DynamicObject[] calibrateSessionObjs = calSessionQueryService.listCalibrateSession(idList);
                if (calibrateSessionObjs == null || calibrateSessionObjs.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject calibrateSession : calibrateSessionObjs) {
                    dealCount++;

                    String mapConfigStr = calibrateSession.getString("talentmapconfig_tag");
                    if (HRStringUtils.isEmpty(mapConfigStr)) {
                        continue;
                    }
                    Map oldMapConfigMap = SerializationUtils.fromJsonString(mapConfigStr, Map.class);
                    if (oldMapConfigMap.containsKey("defaultMap")) {
                        continue;
                    }

                    // Session parameters are built per record from its per-card dimensions and
                    // axis dimensions, while the other settings are fixed defaults.
                    Map<String, Object> updateParams = getUpdateParamsFromCalibrateSession(calibrateSession);
                    TalentMapConfigInfo talentMapConfigInfo = updateOldMapDataToNewMapData(mapConfigStr, updateParams);

                    updateDataList.add(calibrateSession);
                    calibrateSession.set("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
                }
                if (!updateDataList.isEmpty()) {
                    // Only records whose JSON was rewritten are passed to the session service's
                    // save.
                    calibrateSessionService.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateTalentMapTask#({}/{})updateCalibrateSession save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateTalentMapTask#({}/{})updateCalibrateSession save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateTalentMapTask#({}/{})updateCalibrateSession no data to be update", i, batchNum);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateTalentMapTask#fail by updateCalibrateSession! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateTalentMapTask#fail by updateCalibrateSession! exception", exp);
            sessionTXHandle.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            sessionTXHandle.close();
            LOGGER.info("UpdateTalentMapTask#process actTpl: {} / {}", dealCount, countCalibrateSession);
        }
        LOGGER.info("UpdateTalentMapTask#updateCalibrateSession updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * Activity templates keep their map settings in the "talentmapentry" entry rows, so the
     * conversion runs per entry row and the template counts as updated if any one row changed.
     */
    private boolean updateActivityTpl() {
        int countActivityTpl = activityTplQueryService.countReviewActTpl();
        int updateAllSize = 0;
        // for循环的次数
        int batchNumTpl = countActivityTpl / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateTalentMapTask#countActivityTpl: {}, batchNum is {}", countActivityTpl, batchNumTpl);

        List<Long> idsTpl = new ArrayList<>(Math.min(BATCH_MAXIMUM, countActivityTpl));
        long maxIdTpl = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        int dealCount = 0;
        TXHandle actTplTXHandle = TX.required("UpdateTalentMapTask.actTplTXHandle");
        try {
            for (int i = 0; i < batchNumTpl; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxIdTpl);
                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = activityTplQueryService.queryDataSet("id", new QFilter[]{idFilter}, "id asc ",BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    idsTpl.add(id);
                    maxIdTpl = Math.max(id, maxIdTpl);
                }
                DynamicObject[] reviewActTplAll = activityTplQueryService.queryReviewActTpl(idsTpl);
                if (reviewActTplAll == null || reviewActTplAll.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewActTpl : reviewActTplAll) {
                    dealCount++;

                    // A template with no entry rows has nothing to convert and is left out of the
                    // save list.
                    DynamicObjectCollection talentMapEntry = reviewActTpl.getDynamicObjectCollection("talentmapentry");
                    if (talentMapEntry == null || talentMapEntry.size() == 0) {
                        continue;
                    }
                    // The template entity key makes the reference-strategy section visible in the
                    // converted JSON, see isFromTemplate.
                    boolean isUpdate = dealTalentMapEntry("oatr_reviewactivitytpl",talentMapEntry);
                    if (isUpdate) {
                        updateDataList.add(reviewActTpl);
                    }
                }
                if (!updateDataList.isEmpty()) {
                    // The whole queried array goes to save, while the size and the logged ids
                    // cover only the templates whose entries changed.
                    activityTplService.save(reviewActTplAll);
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateTalentMapTask#({}/{})actTpl save successfully! updateData size : {}", i, batchNumTpl, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateTalentMapTask#({}/{})actTpl save successfully! updateDataId are : {}", i, batchNumTpl, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateTalentMapTask#({}/{})actTpl no data to be update", i, batchNumTpl);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateTalentMapTask#fail by actTpl! batch number is ({}/{})", batchIndex, batchNumTpl);
            LOGGER.error("UpdateTalentMapTask#fail by actTpl! exception", exp);
            actTplTXHandle.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            actTplTXHandle.close();
            LOGGER.info("UpdateTalentMapTask#process actTpl: {} / {}", dealCount, countActivityTpl);
        }
        LOGGER.info("UpdateTalentMapTask#actTpl updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * Review activities use the same entry-row conversion as templates, but pass the activity
     * entity key, so the reference strategy is stored as not visible.
     */
    private boolean updateActivity() {
        int countActivity = activityQueryService.countReviewActivity();
        int updateAllSize = 0;
        int batchNum = countActivity / BATCH_MAXIMUM + 1;
        LOGGER.info("UpdateTalentMapTask#countReviewActivity: {}, batchNum is {}", countActivity, batchNum);

        List<Long> ids = new ArrayList<>(Math.min(BATCH_MAXIMUM, countActivity));
        long maxId = 0L;
        int batchIndex = 0;
        DataSet dataSet = null;
        int dealCount = 0;
        TXHandle activityTXHandle = TX.required("UpdateTalentMapTask.activityTXHandle");
        try {
            for (int i = 0; i < batchNum; i++) {
                batchIndex = i;
                QFilter idFilter = new QFilter("id", ">", maxId);
                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = activityQueryService.queryDataSet("id", new QFilter[]{idFilter}, "id asc ",BATCH_MAXIMUM);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    ids.add(id);
                    maxId = Math.max(id, maxId);
                }
                DynamicObject[] reviewActivityAll = activityQueryService.queryReviewActivity(ids);
                if (reviewActivityAll == null || reviewActivityAll.length == 0) {
                    return true;
                }
                List<DynamicObject> updateDataList = new ArrayList<>(BATCH_MAXIMUM);
                for (DynamicObject reviewActivity : reviewActivityAll) {
                    dealCount++;

                    DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");
                    if (talentMapEntry == null || talentMapEntry.size() == 0) {
                        continue;
                    }
                    boolean isUpdate = dealTalentMapEntry("oatr_reviewactivity", talentMapEntry);
                    if (isUpdate) {
                        updateDataList.add(reviewActivity);
                    }
                }
                if (!updateDataList.isEmpty()) {
                    // Only the activities whose entry rows were rewritten are saved.
                    activityService.save(updateDataList.toArray(new DynamicObject[0]));
                    int size = updateDataList.size();
                    updateAllSize += size;
                    LOGGER.info("UpdateTalentMapTask#({}/{})activity save successfully! updateData size : {}", i, batchNum, size);
                    List<String> updateIds = updateDataList.stream().map(data -> data.getString("id")).collect(Collectors.toList());
                    LOGGER.info("UpdateTalentMapTask#({}/{})activity save successfully! updateDataId are : {}", i, batchNum, SerializationUtils.toJsonString(updateIds));
                } else {
                    LOGGER.info("UpdateTalentMapTask#({}/{})activity no data to be update", i, batchNum);
                }
            }
        } catch (Exception exp) {
            LOGGER.error("UpdateTalentMapTask#fail by activity! batch number is ({}/{})", batchIndex, batchNum);
            LOGGER.error("UpdateTalentMapTask#fail by activity! exception", exp);
            activityTXHandle.markRollback();
            throw exp;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            activityTXHandle.close();
            LOGGER.info("UpdateTalentMapTask#process activity: {}/{}", dealCount, countActivity);
        }
        LOGGER.info("UpdateTalentMapTask#activity updateAllSize : {}", updateAllSize);
        return true;
    }

    /**
     * Rewrites each qualifying entry row's "talentmapconfig_tag" in place on the loaded object, so
     * the caller persists the change by saving the parent record; the method returns whether at
     * least one row was rewritten.
     */
    private boolean dealTalentMapEntry(String entityId, DynamicObjectCollection talentMapEntry) {
        boolean isUpdate = false;
        for (DynamicObject talentMap : talentMapEntry) {
            String mapConfigStr = talentMap.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(mapConfigStr)) {
                // 空数据，不用更新
                continue;
            }
            Map oldMapConfigMap = SerializationUtils.fromJsonString(mapConfigStr, Map.class);
            if (oldMapConfigMap.containsKey("defaultMap")) {
                // 已经是新数据了，不用更新
                continue;
            }
            // Parameters are read from this entry row, so rows of the same parent can end up with
            // different settings.
            Map<String, Object> updateParams = getUpdateParamsFromTalentMap(entityId, talentMap);
            TalentMapConfigInfo talentMapConfigInfo = updateOldMapDataToNewMapData(mapConfigStr, updateParams);
            if (!isUpdate) {
                isUpdate = true;
            }
            talentMap.set("talentmapconfig_tag", SerializationUtils.toJsonString(talentMapConfigInfo));
        }
        return isUpdate;
    }

    /**
     * Copies the entry row's settings into the key set the set* converters read: default-map flag
     * and lock, reference strategy and its visibility, grid template id, name and lock, per-card
     * dimension ids and lock, and the x and y axis dimension ids.
     */
    private Map<String, Object> getUpdateParamsFromTalentMap(String entityId, DynamicObject talentMap) {
        Map<String, Object> updateParams = Maps.newHashMapWithExpectedSize(16);
        boolean isDefaultMap = talentMap.getBoolean("isdefaultmap");
        boolean isDefaultMapLock = talentMap.getBoolean("isdefaultmaplock");
        updateParams.put("isdefaultmap", isDefaultMap);
        updateParams.put("isdefaultmaplock", isDefaultMapLock);
        String referStrategy = talentMap.getString("referstrategy");
        boolean isVisible = isFromTemplate(entityId);
        updateParams.put("referstrategy", referStrategy);
        updateParams.put("referStrategyVisible", isVisible);
        DynamicObject gridTemplate = talentMap.getDynamicObject("gridtemplate");
        boolean isGridTemplateLock = talentMap.getBoolean("isgridtemplatelock");
        // A missing grid template is stored as empty strings rather than null, because
        // setGridTemplateInfo passes these values through unchanged.
        String gridTplId = HRDyObjectPropUtil.getString(gridTemplate, "id");
        String gridName = HRDyObjectPropUtil.getName(gridTemplate);
        updateParams.put("gridTplId", HRStringUtils.isEmpty(gridTplId) ? "" : gridTplId);
        updateParams.put("gridTplName", HRStringUtils.isEmpty(gridName) ? "" : gridName);
        updateParams.put("isgridtemplatelock", isGridTemplateLock);
        DynamicObjectCollection perCardDims = talentMap.getDynamicObjectCollection("percarddim");
        if (CollectionUtils.isEmpty(perCardDims)) {
            updateParams.put("perCardDimsId", new ArrayList<Long>(0));
        } else {
            // Per-card dimensions are a multi-select collection, and each element's
            // "fbasedataid_id" holds the referenced dimension id; the list keeps the collection's
            // order, and that order sets the order of dimensions in the JSON.
            List<Long> perCardDimIds = perCardDims.stream().map(perCardDim -> perCardDim.getLong("fbasedataid_id")).collect(Collectors.toList());
            updateParams.put("perCardDimsId", perCardDimIds);
        }
        boolean isPerCardDimLock = talentMap.getBoolean("ispercarddimlock");
        updateParams.put("ispercarddimlock", isPerCardDimLock);
        DynamicObject xAxisDim = talentMap.getDynamicObject("xaxisdim");
        DynamicObject yAxisDim = talentMap.getDynamicObject("yaxisdim");
        // An unset axis dimension becomes an empty id instead of null.
        updateParams.put("xaxisdim", xAxisDim == null ? "" : xAxisDim.getString("id"));
        updateParams.put("yaxisdim", yAxisDim == null ? "" : yAxisDim.getString("id"));
        return updateParams;
    }

    /**
     * Sessions have no template settings of their own, so default-map, strategy, grid template and
     * lock values are fixed, with ADJUST_ALL as the strategy; only per-card dimensions and axes
     * come from the record.
     */
    private Map<String, Object> getUpdateParamsFromCalibrateSession(DynamicObject calibrateSession) {
        Map<String, Object> updateParams = Maps.newHashMapWithExpectedSize(16);
        updateParams.put("isdefaultmap", false);
        updateParams.put("isdefaultmaplock", false);
        updateParams.put("referstrategy", TalentMapStrategyEnum.ADJUST_ALL.getNumber());
        updateParams.put("referStrategyVisible", false);
        updateParams.put("gridTplId", "");
        updateParams.put("gridTplName", "");
        updateParams.put("isgridtemplatelock", false);
        DynamicObjectCollection perCardDims = calibrateSession.getDynamicObjectCollection("percarddim");
        if (CollectionUtils.isEmpty(perCardDims)) {
            updateParams.put("perCardDimsId", new ArrayList<Long>(0));
        } else {
            List<Long> perCardDimIds = perCardDims.stream().map(perCardDim -> perCardDim.getLong("fbasedataid_id")).collect(Collectors.toList());
            updateParams.put("perCardDimsId", perCardDimIds);
        }
        updateParams.put("ispercarddimlock", false);
        DynamicObject xAxisDim = calibrateSession.getDynamicObject("xaxisdim");
        DynamicObject yAxisDim = calibrateSession.getDynamicObject("yaxisdim");
        updateParams.put("xaxisdim", xAxisDim == null ? "" : xAxisDim.getString("id"));
        updateParams.put("yaxisdim", yAxisDim == null ? "" : yAxisDim.getString("id"));
        return updateParams;
    }

    /**
     * Every key is a fixed default, so every converted review result gets the same sections except
     * for the carried-over JSON content and grid blocks.
     */
    private Map<String, Object> getUpdateParamsFromReviewResult() {
        Map<String, Object> updateParams = Maps.newHashMapWithExpectedSize(16);
        updateParams.put("isdefaultmap", false);
        updateParams.put("isdefaultmaplock", false);
        updateParams.put("referstrategy", TalentMapStrategyEnum.ADJUST_ALL.getNumber());
        updateParams.put("referStrategyVisible", false);
        updateParams.put("gridTplId", "");
        updateParams.put("gridTplName", "");
        updateParams.put("isgridtemplatelock", false);
        updateParams.put("perCardDimsId", new ArrayList<Long>(0));
        updateParams.put("ispercarddimlock", false);
        updateParams.put("xaxisdim", "");
        updateParams.put("yaxisdim", "");
        return updateParams;
    }

    /**
     * Reads the old JSON straight into the new config type, so fields shared by both layouts carry
     * over, and the set* steps then overwrite the default-map, strategy, grid template, per-card
     * and axis sections and fill in block numbers. An empty string gives null, though every caller
     * skips empty JSON before calling.
     */
    private TalentMapConfigInfo updateOldMapDataToNewMapData(String oldMapConfigStr, Map<String, Object> updateParams) {
        if (HRStringUtils.isEmpty(oldMapConfigStr)) {
            return null;
        }
        TalentMapConfigInfo newMapConfigInfo = SerializationUtils.fromJsonString(oldMapConfigStr, TalentMapConfigInfo.class);
        setDefaultMap(newMapConfigInfo, updateParams);
        setReferStrategy(newMapConfigInfo, updateParams);
        setGridTemplateInfo(newMapConfigInfo, updateParams);
        setPerCardDimInfo(newMapConfigInfo, updateParams);
        setAxisNameAndValue(newMapConfigInfo, updateParams);
        setGridCustomNumber(newMapConfigInfo);
        return newMapConfigInfo;
    }

    private void setDefaultMap(TalentMapConfigInfo newMapConfigInfo, Map<String, Object> updateParams) {
        // The casts need Boolean values under these keys; all three parameter builders put
        // primitive booleans, which autobox to Boolean.
        boolean isDefaultMap = (Boolean) updateParams.getOrDefault("isdefaultmap", false);
        boolean isDefaultMapLock = (Boolean) updateParams.getOrDefault("isdefaultmaplock", false);
        DefaultMapInfo defaultMapInfo = new DefaultMapInfo();
        defaultMapInfo.setValue(isDefaultMap);
        defaultMapInfo.setLock(isDefaultMapLock);
        newMapConfigInfo.setDefaultMap(defaultMapInfo);
    }

    private void setReferStrategy(TalentMapConfigInfo newMapConfigInfo, Map<String, Object> updateParams) {
        String referStrategy = (String) updateParams.getOrDefault("referstrategy", TalentMapStrategyEnum.ADJUST_ALL.getNumber());
        // The lock icon is shown only for the ADJUST_UNLOCK strategy; for example, ADJUST_ALL
        // yields false.
        boolean isLockIconVisible = HRStringUtils.equals(referStrategy, TalentMapStrategyEnum.ADJUST_UNLOCK.getNumber());
        boolean isVisible = (Boolean) updateParams.getOrDefault("referStrategyVisible", false);
        newMapConfigInfo.setLockIconVisible(isLockIconVisible);
        ReferStrategyInfo referStrategyInfo = new ReferStrategyInfo();
        // A null strategy is written as an empty number, but the display name is still looked up
        // from the raw value.
        referStrategyInfo.setNumber(HRStringUtils.isEmpty(referStrategy) ? "" : referStrategy);
        referStrategyInfo.setName(TalentMapStrategyEnum.getValueByNumber(referStrategy));
        referStrategyInfo.setVisible(isVisible);
        // The help text is loaded through ResManager by resource key and project, so it follows
        // the platform's language resources.
        referStrategyInfo.setHelpText(ResManager.loadKDString("允许调整：活动引用后，可基于模板自由调整参数。\r\n仅可调整未锁定条件：活动引用后，仅可基于模板调整未锁定参数。\r\n不允许调整：活动完全引用模板配置，不可调整。", "ReviewTalentMapPlugin_8", "tdc-oatr-formplugin"));
        // The combo options list every strategy constant in declaration order, each as number plus
        // display value, whatever strategy is currently selected.
        TalentMapStrategyEnum[] strategyEnums = TalentMapStrategyEnum.values();
        CommonComboInfo[] strategyTypeInfos = new CommonComboInfo[strategyEnums.length];
        for (int i = 0; i < strategyEnums.length; i++) {
            TalentMapStrategyEnum strategyEnum = strategyEnums[i];
            CommonComboInfo strategyInfo = new CommonComboInfo();
            strategyInfo.setValue(strategyEnum.getNumber());
            strategyInfo.setName(strategyEnum.getValue());
            strategyTypeInfos[i] = strategyInfo;
        }
        referStrategyInfo.setStrategyTypeInfos(strategyTypeInfos);
        newMapConfigInfo.setReferStrategy(referStrategyInfo);
    }

    private void setGridTemplateInfo(TalentMapConfigInfo newMapConfigInfo, Map<String, Object> updateParams) {
        String tplId = (String) updateParams.getOrDefault("gridTplId", "");
        String tplName = (String) updateParams.getOrDefault("gridTplName", "");
        boolean isGridTemplateLock = (Boolean) updateParams.getOrDefault("isgridtemplatelock", false);
        GridTemplateInfo gridTemplateInfo = new GridTemplateInfo();
        gridTemplateInfo.setId(tplId);
        gridTemplateInfo.setName(tplName);
        gridTemplateInfo.setLock(isGridTemplateLock);
        newMapConfigInfo.setGridTemplate(gridTemplateInfo);
    }

    /**
     * Cache of review dimension objects by id, kept for the task instance's lifetime so that each
     * dimension is queried at most once across all records and passes.
     */
    private final Map<Long, DynamicObject> dimensionData = new HashMap<>(16);

    private void setPerCardDimInfo(TalentMapConfigInfo newMapConfigInfo, Map<String, Object> updateParams) {
        // The unchecked cast expects a List of Long, which is what the parameter builders put
        // under "perCardDimsId".
        List<Long> perCardDimsIdList = (List<Long>) updateParams.getOrDefault("perCardDimsId", new ArrayList<>());
        boolean isPerCardDimLock = (Boolean) updateParams.getOrDefault("ispercarddimlock", false);

        PersonCardDimInfo personCardDimInfo = new PersonCardDimInfo();
        // With no per-card dimensions the JSON gets an empty array rather than null.
        CommonComboInfo[] dimensions = new CommonComboInfo[0];
        if (!CollectionUtils.isEmpty(perCardDimsIdList)) {
            dimensions = new CommonComboInfo[perCardDimsIdList.size()];
            Set<Long> existsDimIds = dimensionData.keySet();
            // 只查询尚未缓存的维度
            List<Long> queryDimIds = new ArrayList<>(perCardDimsIdList);
            // Ids already cached are removed before the query; for example, with ids [1, 2, 3] and
            // 2 cached, only [1, 3] are fetched.
            queryDimIds.removeAll(existsDimIds);
            List<DynamicObject> perCardDimObjs = reviewDimensionQueryService.getReviewDimensions(queryDimIds);
            for (DynamicObject perCardDimObj : perCardDimObjs) {
                dimensionData.put(perCardDimObj.getLong("id"), perCardDimObj);
            }
            for (int i = 0; i < perCardDimsIdList.size(); i++) {
                // Array slots follow the position of the id in the input list; an id with no
                // loaded dimension leaves its slot null.
                DynamicObject perCardDim = dimensionData.get(perCardDimsIdList.get(i));
                if (perCardDim != null) {
                    CommonComboInfo perDimension = new CommonComboInfo();
                    perDimension.setValue(String.valueOf(HRDyObjectPropUtil.getId(perCardDim)));
                    perDimension.setName(HRDyObjectPropUtil.getName(perCardDim));
                    dimensions[i] = perDimension;
                }
            }
        }

        personCardDimInfo.setDimensions(dimensions);
        personCardDimInfo.setLock(isPerCardDimLock);
        personCardDimInfo.setHelpText(ResManager.loadKDString("其他维度将作为标签呈现在校准人员卡片。", "ReviewTalentMapPlugin_9", "tdc-oatr-formplugin"));
        newMapConfigInfo.setPerCardDim(personCardDimInfo);
    }

    private void setAxisNameAndValue(TalentMapConfigInfo newMapConfigInfo, Map<String, Object> updateParams) {
        // Requires the old JSON to have produced non-null x and y axis objects, since their ids
        // are set without a null check.
        AxisInfo xAxisInfo = newMapConfigInfo.getxAxisInfo();
        String xAxisDimId = (String) updateParams.getOrDefault("xaxisdim", "");
        // Only the dimension id is replaced; the axis's other deserialized fields stay as they
        // were.
        xAxisInfo.setId(xAxisDimId);
        // 这里不需要添加维度值
        xAxisInfo.setAxisInfos(new CommonComboInfo[]{});
        AxisInfo yAxisInfo = newMapConfigInfo.getyAxisInfo();
        String yAxisDimId = (String) updateParams.getOrDefault("yaxisdim", "");
        yAxisInfo.setId(yAxisDimId);
        // 这里不需要添加维度值
        yAxisInfo.setAxisInfos(new CommonComboInfo[]{});
    }

    /**
     * Gives every grid block with a blank custom number its standard number; for example, a block
     * numbered "A1" with an empty custom number gets "A1". A missing grid or an empty block list
     * is left as it is.
     */
    private void setGridCustomNumber(TalentMapConfigInfo newMapConfigInfo) {
        GridConfigInfo gridData = newMapConfigInfo.getGridData();
        if (gridData != null) {
            List<GridBlockInfo> gridBlocks = gridData.getGridBlocks();
            if (CollectionUtils.isEmpty(gridBlocks)) {
                return;
            }
            for (GridBlockInfo gridBlock : gridBlocks) {
                if (HRStringUtils.isEmpty(gridBlock.getCustomNumber())) {
                    gridBlock.setCustomNumber(gridBlock.getNumber());
                }
            }
        }
    }

    /**
     * Only the activity-template entity key returns true, and that decides whether the reference
     * strategy is visible in the converted JSON.
     */
    private boolean isFromTemplate(String entityId) {
        return HRStringUtils.equals(entityId, "oatr_reviewactivitytpl");
    }

    /**
     * Looks up this task's own scheduling record by the inherited taskId and disables both its job
     * and its schedule, so the migration does not run again on the next trigger.
     */
    private void disableTask() {
        ScheduleManager service = (ScheduleManager) kd.bos.service.ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        service.disableJob(taskInfo.getJobId());
        service.disableSchedule(taskInfo.getScheduleId());
    }
}
