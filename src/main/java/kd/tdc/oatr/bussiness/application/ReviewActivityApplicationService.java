/*
 * Coordinates review activities at the application layer, using a set of domain and query services
 * obtained from ServiceFactory. Saving an activity does several things: it creates the first group
 * when the activity is new, prunes mapping rows for talent map entries removed by an edit, adjusts
 * template and plan reference counts, and recounts joined review objects. Review objects are
 * generated from a JSON person-scope filter narrowed by the activity's admin orgs, then joined to
 * a group inside a transaction. Other entry points create self and superior evaluations, work out
 * which review objects each collaborator may see, and push finished map results to external
 * services, one path on a background thread.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ext.AdminorgExternalService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.activitytpl.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.reviewplan.ReviewPlanService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.HRCSDataPermissionService;
import kd.tdc.oatr.bussiness.queryservice.PersonAboutQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no mutable state of its own. Instance fields are service handles looked up per
 * construction, while the permission service, the admin org service and the review object helper
 * are static and shared by every instance.
 */
public class ReviewActivityApplicationService {

    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);

    private final ReviewGroupService reviewGroupService;
    private final ReviewActivityService reviewActivityService;
    private final ReviewActivityTemplateService reviewActivityTplService;
    private final ReviewPlanService reviewPlanService;
    private final ReviewObjectService reviewObjectService;
    private final TalentFileQueryService talentFileQueryService;
    private final PersonAboutQueryService personAboutQueryService;
    private final CalibrateSessionService calibrateSessionService;
    /**
     * Static, so it is set once in the static initializer below and shared; only
     * getColReviewObjectList reads it.
     */
    private final static HRCSDataPermissionService permissionService;
    private final ReviewActivityQueryService activityQueryService;
    private final ReviewObjectQueryService reviewObjectQueryService;
    private final CalibrateSessionQueryService calSessionQueryService;
    private final ReviewCollaboratorService reviewCollaboratorService;
    private final static AdminorgExternalService adminorgExternalService;
    /**
     * Generic data helper bound to the review object entity; deleteDynamicColumnData uses it to
     * reload and save the matched review objects with only their mapping entry fields selected.
     */
    private final static HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    static {
        // Runs once when the class is loaded, before any constructor, so every instance sees both
        // services already set.
        permissionService = ServiceFactory.getService(HRCSDataPermissionService.class);
        adminorgExternalService = ServiceFactory.getService(AdminorgExternalService.class);
    }

    /**
     * Each constructor call fetches its own service handles from ServiceFactory; the two static
     * services are not touched here.
     */
    public ReviewActivityApplicationService() {
        this.reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);
        this.reviewActivityService = ServiceFactory.getService(ReviewActivityService.class);
        this.reviewActivityTplService = ServiceFactory.getService(ReviewActivityTemplateService.class);
        this.reviewPlanService = ServiceFactory.getService(ReviewPlanService.class);
        this.reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);
        this.talentFileQueryService = ServiceFactory.getService(TalentFileQueryService.class);
        this.personAboutQueryService = ServiceFactory.getService(PersonAboutQueryService.class);
        this.calibrateSessionService = ServiceFactory.getService(CalibrateSessionService.class);
        this.activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
        this.reviewObjectQueryService = ServiceFactory.getService(ReviewObjectQueryService.class);
        this.calSessionQueryService = ServiceFactory.getService(CalibrateSessionQueryService.class);
        this.reviewCollaboratorService = ServiceFactory.getService(ReviewCollaboratorService.class);
    }

    /**
     * The order matters. The group is created only for a new activity, and the template-driven
     * cleanup runs only for an edited one. Both reference-count maps compare the page values with
     * the record that getReviewActivity returns from storage. The person count is recomputed last.
     */
    public void saveReviewActivity(DynamicObject dataEntity, OperateOption operateOption) {
        // 新增时初始化评估小组
        initReviewGroup(dataEntity);

        // activityUpdate calls refreshDataByTplChange only when the entity was loaded from the
        // database, so a brand-new activity skips the talent map cleanup.
        activityUpdate(dataEntity, this::refreshDataByTplChange);

        // 活动模板引用数控制
        Map<DynamicObject, Integer> activityTplNumOfRef = updateActivityNumOfRef("activitytemplate", dataEntity, reviewActivityTplService::updateTemplateActivityNumOfRef);
        // The map of referenced record to delta (+1 or -1) is serialized to Base64 and stored on
        // the operation option under a fixed prefix plus the property name, where any later stage
        // holding the same option can read which references changed.
        operateOption.setVariableValue("update_num_flagactivitytemplate", SerializationUtils.serializeToBase64(activityTplNumOfRef));

        // 盘点计划引用数控制
        Map<DynamicObject, Integer> activityPlanNumOfRef = updateActivityNumOfRef("reviewplan", dataEntity, reviewPlanService::updatePlanActivityNumOfRef);
        operateOption.setVariableValue("update_num_flagreviewplan", SerializationUtils.serializeToBase64(activityPlanNumOfRef));

        //计算评价对象数
        long activityId = dataEntity.getLong("id");
        // Counts joined review objects in storage and writes the total onto the activity, so the
        // stored person number matches this save.
        updateReviewPersonNumber(activityId);
    }

    /**
     * Resets map-before data only for an activity already in the database; for a new entity this
     * does nothing.
     */
    public void updateReviewObjMapBeforePos(DynamicObject dataEntity){
        activityUpdate(dataEntity, this::resetReviewObjMapBeforePos);
    }

    // 更新结果映射之前的岗位
    private void resetReviewObjMapBeforePos(DynamicObject activityObj){
        // 处理已加入的评估对象
        long activityId = activityObj.getLong("id");
        // Only objects already joined to a group are loaded.
        DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObjs);

        log.info("ReviewActivityApplicationService.resetReviewObjMapBeforePos");
        // The domain service receives the same list instances that are saved next, so whatever it
        // changes on them is persisted by that save.
        reviewObjectService.resetReviewObjMapBeforePos(joinedReviewObjList, activityObj);

        reviewObjectService.save(joinedReviewObjList);
    }

    // 人才地图的删除处理
    private void refreshDataByTplChange(DynamicObject activityObj) {
        // Finds talent map entries that exist on the stored activity but not on the edited one. It
        // then strips data keyed by those entries from the activity's joined review objects and
        // from its calibration sessions.
        long activityId = activityObj.getLong("id");
        DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObjs);
        DynamicObject dbReviewActivity = reviewActivityService.getReviewActivity(activityId);
        List<Long> curTalentMapEntryId = activityObj.getDynamicObjectCollection("talentmapentry").stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> dbTalentMapEntryId = dbReviewActivity.getDynamicObjectCollection("talentmapentry").stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // removeAll leaves only the ids the edit dropped. For example, stored [11, 12, 13] against
        // page [11, 13] leaves [12]. Entries added on the page never appear here, so adding a map
        // deletes nothing.
        dbTalentMapEntryId.removeAll(curTalentMapEntryId);

        // 处理评估对象动态列数据
        deleteDynamicColumnData(joinedReviewObjList, dbTalentMapEntryId);

        // 处理校准会话数据
        removeCalibrateSessionTalentMap(activityId, dbTalentMapEntryId);
    }

    // 处理评估对象动态列数据
    private void deleteDynamicColumnData(List<DynamicObject> joinedReviewObjList, List<Long> dbTalentMapEntryId) {
        // No entry was removed, so the reload and save are skipped entirely.
        if (CollectionUtils.isEmpty(dbTalentMapEntryId)) {
            return;
        }
        List<Long> reviewObjIds = joinedReviewObjList.stream().map(joinedReviewObj -> {
            return joinedReviewObj.getLong("id");
        }).collect(Collectors.toList());
        // Only the two mapping entries and their key fields are selected for the reloaded objects.
        QFilter idQFilter = new QFilter("id", "in", reviewObjIds);
        DynamicObject[] reviewObjects = REVIEWOBJECT_HELPER.query("entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_map,entryentity_map.mapkey", new QFilter[]{idQFilter});

        Arrays.stream(reviewObjects).forEach((reviewObject) -> {

            DynamicObjectCollection maps = reviewObject.getDynamicObjectCollection("entryentity_map");
            // Map keys are stored as strings, so each removed entry id is compared through
            // String.valueOf. With 12 removed, a row with key "12" is dropped and rows with any
            // other key stay.
            maps.removeIf((map) -> {
                boolean isContain = false;
                String id = map.getString("mapkey");

                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });

            // Pre-calibration mapping rows are pruned with the same key test, using their own key
            // field.
            DynamicObjectCollection beforeMaps = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            beforeMaps.removeIf((beforeMap) -> {
                boolean isContain = false;
                String id = beforeMap.getString("mapbeforekey");

                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });
        });

        // Every reloaded object is saved, whether or not any of its rows were removed.
        REVIEWOBJECT_HELPER.save(reviewObjects);
    }

    // 处理校准会话数据
    private void removeCalibrateSessionTalentMap(long activityId, List<Long> dbTalentMapEntryId) {
        // 删除校准会话中对应人才地图数据
        if (CollectionUtils.isNotEmpty(dbTalentMapEntryId)) {
            // Only sessions of this activity tied to one of the removed entries are returned.
            // Their talent map reference is cleared and they are saved, so the sessions themselves
            // remain.
            DynamicObject[] calibrateSessions = calibrateSessionService.listCalibrateSessionByActivityId(activityId, dbTalentMapEntryId);
            Arrays.stream(calibrateSessions).forEach((obj) -> {
                obj.set("talentmap", null);
            });
            calibrateSessionService.save(calibrateSessions);
        }
    }

    // 重新生成评估对象
    public void refreshReviewObjectByActivityConfig(long activityId) {
        // TX.required joins a surrounding transaction or opens one, so the deleting, marking and
        // generating below commit or roll back together. try-with-resources closes the handle on
        // both paths.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                reviewObjectGenerate(reviewActivity);
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.refreshReviewObjectByActivityConfig error: ", exception);
                // Rethrowing the caught Exception compiles without a throws clause because of
                // precise rethrow: the try body throws no checked exception, so only unchecked
                // ones can reach here.
                throw exception;
            }
        }
    }

    //Generator Review Object
    public void reviewObjectGenerate(DynamicObject dataEntity) {
        // Passes an empty task id on to the person lookup; callers that have a task id use the
        // two-argument overload.
        String taskId = "";
        reviewObjectGenerate(dataEntity,taskId);
    }

    /**
     * Reconciles an activity's review objects with its person scope. With no filter, or a scope
     * that matches nobody, only objects outside any group are deleted. For a new activity, every
     * matched talent file becomes a not-joined object. For an edited one, the three steps below
     * mark, delete and add.
     */
    public void reviewObjectGenerate(DynamicObject dataEntity,String taskId) {
        String filterJson = dataEntity.getString("perscopefilter_tag");
        // The combined filter is built here only to test whether a scope is configured; the person
        // lookup rebuilds it from the same JSON.
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        long activityId = dataEntity.getLong("id");
        //person scope config null
        if(personScopeQFilter == null){
            // Joined objects survive even when the scope is cleared; only the not-joined ones are
            // removed.
            reviewObjectService.deleteNotJoinedObj(activityId);
            return ;
        }
        //According to the organization restriction
        List<Long> adminorgIds = getActivityAdminorgIds(dataEntity);
        //person scope config ret
        DynamicObject[] talentFilesObjs = listActivityTalentFilesByPersonScope(filterJson,adminorgIds,taskId);
        // The lookup returns null when no filter is configured, so null is replaced by an empty
        // array before the ids are mapped.
        List<Long> talentFilesIds = Arrays.stream(Optional.ofNullable(talentFilesObjs).orElse(new DynamicObject[0])).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        log.info("reviewObjectGenerate scopeConfig talentFilesIds: {}, activityId: {}",talentFilesIds,activityId);

        // An empty result is treated like an empty scope: not-joined objects are deleted and
        // nothing is generated.
        if(CollectionUtils.isEmpty(talentFilesIds)){
            reviewObjectService.deleteNotJoinedObj(activityId);
            return;
        }

        //添加操作
        if (!dataEntity.getDataEntityState().getFromDatabase()) {
            // A new activity has no existing objects to compare against, so each matched talent
            // file yields a fresh not-joined object.
            List<DynamicObject> reviewObjects = generatorNotJoinedReviewObject(talentFilesObjs,activityId);
            if(CollectionUtils.isNotEmpty(reviewObjects)){
                Object[] reviewObjectIds = reviewObjects.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}",reviewObjectIds,activityId);
                reviewObjectService.save(reviewObjects);
            }
            return;
        }

        //编辑情况下
        //已加入小组的评估对象，不在本次人员范围中的，标记错误信息
        //未加入小组的评估对象，且本次生成结果没有的，执行删除操作
        //本次人员范围中新增的人员，生成评估对象
        DynamicObject[] activityCurObjects = reviewObjectService.getReviewObjectByActivityId(activityId);
        // partitioningBy always produces both the TRUE and FALSE keys, so both lists below are
        // non-null even when one side is empty. An object counts as joined when its group id is
        // non-zero.
        Map<Boolean, List<DynamicObject>> groupReviewObject = Arrays.stream(activityCurObjects).collect(Collectors.partitioningBy(obj -> obj.getLong("reviewgroup.id") != 0));
        List<DynamicObject> joinedReviewObjs = groupReviewObject.get(Boolean.TRUE);
        List<DynamicObject> notJoinedReviewObjs = groupReviewObject.get(Boolean.FALSE);

        //already joined info check
        //不再符合盘点人员适用范围错误信息标记
        joinedReviewObjMarkErrorInfo(activityId, talentFilesIds, joinedReviewObjs);

        //未加入小组人员删除
        unJoinedReviewObjDelete(activityId, talentFilesIds, notJoinedReviewObjs);

        //新增适用范围中的人员
        generatorNewReviewObjByPersonScope(activityId, talentFilesObjs, activityCurObjects);
    }

    //为本次人员范围中尚无评估对象的人才档案生成评估对象
    private void generatorNewReviewObjByPersonScope(long activityId, DynamicObject[] talentFilesObjs, DynamicObject[] activityCurObjects) {
        // Talent files that already have a review object in this activity, joined or not, are
        // skipped, and only the rest get new not-joined objects. For example, existing objects for
        // files [1, 2] and a scope of [2, 3] generate an object for file 3 only.
        List<Long> activityCurTalentFileIds = Arrays.stream(activityCurObjects).map(obj -> obj.getLong("talentfile.id")).collect(Collectors.toList());
        DynamicObject[] noGeneratorReviewObjsTalentFile = Arrays.stream(talentFilesObjs).filter(obj -> !activityCurTalentFileIds.contains(obj.getLong("id"))).toArray(DynamicObject[]::new);

        if (ArrayUtils.isNotEmpty(noGeneratorReviewObjsTalentFile)){
            List<DynamicObject> reviewObjectNew = generatorNotJoinedReviewObject(noGeneratorReviewObjsTalentFile,activityId);
            if(CollectionUtils.isNotEmpty(reviewObjectNew)){
                Object[] reviewObjectIds = reviewObjectNew.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit New reviewObjectIds: {}, activityId: {}",reviewObjectIds,activityId);
                reviewObjectService.save(reviewObjectNew);
            }
        }
    }

    //Delete members not joined to a group that are out of scope
    private void unJoinedReviewObjDelete(long activityId, List<Long> talentFilesIds, List<DynamicObject> notJoinedReviewObjs) {
        if(CollectionUtils.isNotEmpty(notJoinedReviewObjs)) {
            // A not-joined object is deleted when its talent file is missing from this run's
            // scope; objects whose file is still in scope are left unchanged.
            List<DynamicObject> deleteObjs = notJoinedReviewObjs.stream().filter(obj -> !talentFilesIds.contains(obj.getLong("talentfile.id"))).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(deleteObjs)){
                Object[] reviewObjectIds = deleteObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Del reviewObjectIds: {}, activityId: {}",reviewObjectIds,activityId);
                reviewObjectService.delete(deleteObjs);
            }
        }
    }

    //Tag members who no longer fit
    private void joinedReviewObjMarkErrorInfo(long activityId, List<Long> talentFilesIds, List<DynamicObject> joinedReviewObjs) {
        if(CollectionUtils.isNotEmpty(joinedReviewObjs)){
            // Joined objects that fall out of scope are not removed, because they already belong
            // to a group; they are flagged with an error entry instead.
            List<DynamicObject> markErrorMsgObjs = joinedReviewObjs.stream().filter(obj -> !talentFilesIds.contains(obj.getLong("talentfile.id"))).collect(Collectors.toList());
            List<DynamicObject> updateErrMsgObjs = Lists.newArrayList();

            for (DynamicObject markErrorMsgObj : markErrorMsgObjs) {
                DynamicObjectCollection errorMsgEntry = markErrorMsgObj.getDynamicObjectCollection("errormsgentry");
                // Checking for an existing entry of this type stops repeated runs from adding the
                // same message twice. Only objects that received a new entry are saved.
                boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                if(!hasErrorInfo){
                    // The new row is built from the entry collection's own type, so it has the
                    // error entry's fields.
                    DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                    msgEntry.set("errormsgtype", "objNotPersonScope");
                    // The message text is looked up through ResManager by resource key and
                    // project.
                    msgEntry.set("errormsgcontent",ResManager.getLocaleString("不再符合盘点人员适用范围","ReviewActivityApplicationService_0","tdc-oatr-business"));
                    errorMsgEntry.add(msgEntry);
                    updateErrMsgObjs.add(markErrorMsgObj);
                }
            }

            if(CollectionUtils.isNotEmpty(updateErrMsgObjs)) {
                Object[] reviewObjectIds = updateErrMsgObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(updateErrMsgObjs);
            }
        }
    }

    /**
     * Creates the first review group only when the activity is not yet in the database, keyed by
     * its primary key value; edits never add a group here.
     */
    public void initReviewGroup(DynamicObject dataEntity) {
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        if (!dataEntityState.getFromDatabase()) {
            reviewGroupService.initOneGroup(dataEntity.getPkValue());
        }
    }

    /**
     * 新增时执行初始化方法，编辑时若活动模板或内容变更时间变化则执行更新方法
     * @param activity 评估活动对象
     * @param reviewTool 传给初始化和更新方法的对象
     */
    public void activityTemplateChangeRun(DynamicObject activity, DynamicObject reviewTool,
                                          BiConsumer<DynamicObject, DynamicObject> initMethod,
                                          BiConsumer<DynamicObject, DynamicObject> updateMethod) {
        // Calls initMethod for a new activity. For an edited one, updateMethod runs only when the
        // template reference or the content change time is among the business-changed properties;
        // otherwise nothing runs.
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        if (!fromDatabase) {
            // 添加
            initMethod.accept(activity, reviewTool);
        } else {
            // 活动模板变化则更新
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
            boolean activityTemplateChangeFlag = false;
            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                // The loop keeps scanning after a match; the flag only records whether either
                // property changed.
                if ("activitytemplate_id".equals(name) || "contentchangetime".equals(name)) {
                    activityTemplateChangeFlag = true;
                }
            }
            if (activityTemplateChangeFlag) {
                updateMethod.accept(activity, reviewTool);
            }

        }
    }

    /**
     * Invokes the callback only for an entity loaded from the database; new entities are ignored.
     */
    public void activityUpdate(DynamicObject activity, Consumer<DynamicObject> updateMethod) {
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        if (fromDatabase) {
            updateMethod.accept(activity);
        }
    }

    /**
     * Builds a map from referenced record to delta, hands it to the updater and returns it. A new
     * activity adds +1 for its non-null reference. On an edit, the deltas are set only when the
     * property's _id field is business-changed: the stored reference gets -1 and the page
     * reference +1. Switching from template A to B gives {A: -1, B: 1}; an unchanged reference
     * gives an empty map.
     */
    private Map<DynamicObject, Integer> updateActivityNumOfRef(String changePropKey, DynamicObject dataEntity, Consumer<Map<DynamicObject, Integer>> updateNumMethod) {
        Map<DynamicObject, Integer> updateActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // +1
            DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
            // A new activity with no reference leaves the map empty.
            if (pageActivityTemplate != null) {
                updateActivityNumOfRef.put(pageActivityTemplate, 1);
            }
        } else {
            // 编辑
            Object pkValue = dataEntity.getPkValue();
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntity.getDataEntityState().getBizChangedProperties();
            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                if ((changePropKey + "_id").equals(name)) {
                    // The stored activity is reloaded to learn the previous reference, because the
                    // page entity already holds the new one.
                    DynamicObject reviewActivity = reviewActivityService.getReviewActivity(pkValue);
                    DynamicObject dbActivityTemplate = reviewActivity.getDynamicObject(changePropKey);
                    if (dbActivityTemplate != null) {
                        // 让数据库中的活动模板-1
                        updateActivityNumOfRef.put(dbActivityTemplate, -1);
                    }
                    // 让更新后的活动模板+1
                    DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
                    if (pageActivityTemplate != null) {
                        updateActivityNumOfRef.put(pageActivityTemplate, 1);
                    }
                }
            }
        }
        // The updater is called in every case, including with an empty map.
        updateNumMethod.accept(updateActivityNumOfRef);
        return updateActivityNumOfRef;
    }

    //person scope query filter
    public QFilter getPersonScopeQFilter(String filterJson) {
        // Callers treat a null result as meaning no person scope is configured.
        FilterBuilder filterBuilder = getPersonScopeFilterBuilder(filterJson);
        return filterBuilder.getQFilter();
    }

    //personScope talentFiles
    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds){
        // Uses an empty task id for the underlying person lookup.
        String taskId = "";
        return listActivityTalentFilesByPersonScope(filterJson,orgIds,taskId);
    }

    /**
     * Returns null, not an empty array, when no scope filter exists. Otherwise the dynamic person
     * lookup runs with both the combined filter and its parts, and the result is narrowed to
     * orgIds unless that list is empty.
     */
    private DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds,String taskId) {
        //No qfilter return null
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        if(personScopeQFilter == null){
            return null;
        }

        //call Dynamic evaluation
        List<QFilter> personScopeQFilters = getPersonScopeQFilters(filterJson);
        ReviewPersonScopeConfigApplicationService personScopeConfigAppService = ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class);
        DynamicObject[] reviewPersons = personScopeConfigAppService.getReviewPersons(personScopeQFilters, personScopeQFilter,taskId);
        // An empty org list means no org restriction, which is what getActivityAdminorgIds returns
        // for the root org with sub-orgs included.
        if(HRCollUtil.isEmpty(orgIds)){
            return reviewPersons;
        }

        //Further filtering
        return Arrays.stream(reviewPersons).filter(reviewPerson -> orgIds.contains(reviewPerson.getLong("affiliateadminorg.id"))).toArray(DynamicObject[]::new);
    }

    //generate not joined review objects from talent files
    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, Long activityId) {

        // 人员ID
        List<Long> personIds = Arrays.stream(talentFiles).map(obj -> obj.getLong("person.id")).collect(Collectors.toList());
        log.info("generatorNotJoinedReviewObject_personIds: {}",personIds);
        // Direct superiors and user ids are fetched in bulk for all persons, keyed by person id,
        // before the loop runs.
        Map<Long, List<Map<String, Object>>> directSuperiorOfPerson = personAboutQueryService.getDirectSuperior(personIds);
        Map<Long, Long> userPersonMap = personAboutQueryService.getUserPersonMap(personIds);

        // The empty objects and the preassigned ids are both sized to talentFiles.length, so index
        // i pairs the i-th talent file, object and id. Because ids are set up front, callers can
        // log them before saving.
        List<DynamicObject> emptyReviewObjects = reviewObjectService.generatorEmptyObjs(talentFiles.length);
        long[] reviewObjIds = ORM.create().genLongIds("oatr_reviewobject",emptyReviewObjects.size());

        //复制值
        int i = 0;
        // Both status and review status start as not-joined, and the activity link ties each
        // object to this activity.
        for (DynamicObject emptyReviewObject : emptyReviewObjects) {
            DynamicObject talentFile = talentFiles[i];
            emptyReviewObject.set("id", reviewObjIds[i]);
            emptyReviewObject.set("status", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("enable", "1");
            emptyReviewObject.set("name", talentFile.getString("name"));
            emptyReviewObject.set("number", talentFile.getString("number"));
            emptyReviewObject.set("talentfile", talentFile.getLong("id"));
            emptyReviewObject.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("reviewactivity", activityId);

            // The person id fills the person field and the snapshot field. A person with no entry
            // in the user map gets a null user.
            long personId = talentFile.getLong("person.id");
            //person
            emptyReviewObject.set("person", personId);
            //user
            emptyReviewObject.set("user", userPersonMap.get(personId));
            //快照字段
            emptyReviewObject.set("personboid",personId);
            // supereval = person.directsuperior
            List<Map<String, Object>> directSuperior = directSuperiorOfPerson.get(personId);
            // When a person has no direct superior, the superior evaluator list is left as created
            // and only a log line is written.
            if(!CollectionUtils.isEmpty(directSuperior)) {
                setSuperiorEvaluators(emptyReviewObject, directSuperior);
            } else {
                log.info("personId: {}, person directSuperior is null.",personId);
            }
            //透视字段
            emptyReviewObject.set("pospattern", talentFile.get("apositiontype"));
            // Org, position and job values are copied as-is from the loaded talent file, without
            // another query.
            emptyReviewObject.set("company", talentFile.get("company"));
            emptyReviewObject.set("adminorg", talentFile.get("adminorg"));
            emptyReviewObject.set("position", talentFile.get("position"));
            emptyReviewObject.set("stdposition", talentFile.get("stdposition"));
            emptyReviewObject.set("job", talentFile.get("job"));
            i++;
        }

        return emptyReviewObjects;
    }

    /**
     * Rebuilds the superior evaluator multi-select from the direct superior maps. The collection
     * is cleared first, then one row is added for each non-null, non-zero person id. Each map's
     * "person.id" value must be a Long, or the cast throws ClassCastException.
     */
    private static void setSuperiorEvaluators(DynamicObject emptyReviewObject, List<Map<String, Object>> directSuperior) {
        List<Long> superiorIds = directSuperior.stream().map(obj -> (Long)obj.get("person.id")).collect(Collectors.toList());
        // supereval = person.directsuperior
        DynamicObjectCollection superiorCol = emptyReviewObject.getDynamicObjectCollection("supereval");
        superiorCol.clear();
        DynamicObjectType dynamicObjectType = superiorCol.getDynamicObjectType();
        for (Long superiorId : superiorIds) {
            if (superiorId != null && superiorId != 0) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                dynamicObject.set("fbasedataid_id", superiorId);
                superiorCol.add(dynamicObject);
            }
        }
    }

    //common person filter
    private FilterBuilder getPersonScopeFilterBuilder(String filterJson) {
        // Deserializes the JSON into a FilterCondition and evaluates it against the metadata of
        // the person filter entity.
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("oatr_reviewpersonfilter");

        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        // buildFilter has to run before getQFilter or getQFilters are read. Both accessors here go
        // through this method, so that order always holds.
        filterBuilder.buildFilter();
        return filterBuilder;
    }

    /**
     * Returns the individual filters of the same condition, which are passed alongside the
     * combined one to the dynamic person lookup.
     */
    private List<QFilter> getPersonScopeQFilters(String filterJson) {
        FilterBuilder filterBuilder = getPersonScopeFilterBuilder(filterJson);
        return filterBuilder.getQFilters();
    }

    /**
     * Unlike the filter-based lookup, this returns the talent files behind the activity's existing
     * review objects. The Boolean is false with a null array when no person scope is configured,
     * and true otherwise.
     */
    public Pair<Boolean,DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");

        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        if(personScopeQFilter == null){
            return Pair.of(false,null);
        }

        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId);
        List<Long> talentFileIds = Arrays.stream(reviewObjectData).map(reviewObj -> reviewObj.getLong("talentfile.id")).collect(Collectors.toList());
        DynamicObject[] talentFileObjs = talentFileQueryService.listTalentFile(talentFileIds);
        return Pair.of(true,talentFileObjs);
    }

    public List<Long> listTalentFilesIds(String filterJson,List<Long> orgIds) {
        // A null lookup result, meaning no scope, becomes an empty id list.
        return Arrays.stream(Optional.ofNullable(listActivityTalentFilesByPersonScope(filterJson,orgIds)).orElse(new DynamicObject[0])).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Collects the org ids that limit the person scope: each entry's org plus, for entries with
     * includesub, every current sub-org. A null activity, or a root-org entry with includesub,
     * returns an empty list, which downstream means no org limit. For entries [(10, with subs),
     * (20, without)] the result is 10, 20 and the sub-orgs of 10.
     */
    public List<Long> getActivityAdminorgIds(DynamicObject reviewActivity){
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        List<Long> orgIds = new ArrayList<>(10);
        if(reviewActivity == null){
            return orgIds;
        }

        DynamicObjectCollection adminorgEntry = reviewActivity.getDynamicObjectCollection("adminorgentry");
        List<Long> includeSubOrgIds = new ArrayList<>(10);
        for (DynamicObject orgEntry : adminorgEntry) {
            long adminorgId = orgEntry.getLong("adminorgvid.id");
            boolean includeSub = orgEntry.getBoolean("includesub");
            // A zero id never matches here, so only a real root org entry short-circuits, and that
            // return skips the sub-org query.
            if (adminorgId != 0 && adminorgId == rootOrgId && includeSub) {
                return new ArrayList<>(0);
            }
            orgIds.add(adminorgId);
            if (includeSub) {
                includeSubOrgIds.add(adminorgId);
            }
        }

        // Sub-orgs are resolved as of the current date in one batch call. Each returned map's
        // orgId is converted to Long through its string form.
        List<Map<String, Object>> allSubOrg = adminorgExternalService.batchGetAllSubOrg(includeSubOrgIds, new Date());
        List<Long> subOrgIds = allSubOrg.stream().map(orgInfoMap -> Long.valueOf(orgInfoMap.get("orgId").toString()))
                .collect(Collectors.toList());
        orgIds.addAll(subOrgIds);
        return orgIds;
    }

    // whether config person scope
    public boolean activityConfigPersonScope(String filterJson) {
        // True when the JSON produces a non-null combined filter.
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        return personScopeQFilter != null;
    }

    // get ReviewActivityTemplate
    public DynamicObject getReviewActivityTemplate(Object activityTplId) {
        return reviewActivityTplService.getReviewActivityTemplate(activityTplId);
    }

    public boolean isExistsReviewGroup(Object pkValue) {
        return reviewGroupService.isExists(pkValue);
    }

    // generate review objects joined to the group
    public void generatorReviewObject(Pair<List<Long>, List<Long>> diffAndIntersection, Long activityId, Long reviewGroupId) {
        // Both joins share one transaction, so a failure in either rolls back both. The left list
        // holds talent file ids that have no review object yet; the right list holds ids whose
        // not-joined objects already exist.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                //新增 声明加入 加入小组:当前小组
                generatorJoinedReviewObjectByNew(diffAndIntersection.getLeft(), activityId, reviewGroupId);
                //未加入 加入小组: 当前小组
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                String activityStatus = reviewActivity.getString("activitystatus");
                // The activity status is read here so that joined objects get the start status
                // matching the activity.
                generatorJoinedReviewObjectByNotJoined(diffAndIntersection.getRight(), activityId, reviewGroupId, activityStatus);
            } catch (Exception exception) {
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.generatorReviewObject error: ", exception);
                throw exception;
            }
        }
    }

    //generator state:From ——> join
    public void generatorJoinedReviewObjectByNew(List<Long> talentFileIds, Long activityId, Long groupId) {
        //generator model(The data of TalentFile table are used in the legal range)
        if(CollectionUtils.isEmpty(talentFileIds)){
            return ;
        }
        // New objects are built from the talent files and then joined and saved in one step, so
        // they are never stored as not-joined.
        DynamicObject[] talentFiles = talentFileQueryService.listTalentFile(talentFileIds);
        List<DynamicObject> notJoinedReviewObjects = generatorNotJoinedReviewObject(talentFiles,activityId);

        //join
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String activityStatus = reviewActivity.getString("activitystatus");
        reviewObjectChangeJoined(notJoinedReviewObjects,groupId,activityStatus,activityId);
    }

    //generator state: exists need ——> join
    // add joined
    public void generatorJoinedReviewObjectByNotJoined(List<Long> notJoinedTalentFileIds,Long activityId, Long groupId, String activityStatus) {
        //query
        if(CollectionUtils.isEmpty(notJoinedTalentFileIds)){
            return ;
        }
        // Looks up this activity's existing objects for the given talent files and joins them to
        // the group; the caller supplies the activity status.
        DynamicObject[] notJoinedReviewObjects = reviewObjectService.listReviewObjectsByTalentFileIds(notJoinedTalentFileIds,activityId);

        List<DynamicObject> notJoinedReviewObjectList = Arrays.stream(notJoinedReviewObjects).collect(Collectors.toList());
        //join
        reviewObjectChangeJoined(notJoinedReviewObjectList,groupId,activityStatus,activityId);
    }

    //joined
    public void reviewObjectChangeJoined(List<DynamicObject> notJoinedReviewObjects,Long groupId,String activityStatus, Long activityId){
        // Sets the group and the review status on each object in place, then saves the whole list.
        // An activity still waiting to start gives objects the waiting status; any other activity
        // status gives the in-progress unchecked status.
        for (DynamicObject reviewObject : notJoinedReviewObjects) {
            reviewObject.set("reviewgroup", groupId);
            if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)) {
                reviewObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
            } else {
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
            }
        }
        reviewObjectService.save(notJoinedReviewObjects);
        // The joined count is recomputed only when the list is non-empty and its first element is
        // non-null, so an empty list skips the activity update.
        if(HRCollUtil.isNotEmpty(notJoinedReviewObjects) && notJoinedReviewObjects.get(0) != null){
            updateReviewPersonNumber(activityId);
        }
    }

    /**
     * Creates one self-evaluation per review object, with the object's user as evaluator. The
     * evaluations are saved through the employee evaluation operation, and the generated ids are
     * stored as JSON on the option under evalObjIds.
     */
    public void inviteEmpFillQuestion(DynamicObject[] dataEntities, long activityId, OperateOption option) {
        ReviewEmpEvalQueryService evalQueryService = ServiceFactory.getService(ReviewEmpEvalQueryService.class);
        // Objects and ids are both sized to dataEntities.length, so index i links the i-th
        // evaluation to the i-th review object.
        DynamicObject[] evalObjs = evalQueryService.generatorEvalObjs(dataEntities.length);
        long[] ids = ORM.create().genLongIds("oatr_employeeeval", evalObjs.length);
        int i = 0;
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("id", ids[i]);
            evalObj.set("billstatus", "A");
            evalObj.set("evalstatus", "A");
            evalObj.set("reviewactivity", activityId);
            evalObj.set("reviewobject", dataEntities[i].get("id"));
            evalObj.set("evaluator", dataEntities[i].get("user"));
            evalObj.set("creator", RequestContext.get().getCurrUserId());
            // Each evaluation gets the fixed question id passed here, and billstatus and
            // evalstatus both start as A.
            evalObj.set("question", 1010L);
            i++;
        }
        // 保存
        SaveServiceHelper.saveOperate("oatr_employeeeval", evalObjs, OperateOption.create());
        // Callers holding the same option can read the new evaluation ids from evalObjIds.
        option.setVariableValue("evalObjIds", JsonUtils.toString(ids));

    }

    /**
     * Creates one superior evaluation for each (review object, superior) pair in
     * selectSuperiorMap, skipping keys that are not among dataEntities. Review object ids in
     * dataEntities must be distinct, because Collectors.toMap without a merge function throws
     * IllegalStateException on a duplicate key.
     */
    public void inviteSuperiorFillQuestion(DynamicObject[] dataEntities, Map<Long, Set<Long>> selectSuperiorMap, long activityId, OperateOption option) {
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(dataEntities).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        // The pairs are counted first, so the evaluation array and the id array have exactly one
        // slot per pair. For {r1: {s1, s2}, r2: {s3}, r9: {s4}}, with r9 not in dataEntities, the
        // count is 3.
        long count = selectSuperiorMap.entrySet().stream().filter(entry -> reviewObjMap.containsKey(entry.getKey()))
                .mapToLong(entry -> entry.getValue().size()).sum();
        ReviewSuperiorEvalQueryService superiorService = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
        DynamicObject[] evalObjs = superiorService.generatorEvalObjs((int) count);
        long[] ids = ORM.create().genLongIds("oatr_employeeeval", evalObjs.length);
        int j = 0;
        // This loop skips the same keys the count skipped, so j stays within the array. With the
        // example above, it fills slots 0 and 1 for r1 and slot 2 for r2.
        for (Map.Entry<Long, Set<Long>> superiorEntry : selectSuperiorMap.entrySet()) {
            Long reviewObjId = superiorEntry.getKey();
            if (!reviewObjMap.containsKey(reviewObjId)) {
                continue;
            }
            // 每个上级生成一条评价
            for (Long superiorId : superiorEntry.getValue()) {
                DynamicObject evalObj = evalObjs[j];
                evalObj.set("id", ids[j]);
                evalObj.set("billstatus", "A");
                evalObj.set("evalstatus", "A");
                evalObj.set("reviewactivity", activityId);
                evalObj.set("reviewobject", reviewObjId);
                evalObj.set("evaluator", superiorId);
                evalObj.set("creator", RequestContext.get().getCurrUserId());
                evalObj.set("question", 1020L);
                j += 1;
            }
        }
        // All pairs are saved in a single operation, and the ids are then published on the option
        // under evalObjIds.
        SaveServiceHelper.saveOperate("oatr_superioreval", evalObjs, OperateOption.create());
        option.setVariableValue("evalObjIds", JsonUtils.toString(ids));

    }

    /**
     * Delegates to the business data list service for the given user and activity.
     */
    public void generateBusinessData(long userId, long activityId) {
        ServiceFactory.getService(ReviewBusinessDataListService.class).generateData(userId, activityId);
    }

    /**
     * Business data is generated only when the current user appears as a collaborator on some
     * group row of the activity; otherwise nothing happens.
     */
    public void recordCollaborationBusinessData(long activityId) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] collaborations = ServiceFactory.getService(ReviewGroupService.class).getReviewGroupByActivityId(activityId);
        // Each returned group row exposes one entry's collaborator id, so anyMatch checks every
        // entry across all groups.
        boolean isCollaborationCurUser = Arrays.stream(collaborations).anyMatch(obj -> obj.getLong("entryentity.collaborator") == currUserId);
        if (isCollaborationCurUser) {
            generateBusinessData(currUserId, activityId);
        }
    }

    /**
     * Returns a map from group id to collaborator id to the review object ids of that group the
     * collaborator has data permission on. Group rows come one per collaborator entry, so the same
     * group id can appear several times and is grouped here. Permission is queried once, for all
     * non-zero collaborators against all the given review objects.
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups, Map<Long, List<Long>> groupReviewObjMap) {
        Set<Long> collaboratorIds = Arrays.stream(reviewGroups).map( obj -> obj.getLong("entryentity.collaborator")).filter(id -> id != 0).collect(Collectors.toSet());
        Map<Long, List<Long>> groupCollaboratorMap = Arrays.stream(reviewGroups).collect(Collectors.groupingBy(obj -> obj.getLong("id"),
                Collectors.mapping(obj -> obj.getLong("entryentity.collaborator"), Collectors.toList())));
        List<Long> reviewObjIds = Arrays.stream(reviewObjs).map( obj -> obj.getLong("id")).collect(Collectors.toList());
        // The result maps collaborator id to review object id to a permission flag.
        Map<Long, Map<Long, Boolean>> collaboratorPermissionDataMap = permissionService.listUserPermissionData(collaboratorIds, reviewObjIds);

        Map<Long, Map<Long, List<Long>>> colReviewObjectList = Maps.newHashMap();
        groupCollaboratorMap.forEach((groupId, collaboratorIdList) ->  {
            collaboratorIdList.forEach(collaboratorId -> {
                Map<Long, List<Long>> groupCollaborator = colReviewObjectList.get(groupId);
                // Every group seen gets an inner map, even when none of its collaborators ends up
                // with a permitted object.
                if (MapUtils.isEmpty(groupCollaborator)) {
                    groupCollaborator = Maps.newHashMapWithExpectedSize(16);
                    colReviewObjectList.put(groupId, groupCollaborator);
                }
                List<Long> groupReviewObjIds = groupReviewObjMap.get(groupId);
                Map<Long, Boolean> collaboratorDataPermission = collaboratorPermissionDataMap.get(collaboratorId);
                if (CollectionUtils.isNotEmpty(groupReviewObjIds)) {
                    for(Long reviewObjId : groupReviewObjIds) {
                        if (MapUtils.isNotEmpty(collaboratorDataPermission)) {
                            Boolean hasPerm = collaboratorDataPermission.get(reviewObjId);
                            // Only an explicit true adds the object; null or false leaves it out.
                            // A collaborator with no permitted objects gets no key in the inner
                            // map.
                            if (hasPerm != null && hasPerm) {
                                List<Long> permittedReviewObjIds = groupCollaborator.get(collaboratorId);
                                if (CollectionUtils.isEmpty(permittedReviewObjIds)) {
                                    permittedReviewObjIds = Lists.newArrayList();
                                    groupCollaborator.put(collaboratorId, permittedReviewObjIds);
                                }
                                permittedReviewObjIds.add(reviewObjId);
                            }
                        }
                    }
                }
            });
        });
        return colReviewObjectList;
    }

    /**
     * Groups the activity's joined review objects by group id; a group with no joined objects has
     * no key.
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(long activityId) {
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        return  Arrays.stream(reviewObjs).collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * Same grouping for objects already in hand; any object with group id 0 lands under key 0.
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(DynamicObject[] reviewObjs) {
        return Arrays.stream(reviewObjs).collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * Flattens the permission result into one CollaboratorObject for each permitted (collaborator,
     * review object) pair, adding both numbers taken from the inputs.
     */
    public List<CollaboratorObject> getCollaboratorObjects(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups) {
        Map<Long, List<Long>> groupReviewObjMap = getGroupReviewObjMap(reviewObjs);
        Map<Long, Map<Long, List<Long>>> colReviewObjectListByActivity = getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);

        // On duplicate ids the first number wins. A missing collaborator number becomes an empty
        // string, not null.
        Map<Long, String> objNumberMap = Arrays.stream(reviewObjs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("number"), (k1, k2) -> k1));
        Map<Long, String> collNumberMap = Arrays.stream(reviewGroups).collect(Collectors.toMap(obj -> obj.getLong("entryentity.collaborator"), obj -> Optional.ofNullable(obj.getString("collaborator.number")).orElse(""), (k1, k2) -> k1));

        List<CollaboratorObject> collaboratorObjects = Lists.newArrayList();
        // Group ids are dropped here, so a collaborator permitted on objects in two groups yields
        // pairs from both.
        for (Map<Long, List<Long>> colObjMap : colReviewObjectListByActivity.values()) {
            colObjMap.forEach((colId, objIds) -> {
                for (Long objId : objIds) {
                    collaboratorObjects.add(new CollaboratorObject(colId, collNumberMap.get(colId), objId, objNumberMap.get(objId)));
                }
            });
        }
        return collaboratorObjects;
    }

    /**
     * Passes the calibration result straight to the domain service.
     */
    public void updateCalibrateResult(List<Long> reviewObjIds, Map<Long, String> calibrateResultData, String mapIdKey, long sessionId) {
        reviewObjectService.updateCalibrateResult(reviewObjIds, calibrateResultData, mapIdKey, sessionId);
    }

    /**
     * Deletes only those review objects of the activity that are not joined to a group.
     */
    public void deleteNotJoinedObj(long activityId) {
        reviewObjectService.deleteNotJoinedObj(activityId);
    }

    /**
     * Runs as a one-off background task, so the call returns before any result is synced, and
     * exceptions thrown there do not reach the caller.
     */
    public void syncReviewResult(List<Long> activityIds) {
        // Activities are handled 20 at a time, each batch with its own queries and one push to the
        // external service.
        int BATCH_MAXIMUM = 20;
        ThreadPools.executeOnce("ReviewActivityApplicationService.syncReviewResult", () -> {
            int size = activityIds.size();
            // batchNum is size / 20 + 1, so 45 ids give the ranges [0,20), [20,40) and [40,45).
            // When size is a multiple of 20, the last range is empty and the isNotEmpty check
            // skips it.
            int batchNum = (size / BATCH_MAXIMUM) + 1;
            for (int i = 0; i < batchNum; i++) {
                int batchSize = Math.min(i * BATCH_MAXIMUM + BATCH_MAXIMUM, size);
                List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, batchSize);
                if (HRCollUtil.isNotEmpty(subActivityIds)) {
                    DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
                    DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);
                    // Collects the distinct calibration session ids referenced by the mapping rows
                    // of the batch's review objects, so each session is loaded once.
                    List<Long> sessionIds = Arrays.stream(reviewObjectData).flatMap(reviewObject -> reviewObject.getDynamicObjectCollection("entryentity_map").stream())
                            .map(entry -> entry.getLong("calibratesession.id"))
                            .distinct().collect(Collectors.toList());
                    DynamicObject[] calibrateSessions = calSessionQueryService.listCalibrateSession(sessionIds);
                    List<Map<String, Object>> talentReviewData = buildTalentReviewResultData(reviewActivityData, reviewObjectData, calibrateSessions);
                    this.syncToTDCSReviewResult(talentReviewData);
                }
            }
        });
    }

    /**
     * Hands the result list to the syncReviewResult business service of the tdcs app through
     * HRMServiceHelper.
     */
    private void syncToTDCSReviewResult(List<Map<String, Object>> talentReviewData) {
        HRMServiceHelper.invokeBizService("tdc", "tdcs", "IReviewResultService", "syncReviewResult",
                new Object[]{talentReviewData});
    }

    /**
     * Builds one result map for each pairing of a finished review object with an activity talent
     * map entry that has a value. The calibrated mapping row is preferred. If that row is missing
     * or empty, the pre-calibration row with the same key is used, and if both are absent the
     * entry yields nothing.
     */
    private List<Map<String, Object>> buildTalentReviewResultData(DynamicObjectCollection reviewActivityData, DynamicObject[] reviewObjectData, DynamicObject[] calibrateSessionData) {
        List<Map<String, Object>> talentReviewData = Lists.newArrayListWithExpectedSize(reviewObjectData.length);
        Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream().collect(Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"),
                reviewActivity -> reviewActivity, (v1, v2) -> v1));
        Map<Long, DynamicObject> calibrateSessionDataMap = Arrays.stream(calibrateSessionData).collect(Collectors.toMap(calibrateSession -> calibrateSession.getLong("id"),
                calibrateSession -> calibrateSession, (v1, v2) -> v1));

        for (DynamicObject reviewObject : reviewObjectData) {
            String reviewStatus = reviewObject.getString("reviewstatus");
            // Only objects whose review status is the END code are synced; all others are skipped.
            if(HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())){
                Long activityId = reviewObject.getLong("reviewactivity.id");
                DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");
                DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                if(!CollectionUtils.isEmpty(mapEntryEntity) || !CollectionUtils.isEmpty(mapBeforeEntryEntity)){
                    // Rows with an empty value are filtered out before keying, so an empty
                    // calibrated value falls back to the pre-calibration value. On duplicate keys
                    // the first row wins.
                    Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream().filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapvalue")))
                            .collect(Collectors.toMap(entry -> entry.getString("mapkey"),
                                    entry -> entry, (v1, v2) -> v1));
                    Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream().filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue")))
                            .collect(Collectors.toMap(entry -> entry.getString("mapbeforekey"),
                                    entry -> entry, (v1, v2) -> v1));
                    for (DynamicObject talentEntry : talentMapEntry) {
                        // Mapping rows are keyed by the talent map entry's primary key as a
                        // string, so the entry pk is converted the same way to look them up.
                        String mapKey = talentEntry.getPkValue().toString();
                        DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                        if (mapEntryData != null) {
                            Map<String, Object> reviewResultMap = buildReviewResultMapByMapEntry(reviewObject, reviewActivityDataMap, calibrateSessionDataMap, mapEntryData);
                            talentReviewData.add(reviewResultMap);
                        } else {
                            DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                            if (mapBeforeEntryData != null) {
                                Map<String, Object> reviewResultMap = buildReviewResultByMapBeforeEntry(reviewObject, reviewActivityDataMap, talentEntry, mapBeforeEntryData);
                                talentReviewData.add(reviewResultMap);
                            }
                        }
                    }
                }
            }
        }
        return talentReviewData;
    }

    /**
     * Builds a result from a calibrated mapping row. Person, employee and talent file come from
     * the review object; number, name, type and finish time come from the activity. Axis names and
     * map config come from the row's calibration session, and the session id is included too.
     */
    private Map<String, Object> buildReviewResultMapByMapEntry(DynamicObject reviewObject, Map<Long, DynamicObject> reviewActivityDataMap, Map<Long, DynamicObject> calibrateSessionDataMap, DynamicObject mapEntryData) {
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long personId = reviewObject.getLong("person.id");
        Long employeeId = reviewObject.getLong("talentfile.employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");

        Long activityId = reviewObject.getLong("reviewactivity.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");

        long sessionId = mapEntryData.getLong("calibratesession.id");
        // The session comes from the map loaded for the batch's distinct session ids.
        DynamicObject calibrateSession = calibrateSessionDataMap.get(sessionId);
        ILocaleString xDimName = calibrateSession.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = calibrateSession.getLocaleString("yaxisdim.name");
        String talentMapConfig = calibrateSession.getString("talentmapconfig_tag");

        String mapKey = mapEntryData.getString("mapkey");
        String mapValue = mapEntryData.getString("mapvalue");
        // A value whose dash is neither first nor last is split at the first dash: "A01-High"
        // gives positionnumber "A01" and reviewposition "High", and "A-B-C" gives "A" and "B-C".
        // Otherwise, as with "High" or "-High", the whole value becomes the review position and no
        // positionnumber is added. The value is non-empty here, because empty values were filtered
        // out earlier.
        if(mapValue.contains("-") && !mapValue.startsWith("-") && !mapValue.endsWith("-")){
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber",positionNumber);
            reviewResultMap.put("reviewposition",reviewPosition);
        } else {
            reviewResultMap.put("reviewposition",mapValue);
        }

        //人员
        reviewResultMap.put("person", personId);
        //员工
        reviewResultMap.put("employee",employeeId);
        //人才信息档案
        reviewResultMap.put("talentfile",talentFileId);
        //评估活动
        reviewResultMap.put("activityid", activityId);
        // 校准会话
        reviewResultMap.put("sessionid", sessionId);
        //评估活动编号
        reviewResultMap.put("activitynumber", activityNumber);
        //评估活动名称
        reviewResultMap.put("activityname", activityName);
        // 评估类型名称
        reviewResultMap.put("reviewtypename", reviewTypeName);
        //实际完成时间
        reviewResultMap.put("actfinishdate", actFinishDate);
        //地图横坐标
        reviewResultMap.put("xdimname", xDimName);
        //地图纵坐标
        reviewResultMap.put("ydimname", yDimName);
        //人才地图配置
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        //映射key
        reviewResultMap.put("mapkey", mapKey);
        return reviewResultMap;
    }

    /**
     * Gives the same result shape for a pre-calibration row, except that axis names and map config
     * come from the activity's talent map entry and no session id is added.
     */
    private Map<String, Object> buildReviewResultByMapBeforeEntry(DynamicObject reviewObject, Map<Long, DynamicObject> reviewActivityDataMap, DynamicObject talentEntry, DynamicObject mapBeforeEntryData) {
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long personId = reviewObject.getLong("person.id");
        Long employeeId = reviewObject.getLong("talentfile.employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");

        Long activityId = reviewObject.getLong("reviewactivity.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");

        ILocaleString xDimName = talentEntry.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = talentEntry.getLocaleString("yaxisdim.name");
        String talentMapConfig = talentEntry.getString("talentmapconfig_tag");

        String mapKey = mapBeforeEntryData.getString("mapbeforekey");
        String mapValue = mapBeforeEntryData.getString("mapbeforevalue");
        // Uses the same split rule as the calibrated case, for example "A01-High" becomes "A01"
        // and "High".
        if(mapValue.contains("-") && !mapValue.startsWith("-") && !mapValue.endsWith("-")){
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber",positionNumber);
            reviewResultMap.put("reviewposition",reviewPosition);
        } else {
            reviewResultMap.put("reviewposition",mapValue);
        }

        //人员
        reviewResultMap.put("person", personId);
        //员工
        reviewResultMap.put("employee",employeeId);
        //人才信息档案
        reviewResultMap.put("talentfile",talentFileId);
        //评估活动
        reviewResultMap.put("activityid", activityId);
        //评估活动编号
        reviewResultMap.put("activitynumber", activityNumber);
        //评估活动名称
        reviewResultMap.put("activityname", activityName);
        // 评估类型名称
        reviewResultMap.put("reviewtypename", reviewTypeName);
        //实际完成时间
        reviewResultMap.put("actfinishdate", actFinishDate);
        //地图横坐标
        reviewResultMap.put("xdimname", xDimName);
        //地图纵坐标
        reviewResultMap.put("ydimname", yDimName);
        //人才地图配置
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        //映射key
        reviewResultMap.put("mapkey", mapKey);
        return reviewResultMap;
    }

    /**
     * Passes straight to the domain service, which updates by person id.
     */
    public void updateReserveTalentNameByPersonId(String name, Long personId){
        reviewObjectService.updateReserveTalentNameByPersonId(name, personId);
    }

    /**
     * Passes straight to the domain service, which updates by person id.
     */
    public void updateReserveTalentNumberByPersonId(String number, Long personId){
        reviewObjectService.updateReserveTalentNumberByPersonId(number, personId);
    }

    /**
     * Normalizes the recommendation payload, then calls saveTalentRecommend in the talp app. A
     * failed call is logged with the payload and an empty map is returned, so the failure shows
     * only as an empty result. Errors while normalizing happen before the try block and do
     * propagate to the caller.
     */
    public Map<String, Object> syncRecommendTalent(Map<String, Object> recommendData){
        // 数据整理
        Map<String, Object> dataMap = formatDataParams(recommendData);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        try {
            result = (Map<String, Object>) HRMServiceHelper.invokeBizService("tdc", "talp", "ITALPService", "saveTalentRecommend",
                    new Object[]{dataMap});
        } catch (Exception exception) {
            log.error("ReviewActivityApplicationService.syncRecommendTalent: saveTalentRecommend param is {}", dataMap, exception);
        }
        return result;
    }

    /**
     * Copies org and recommendsource as Long, plus each data item's employee, pool and
     * recommender, converting through toString so that both 123 and "123" become 123L. A missing
     * key throws NullPointerException and a non-numeric value throws NumberFormatException;
     * recommendreason is passed through unchanged.
     */
    private Map<String, Object> formatDataParams(Map<String, Object> recommendData) {
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(recommendData.size());
        dataMap.put("org", Long.valueOf(recommendData.get("org").toString()));
        dataMap.put("recommendsource", Long.valueOf(recommendData.get("recommendsource").toString()));
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)recommendData.get("data");

        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> listItem : dataList) {
            Map<String, Object> dataItem = Maps.newHashMapWithExpectedSize(listItem.size());
            dataItem.put("employee", Long.valueOf(listItem.get("employee").toString()));
            dataItem.put("recommendintopool", Long.valueOf(listItem.get("recommendintopool").toString()));
            dataItem.put("recommendemp", Long.valueOf(listItem.get("recommendemp").toString()));
            dataItem.put("recommendreason", listItem.get("recommendreason"));
            data.add(dataItem);
        }
        dataMap.put("data", data);
        return dataMap;
    }

    /**
     * Counts the joined review objects in storage and stores that count on the activity.
     */
    public void updateReviewPersonNumber(long activityId) {
        int personNumber = reviewObjectService.countJoinedReviewObjects(activityId);
        reviewActivityService.updateReviewActivityPersonNum(activityId,personNumber);
    }

    /**
     * Writes result rows onto finished review objects, 1000 activities per batch, then saves each
     * batch's changed objects.
     */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        int BATCH_MAXIMUM = 1000;
        int size = activityIds.size();
        // Uses the same range arithmetic as syncReviewResult with a batch size of 1000; 2500 ids
        // give [0,1000), [1000,2000) and [2000,2500).
        int batchNum = (size / BATCH_MAXIMUM) + 1;
        for (int i = 0; i < batchNum; i++) {
            int toIndex = Math.min(size, (i * BATCH_MAXIMUM + BATCH_MAXIMUM));
            List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, toIndex);
            DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
            DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);

            Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream().collect(Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"),
                    reviewActivity -> reviewActivity, (v1, v2) -> v1));

            List<DynamicObject> updateObjData = new ArrayList<>(reviewObjectData.length);
            for (DynamicObject reviewObject : reviewObjectData) {
                String reviewStatus = reviewObject.getString("reviewstatus");
                if(HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())){
                    Long activityId = reviewObject.getLong("reviewactivity.id");
                    DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                    DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");

                    DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                    DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                    if(!CollectionUtils.isEmpty(mapEntryEntity) || !CollectionUtils.isEmpty(mapBeforeEntryEntity)){
                        Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream().filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapvalue")))
                                .collect(Collectors.toMap(entry -> entry.getString("mapkey"),
                                        entry -> entry, (v1, v2) -> v1));
                        Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream().filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue")))
                                .collect(Collectors.toMap(entry -> entry.getString("mapbeforekey"),
                                        entry -> entry, (v1, v2) -> v1));

                        // One result row is appended per activity talent map entry, keyed by the
                        // entry pk as a string. Its value comes from the calibrated row along with
                        // that row's session; failing that, from the pre-calibration row without a
                        // session; failing both, the row keeps only its key.
                        DynamicObjectCollection mapResultEntry = reviewObject.getDynamicObjectCollection("entryentity_mapres");
                        for (DynamicObject talentEntry : talentMapEntry) {
                            DynamicObject resultObj = mapResultEntry.addNew();
                            String mapKey = talentEntry.getPkValue().toString();
                            resultObj.set("mapkeyres", mapKey);

                            DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                            if (mapEntryData != null) {
                                resultObj.set("mapvalueres", mapEntryData.get("mapvalue"));
                                resultObj.set("calibratesessionres", mapEntryData.get("calibratesession"));
                            } else {
                                DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                                if (mapBeforeEntryData != null) {
                                    resultObj.set("mapvalueres", mapBeforeEntryData.get("mapbeforevalue"));
                                }
                            }
                        }

                        // Only objects that had at least one mapping row are collected for saving.
                        updateObjData.add(reviewObject);
                    }
                }
            }

            reviewObjectService.save(updateObjData);
        }
    }

    /**
     * Builds a map from group id to (collaborator id to collaborator status) from the group rows
     * and passes it with the group ids to the collaborator service; an empty array sends nothing.
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] reviewGroupObjs) {
        if (HRArrayUtils.isEmpty(reviewGroupObjs)) {
            return;
        }
        List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).map(reviewGroupObj -> reviewGroupObj.getLong("id")).collect(Collectors.toList());
        // Duplicate group ids or collaborator ids keep the first value.
        Map<Long, Map<Long, String>> collaborateMap = Arrays.stream(reviewGroupObjs).collect(Collectors.toMap(reviewGroupObj -> reviewGroupObj.getLong("id"), reviewGroupObj -> {
                    DynamicObjectCollection entryentity = reviewGroupObj.getDynamicObjectCollection("entryentity");
                    return entryentity.stream().collect(Collectors.toMap(entry -> entry.getLong("collaborator.id"), entry -> entry.getString("colstatus"), (v1, v2) -> v1));
                }, (v1, v2) -> v1)
        );
        reviewCollaboratorService.sendMsgNotifyCollaborator(collaborateMap, reviewGroupIds);
    }

    /**
     * Sends only when both the new and old group arrays are non-empty; both arrays go to the
     * collaborator service as they are.
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs) {
        if (HRArrayUtils.isEmpty(newReviewGroupObjs) || HRArrayUtils.isEmpty(oldReviewGroupObjs)) {
            return;
        }
        reviewCollaboratorService.sendMsgNotifyCollaborator(newReviewGroupObjs, oldReviewGroupObjs);
    }

    /**
     * Passes an already-built status map and the group ids straight to the collaborator service.
     */
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds) {
        reviewCollaboratorService.sendMsgNotifyCollaborator(groupCollaStatusMap, reviewGroupIds);

    }

}
