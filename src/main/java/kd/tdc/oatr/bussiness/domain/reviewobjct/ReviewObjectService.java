/*
 * Reads and writes review objects of the "oatr_reviewobject" entity through one shared helper: it
 * creates empty objects, saves and deletes them, and runs filtered queries that are mostly scoped
 * by review activity. Many queries split objects on reviewgroup.id. A value of 0 means the object
 * is not in any review group, and a non-zero value means it has joined one. The mutating methods
 * load rows, edit entries in memory and then write them back with save or update. The entries they
 * edit are error-message rows, pre-calibration grid positions, calibrated map results and the
 * redundant name or number. resetReviewObjMapBeforePos only edits the objects it is given and
 * never persists them, so the caller has to save them afterwards.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ReviewObjectService {

    /**
     * The helper that every query, save and delete below goes through; it is bound once to the
     * review object entity.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private static final Log LOG = LogFactory.getLog(ReviewObjectService.class);

    /**
     * Builds size new, unsaved objects from the helper. A size of 0 gives an empty list, and
     * nothing is stored until one of the save methods is called.
     */
    public List<DynamicObject> generatorEmptyObjs(int size) {
        List<DynamicObject> emptyReviewObjects = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            emptyReviewObjects.add(REVIEW_OBJECT_HELPER.generateEmptyDynamicObject());
        }
        return emptyReviewObjects;
    }

    /**
     * Copies the list into an array and delegates to the array overload of the helper's save.
     */
    public void save(List<DynamicObject> reviewObjects) {
        REVIEW_OBJECT_HELPER.save(reviewObjects.toArray(new DynamicObject[0]));
    }

    public void save(DynamicObject[] reviewObjects) {
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    public void delete(List<DynamicObject> reviewObjects) {
        // Only each object's primary key is used, so the delete acts on whatever rows carry those
        // keys, not on the in-memory state of the objects.
        Object[] deleteIds = reviewObjects.stream().map(DataEntityBase::getPkValue).toArray();
        REVIEW_OBJECT_HELPER.delete(deleteIds);
    }

    public boolean isExists(QFilter[] filters) {
        return REVIEW_OBJECT_HELPER.isExists(filters);
    }

    public DynamicObject[] getReviewObjByActivityId(long activityId) {
        // Filters on the reviewactivity reference itself and selects only the evaluation entry and
        // evaluation tool fields.
        return REVIEW_OBJECT_HELPER.query("entryentity_eval,evaltool", new QFilter("reviewactivity", "=", activityId).toArray());
    }

    /**
     * 根据评审活动获取参评对象数据
     *
     * @param activityId id
     * @return DynamicObject
     */
    public DynamicObject[] getReviewObjectByActivityId(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Selects the wider field set, including talent file, group, dimension values, outer
        // entry, pre-calibration map rows and error-message rows with their type and content.
        return REVIEW_OBJECT_HELPER.query("talentfile,id,entryentity_outer,reviewgroup,entryentity_dimension,entryentity_mapbefore,errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent", new QFilter[]{activityFilter});
    }

    /**
     * 根据评审活动获取已经加入评审组的参评对象数据
     *
     * @param activityId 评审活动id
     * @return DynamicObject
     */
    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // A group id of 0 marks an object not assigned to a review group, so this keeps only
        // joined objects. The count, delete and not-joined queries below use the same rule.
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        return REVIEW_OBJECT_HELPER.query("reviewgroup,talentfile,number", new QFilter[]{activityFilter, reviewGroupFilter});
    }

    /**
     * 根据评审活动获取已加入评审组的参评对象数量
     *
     * @param activityId 评审活动id
     * @return 已加入评审组的参评对象数量
     */
    public int countJoinedReviewObjects(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        // Applies the same two filters as listJoinedReviewObjects but returns only the row count,
        // without loading rows.
        return REVIEW_OBJECT_HELPER.count(REVIEW_OBJECT_HELPER.getEntityName(), new QFilter[]{activityFilter, reviewGroupFilter});
    }

    /**
     * 根据评审活动id, 人才档案id列表获取已经加入评审组的参评对象数据
     *
     * @param activityId    评审活动id
     * @param talentFileIds 人才档案id列表
     * @return DynamicObject
     */
    public DynamicObject[] listJoinedReviewObjectsByTalentFileIds(long activityId, List<Long> talentFileIds) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // A talent file id yields a row only if that file has an object in this activity that has
        // also joined a group.
        QFilter talentFileIdFilter = new QFilter("talentfile.id", "in", talentFileIds);
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        return REVIEW_OBJECT_HELPER.query("name,number,reviewgroup,talentfile", new QFilter[]{activityFilter, talentFileIdFilter, reviewGroupFilter});
    }

    /**
     * 根据评审活动获取未加入评审组的参评对象数据
     *
     * @param activityId 评审活动id
     * @return DynamicObject
     */
    public DynamicObject[] listNotJoinedReviewObjects(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // The inverse of the joined filter: keeps objects of the activity whose group id is 0.
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "=", 0L);
        return REVIEW_OBJECT_HELPER.query("talentfile", new QFilter[]{activityFilter, reviewGroupFilter});
    }

    /**
     * 根据评审活动id, 人才档案id列表获取参评对象数据
     *
     * @param talentFileIds 人才档案id列表
     * @param activityId    评审活动id
     * @return 参评对象数据
     */
    public DynamicObject[] listReviewObjectsByTalentFileIds(List<Long> talentFileIds, long activityId) {

        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        QFilter talentFileFilter = new QFilter("talentfile.id", "in", talentFileIds);

        // Uses loadDynamicObjectArray with the entity name and no selected-field list, unlike the
        // query-based methods. It keeps objects of the activity whether or not they have joined a
        // group.
        return REVIEW_OBJECT_HELPER.loadDynamicObjectArray("oatr_reviewobject",
                new QFilter[]{activityFilter, talentFileFilter});
    }

    /**
     * 根据评审活动id获取已加入评审组的评审对象数据
     */
    public DynamicObject[] listJoinedReviewObjectsByActivityId(long reviewActivityId) {

        // Applies the same joined-group rule as listJoinedReviewObjects, but loads through
        // loadDynamicObjectArray with no field list.
        QFilter activityFilter = new QFilter("reviewactivity.id", "in", reviewActivityId);
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        return REVIEW_OBJECT_HELPER.loadDynamicObjectArray("oatr_reviewobject",
                new QFilter[]{activityFilter, reviewGroupFilter});
    }

    /**
     * 根据评审活动ids获取已加入评审组的评审对象数据
     *
     * @param reviewActivityIds 活动id列表
     * @return DynamicObject
     */
    public DynamicObject[] getJoinedReviewObjectsByActivityIds(List<Long> reviewActivityIds) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "in", reviewActivityIds);
        QFilter reviewGroupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        // Filters across several activities and selects each object's activity, activity status,
        // admin org, review status and group.
        return REVIEW_OBJECT_HELPER.query("reviewactivity,reviewactivity.activitystatus,adminorg,reviewstatus,reviewgroup", new QFilter[]{activityFilter, reviewGroupFilter});
    }

    /**
     * 根据评审对象id查询信息
     *
     * @param reviewObjIds 评审对象id
     * @return 评审对象信息
     */
    public DynamicObject[] listReviewObject(List<Long> reviewObjIds) {
        QFilter idFilter = new QFilter("id", "in", reviewObjIds);
        // Ids with no matching row are simply absent from the returned array.
        return REVIEW_OBJECT_HELPER.query("talentfile,id,supereval,reviewgroup,reviewstatus", new QFilter[]{idFilter});
    }

    /**
     * 根据评审对象id查询Mapinfo信息
     *
     * @param reviewObjIds 评审对象id
     * @return 评审对象信息
     */
    public DynamicObject[] listReviewObjectMapData(List<Long> reviewObjIds) {
        QFilter idFilter = new QFilter("id", "in", reviewObjIds);
        // Selects review status plus the map entry columns that updateCalibrateResult reads and
        // writes.
        return REVIEW_OBJECT_HELPER.query("id,reviewstatus,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue," +
                "entryentity_mapbefore,entryentity_map.mapbeforekey,entryentity_map.calibratesession", new QFilter[]{idFilter});
    }

    /**
     * 查询参评对象是否被移除
     *
     * @param reviewObjIds 参评对象id
     * @return 是否被移除
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> reviewObjIds) {
        // An object counts as removed when its reviewgroup.id is 0. For example, object 11 in
        // group 5 and object 12 in group 0 give {11=false, 12=true}. Ids that are not found are
        // left out of the map, so get returns null for them.
        DynamicObject[] reviewObjects = this.listReviewObject(reviewObjIds);
        if (ArrayUtils.isEmpty(reviewObjects)) {
            // An empty or missing result gives an empty map instead of a stream collect.
            return Collections.emptyMap();
        }

        return Arrays.stream(reviewObjects)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("reviewgroup.id") == 0));
    }

    /**
     * 根据id获取对象
     *
     * @param id id
     * @return 获取响应的参评人
     */
    public DynamicObject getReviewObject(long id) {
        QFilter idFilter = new QFilter("id", "=", id);
        // Selects only the group id, so the returned object is enough to check whether it still
        // belongs to a group.
        return REVIEW_OBJECT_HELPER.queryOne("reviewgroup.id", new QFilter[]{idFilter});
    }

    public void setReviewObjectAbnormalInfo(Long personId, LocaleString abnormalInfo, String abnormalType) {
        List<String> queryStatus = new ArrayList<>(2);
        // Only objects that are waiting to start or in progress (checked or unchecked) receive the
        // message; objects in any other status are left alone.
        queryStatus.add(ObjectStatusEnum.WAIT_START.getCode());
        queryStatus.add(ObjectStatusEnum.GOING_UNCHECK.getCode());
        queryStatus.add(ObjectStatusEnum.GOING_CHECK.getCode());
        QFilter statusFilter = new QFilter("reviewstatus", "in", queryStatus);
        // Matches on personboid, not on the talent file.
        QFilter personFilter = new QFilter("personboid", "=", personId);
        DynamicObject[] reviewObjectDOs = REVIEW_OBJECT_HELPER.query("id,talentfile,errormsgentry,errormsgentry.errormsgtype," +
                "errormsgentry.errormsgcontent", new QFilter[]{statusFilter, personFilter});
        List<DynamicObject> updateErrMsgObjs = Lists.newArrayList();
        for (DynamicObject markErrorMsgObj : reviewObjectDOs) {
            DynamicObjectCollection errorMsgEntry = markErrorMsgObj.getDynamicObjectCollection("errormsgentry");
            // Duplicates are decided by type alone. If a row of this type already exists, it is
            // kept unchanged even when abnormalInfo differs, and the object is not saved.
            boolean present = errorMsgEntry.stream().anyMatch(obj -> obj.getString("errormsgtype").equals(abnormalType));
            if (!present) {
                DynamicObject msgEntry = errorMsgEntry.addNew();
                msgEntry.set("errormsgtype", abnormalType);
                msgEntry.set("errormsgcontent", abnormalInfo);
                updateErrMsgObjs.add(markErrorMsgObj);
            }
        }

        // Saves only the objects that received a new row; nothing is written when none changed.
        if (CollectionUtils.isNotEmpty(updateErrMsgObjs)) {
            REVIEW_OBJECT_HELPER.save(updateErrMsgObjs.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 删除未加入评审对象
     *
     * @param activityId 活动id
     */
    public void deleteNotJoinedObj(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        QFilter groupFilter = new QFilter("reviewgroup.id", "=", 0L);
        // Deletes by filter, so only objects of the activity that never joined a group are
        // removed, and joined objects remain.
        REVIEW_OBJECT_HELPER.deleteByFilter(new QFilter[]{activityFilter, groupFilter});
    }

    /**
     * 获取评审活动下参评对象数量
     *
     * @param activityIds 评审活动id
     * @return 参评对象数量
     */
    public Map<Long, Long> getReviewObjectNumByActivity(List<Long> activityIds) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "in", activityIds);
        QFilter groupFilter = new QFilter("reviewgroup.id", "!=", 0L);
        // Only joined objects are counted, and only the id and activity id are read.
        DynamicObject[] objs =
                REVIEW_OBJECT_HELPER.queryOriginalArray("id,reviewactivity.id", new QFilter[]{activityFilter, groupFilter});
        // Groups the rows by activity and counts them. Rows for activities 7, 7 and 9 give {7=2,
        // 9=1}. An activity with no joined objects is absent from the map rather than mapped to 0.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getLong("reviewactivity.id"),
                Collectors.counting()));
    }

    /**
     * 重置评审对象九宫格位置
     * @param reviewObjectList 参评对象
     * @param reviewActivity 评审活动
     */
    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjectList, DynamicObject reviewActivity) {
        // Nothing is changed when there are no objects or no activity; a warning is logged and the
        // method returns.
        if (CollectionUtils.isEmpty(reviewObjectList) || reviewActivity == null) {
            LOG.warn("resetReviewObjMapBeforePos param error");
            return;
        }
        // The dimension map built next is keyed by object id as a string. Each value maps a
        // dimension id to its value, and the first value wins when a dimension repeats or an
        // object id repeats.
        long reviewActivityId = reviewActivity.getLong("id");
        // 参评对象人才属性信息
        Map<String, Map<Long, Object>> personDimensionData = reviewObjectList.stream()
                .collect(Collectors.toMap(reviewObjDO -> reviewObjDO.getString("id"),
                        reviewObjDO -> reviewObjDO.getDynamicObjectCollection("entryentity_dimension").stream()
                                .collect(Collectors.toMap(dimRow -> dimRow.getLong(PropUtils.getIdDot("dimension")),
                                        dimRow -> dimRow.get("dimensionvalue"), (oldValue, newValue) -> oldValue)),
                        (oldValue, newValue) -> oldValue));
        // 九宫格位置数据
        ReviewTalentMapConfigApplicationService mapConfigService =
                ServiceFactory.getService(ReviewTalentMapConfigApplicationService.class);
        // The config service returns, per object id string, a map of map id to grid position. Its
        // keys must match reviewObjectDO.getString("id") used in the loop below.
        Map<String, Map<Long, String>> talentMapGridPosition =
                mapConfigService.getTalentMapGridPosition(personDimensionData, reviewActivityId);
        LOG.info("resetReviewObjMapBeforePos,personDimensionData:{}, reviewActivityId:{},talentMapGridPosition:{}",
                personDimensionData, reviewActivityId, talentMapGridPosition);
        // 更新参评对象九宫格位置数据
        for (DynamicObject reviewObjectDO : reviewObjectList) {
            // Each object's pre-calibration entry is cleared before any positions are written. An
            // object with no positions returned therefore ends up with an empty entry. Nothing is
            // saved here.
            DynamicObjectCollection mapBeforeEntry = reviewObjectDO.getDynamicObjectCollection("entryentity_mapbefore");
            // 清理原校准前九宫格位置
            mapBeforeEntry.clear();
            //更新
            Map<Long, String> positionInfo = talentMapGridPosition.get(reviewObjectDO.getString("id"));
            // A missing or empty position map leaves this object's entry cleared and moves on to
            // the next one.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(positionInfo)) {
                continue;
            }
            positionInfo.forEach((mapId, positionValue) -> {
                // Empty positions add no row. For example, {1="p", 2=""} yields a single row with
                // key 1 and value "p".
                if (HRStringUtils.isEmpty(positionValue)) {
                    return;
                }
                DynamicObject mapBeforeRow = mapBeforeEntry.addNew();
                mapBeforeRow.set("mapbeforekey", mapId);
                mapBeforeRow.set("mapbeforevalue", positionValue);
            });
        }
    }

    /**
     * 更新校准结果
     *
     * @param calibrateResultData 校准结果KV对
     * @param mapIdKey            九宫格维度
     * @param sessionId           校准环节ID
     */
    public void updateCalibrateResult(List<Long> reviewObjIds, Map<Long, String> calibrateResultData, String mapIdKey, long sessionId) {

        // 获取参评对象
        DynamicObject[] reviewObjectMapData = this.listReviewObjectMapData(reviewObjIds);

        // When none of the ids are found, nothing is updated.
        if (ArrayUtils.isEmpty(reviewObjectMapData)) {
            return;
        }

        for (DynamicObject reviewObject : reviewObjectMapData) {
            String reviewStatus = reviewObject.getString("reviewstatus");
            // Recording a result moves an object from GOING_UNCHECK to GOING_CHECK; any other
            // status is kept.
            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())) {
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
            }

            DynamicObjectCollection entryEntityMap = reviewObject.getDynamicObjectCollection("entryentity_map");
            Optional<DynamicObject> isExistsMap = entryEntityMap
                    .stream().filter(entry -> HRStringUtils.equals(mapIdKey, entry.getString("mapkey"))).findFirst();
            // Looked up by object id, so this is null when the result map has no entry for this
            // object.
            String calibrateResult = calibrateResultData.get(reviewObject.getLong("id"));
            // When a row for mapIdKey exists, only the first such row is touched, and only when
            // the result is non-empty. A null or empty result keeps that row's old value and
            // session.
            if (isExistsMap.isPresent()) {
                for (DynamicObject entryMap : entryEntityMap) {
                    String mapKey = entryMap.getString("mapkey");
                    if (!HRStringUtils.equals(mapKey, mapIdKey)) {
                        continue;
                    }
                    if (HRStringUtils.isNotEmpty(calibrateResult)) {
                        entryMap.set("mapvalue", calibrateResult);
                        entryMap.set("calibratesession", sessionId);
                    }
                    break;
                }
            } else {

                // When no row for mapIdKey exists, a row is added with the result and session even
                // if the result is null or empty.
                DynamicObject entityNew = entryEntityMap.addNew();
                entityNew.set("mapkey", mapIdKey);
                entityNew.set("mapvalue", calibrateResult);
                entityNew.set("calibratesession", sessionId);
            }
        }

        // Writes back every loaded object with update, including objects whose rows did not
        // change.
        REVIEW_OBJECT_HELPER.update(reviewObjectMapData);
    }

    /**
     * 根据人员id更新参评信息的储备人才冗余名称
     *
     * @param name     名称
     * @param personId 人员id
     */
    public void updateReserveTalentNameByPersonId(String name, Long personId) {

        // 当前被参评人参与信息
        QFilter idQFilter = new QFilter("person.id", "=", personId);
        // Loads only the rows whose name differs from the new one. When all rows already match,
        // nothing is saved.
        QFilter diffNameQFilter = new QFilter("name", "!=", name);
        DynamicObject[] result =
                REVIEW_OBJECT_HELPER.query("id,person.id,name", new QFilter[]{idQFilter, diffNameQFilter});

        if (result.length > 0) {
            Arrays.stream(result).forEach(p -> p.set("name", name));
            REVIEW_OBJECT_HELPER.save(result);
        }
    }

    /**
     * 根据人员id更新参评信息的储备人才冗余工号
     *
     * @param number   工号
     * @param personId 人员id
     */
    public void updateReserveTalentNumberByPersonId(String number, Long personId) {

        // 当前被参评人参与信息
        QFilter idQFilter = new QFilter("person.id", "=", personId);
        // Loads only the rows whose number differs from the new one. When all rows already match,
        // nothing is saved.
        QFilter diffNumberQFilter = new QFilter("number", "!=", number);
        DynamicObject[] result =
                REVIEW_OBJECT_HELPER.query("id,person.id,number", new QFilter[]{idQFilter, diffNumberQFilter});

        if (result.length > 0) {
            Arrays.stream(result).forEach(p -> p.set("number", number));
            REVIEW_OBJECT_HELPER.save(result);
        }
    }
}
