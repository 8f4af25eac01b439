/*
 * Maintains the collaborator entries (entryentity) of review groups stored in oatr_reviewgroup.
 * personInfoSnapshot hands the entries of the given activities' groups to UpdateHistoryVidService
 * with PROP_MAPPING and then saves the groups. fillWorkInfo chains three HR remote calls, from
 * user to person to primary file to card fields, to fill empty work fields on entries not loaded
 * from the database. updateActivityCollaboratorNum recounts active collaborators under a
 * per-activity lock and transaction. Both sendMsgNotifyCollaborator overloads build old and new
 * maps of group id to collaborator id to status, and mergeCollaboratorSendMsg diffs them and sends
 * one begin or stop message per distinct group-name combination.
 */
package kd.tdc.oatr.bussiness.domain.collaborator.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ext.BosMessageService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.VidPropType;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {
    private static final Log LOG = LogFactory.getLog(ReviewCollaboratorServiceImpl.class);
    private static final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);
    /**
     * Shared by every method that reads or saves review group records; queries select these by
     * their reviewactivity field.
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * Maps each vid property type to the entry field names that hold that reference; filled once
     * in the static block below and passed unchanged to every vid update.
     */
    private static final Map<VidPropType, List<String>> PROP_MAPPING = Maps.newHashMapWithExpectedSize(4);

    static {
        PROP_MAPPING.put(VidPropType.JOB, Collections.singletonList("job"));
        PROP_MAPPING.put(VidPropType.ADMIN_ORG, Collections.singletonList("adminorg"));
        PROP_MAPPING.put(VidPropType.POSITION, Collections.singletonList("position"));
        PROP_MAPPING.put(VidPropType.STAND_POSITION, Collections.singletonList("std_position"));
    }

    /**
     * 历史vid 数据同步
     */
    @Override
    public void personInfoSnapshot(DynamicObject[] reviewActivityDOArr) {
        if (reviewActivityDOArr == null || reviewActivityDOArr.length == 0) {
            return;
        }
        List<Long> activityIdList = Arrays.stream(reviewActivityDOArr)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // The in filter matches groups of any of the given activities, so one query covers the
        // whole batch.
        QFilter idQF = new QFilter("reviewactivity", "in", activityIdList);

        // Only the entry collection and the four fields named in PROP_MAPPING are selected; no
        // groups means nothing to update or save.
        DynamicObject[] dynamicObjects = REPOSITORY.query("entryentity,adminorg,position,std_position,job", new QFilter[]{idQF});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        UpdateVidDto updateVidDto = new UpdateVidDto();
        // Entries of all groups are flattened into one list so a single updateHistoryVid call
        // handles the whole batch.
        updateVidDto.setDynamicObjectList(Arrays.stream(dynamicObjects)
                .map(dy -> dy.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));

        updateVidDto.setPropMapping(ReviewCollaboratorServiceImpl.PROP_MAPPING);
        UpdateHistoryVidService.getInstance().updateHistoryVid(updateVidDto);
        // Saving comes after the vid update, so the group records written back own the entries
        // that were just passed to it.
        REPOSITORY.save(dynamicObjects);
    }

    /**
     * Reads a reference field that may hold either a loaded DynamicObject or a raw Long id and
     * returns the id; null or any other type returns 0, so an unset collaborator yields 0.
     */
    private long getPropId(DynamicObject dynamicObject, String prop) {
        Object o = dynamicObject.get(prop);
        if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getLong("id");
        }

        if (o instanceof Long) {
            return (long) o;
        }

        return 0;
    }

    @Override
    public void fillWorkInfo(DynamicObjectCollection reviewCollaboratorDOCol) {
        if (CollectionUtils.isEmpty(reviewCollaboratorDOCol)) {
            return;
        }

        // Only rows not loaded from the database, that is rows added in this edit, are looked up;
        // a row without a collaborator adds id 0, and duplicate users stay in the list.
        List<Long> userIdList = reviewCollaboratorDOCol.stream()
                .filter(dy -> !dy.getDataEntityState().getFromDatabase())
                .map(dy -> getPropId(dy, "collaborator"))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(userIdList)) {
            return;
        }

        Map<String, Object> personInfoResult = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "queryPersonInfoByUserIds",
                new Object[]{userIdList});
        // The result must carry a true success flag; an empty map or a false flag logs the user
        // ids and stops without filling anything.
        if (CollectionUtils.isEmpty(personInfoResult) || !((boolean) personInfoResult.get("success"))) {
            LOG.warn("no hrpiPersonId,userId: {}", userIdList);
            return;
        }
        // { userId:{person: personId } }
        Map<Long, Map<String, Object>> personData = (Map<Long, Map<String, Object>>) personInfoResult.get("data");

        // userId -> hrpiPersonId
        Map<Long, Long> userId2PersonId = new HashMap<>(personData.size());
        // Each value of data holds the person id under the key person; users missing from data are
        // never filled.
        personData.forEach((userId, personInfo) -> userId2PersonId.put(userId, (Long) personInfo.get("person")));
        LOG.info("user-hrpiPersonId, userId2PersonId: {}", userId2PersonId);

        // person 对应的主 erManFile
        Map<Long, DynamicObject> erManFileMap = (Map<Long, DynamicObject>) HRMServiceHelper.invokeBizService("hr", "hspm", "IHSPMService",
                "listPrimaryErmanFile", new Object[]{Lists.newArrayList(userId2PersonId.values())});

        // person -> ermanFile
        Map<Long, Long> person2ErManFileMap = Maps.newHashMapWithExpectedSize(erManFileMap.size());
        // Only the id of each person's primary file is kept, since getCardFields below takes file
        // ids.
        erManFileMap.forEach((personId, erManFile) -> person2ErManFileMap.put(personId, erManFile.getLong("id")));

        if (CollectionUtils.isEmpty(erManFileMap)) {
            LOG.warn("no erManFile,userId2PersonId: {}", userId2PersonId);
            return;
        }

        LOG.info("person2ermanfileMap:{}", person2ErManFileMap);
        // Each returned map is one card row whose person_id links back to a user and whose
        // position_id, job_id, adminorg_id and stdposition_id feed the fields below.
        List<Map<String, Object>> cardFields = (List<Map<String, Object>>) HRMServiceHelper.invokeBizService("hr", "hspm",
                "IHSPMService", "getCardFields", new Object[]{Lists.newArrayList(person2ErManFileMap.values())});
        if (CollectionUtils.isEmpty(cardFields)) {
            LOG.warn("no cardFields,userId2PersonId: {}", userId2PersonId);
            return;
        }

        userId2PersonId.forEach((userId, personId) -> {
            for (Map<String, Object> cardField : cardFields) {
                LOG.info("fillWorkInfo mapping userId2PersonId:{},{}", userId, cardField.get("person_id"));
                if (personId != ((long) cardField.get("person_id"))) {
                    continue;
                }
                // 信息补齐
                reviewCollaboratorDOCol.stream()
                        .filter(dy -> (userId == getPropId(dy, "collaborator")))
                        .findFirst().ifPresent(dy -> {
                    // Only the first row in the whole collection with this collaborator is filled.
                    // If several card rows share a person id, the first non-null value per field
                    // wins, because later values only fill fields that are still null.
                    setValueSkipNotNull(dy, "position", cardField.get("position_id"));
                    setValueSkipNotNull(dy, "job", cardField.get("job_id"));
                    setValueSkipNotNull(dy, "adminorg", cardField.get("adminorg_id"));
                    setValueSkipNotNull(dy, "std_position", cardField.get("stdposition_id"));
                });
            }
        });
    }

    /**
     * Writes the value only when it is non-null and the field is currently null, so a value
     * already on the row is never overwritten.
     */
    private void setValueSkipNotNull(DynamicObject dynamicObject, String prop, Object value) {
        if (Objects.isNull(value)) {
            return;
        }

        if (Objects.isNull(dynamicObject.get(prop))) {
            dynamicObject.set(prop, value);
        }
    }

    /**
     * 更新协作人数
     */
    @Override
    public void updateActivityCollaboratorNum(long activityId) {
        // Id 0 means no activity, so nothing is locked or saved.
        if (activityId == 0) {
            return;
        }

        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // The lock name includes the activity id, so recounts of one activity run one at a time
        // while other activities are not blocked; the transaction handle closes before the lock.
        try (DLock lock = DLock.create("updateCollaboratorNum_" + activityId)) {
            try (TXHandle txHandle = TX.required("updateActivityCollaboratorNum")) {
                try {
                    // If the lock is not obtained within the 10000 timeout, KDBizException is
                    // thrown and handled by the catch below like any other failure.
                    if (lock.tryLock(10000)) {
                        // Each row read here is one entry with its collaborator and status, across
                        // all groups of the activity.
                        DynamicObject[] dynamicObjects = REPOSITORY.queryOriginalArray("entryentity.collaborator,entryentity.colstatus",
                                new QFilter("reviewactivity", "=", activityId).toArray());
                        // Counts distinct collaborators whose status is 1 in any group. Example:
                        // group A has (u1,1), (u2,0) and group B has (u1,1), (u3,1); u1 counts
                        // once, so the result is 2.
                        long collaboratorNum = Arrays.stream(dynamicObjects)
                                .filter(dynamicObject -> HRStringUtils.equals("1",
                                        dynamicObject.getString("entryentity.colstatus")))
                                .map(dy -> dy.getLong("entryentity.collaborator"))
                                .distinct()
                                .count();

                        // 协作人数
                        DynamicObject reviewActivity = activityHelper.queryOne("collaboratornum",
                                new QFilter("id", "=", activityId));
                        reviewActivity.set("collaboratornum", collaboratorNum);
                        activityHelper.saveOne(reviewActivity);
                    } else {
                        throw new KDBizException("save error！");
                    }
                } catch (Exception exception) {
                    // The transaction is marked for rollback before the exception is logged and
                    // rethrown, so callers still see the error.
                    txHandle.markRollback();
                    LOG.error("updateActivityCollaboratorNum error: ", exception);
                    throw exception;
                }
            }
        }
    }

    /**
     * 评审组保存后发送消息通知加入或移出协作
     *
     * @param newReviewGroupObjs 待保存的评审组实体
     * @param oldReviewGroupObjs 已保存的评审组实体
     */
    @Override
    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs) {
        // Builds group id to a map of collaborator user id to status from the unsaved groups; if a
        // user appears twice in one group, or a group id twice, the first one is kept.
        Map<Long, Map<Long, String>> newCollaborateMap = Arrays.stream(newReviewGroupObjs).collect(
                Collectors.toMap(
                        reviewGroupObj -> reviewGroupObj.getLong("id"),
                        reviewGroupObj -> reviewGroupObj.getDynamicObjectCollection("entryentity").stream().collect(
                                Collectors.toMap((entry -> entry.getLong("collaborator.id")), (entry -> entry.getString("colstatus")), (v1, v2) -> v1)
                        ),
                        (v1, v2) -> v1
                ));
        Map<Long, Map<Long, String>> oldCollaborateMap = Arrays.stream(oldReviewGroupObjs).collect(
                Collectors.toMap(
                        reviewGroupObj -> reviewGroupObj.getLong("id"),
                        reviewGroupObj -> reviewGroupObj.getDynamicObjectCollection("entryentity").stream().collect(
                                Collectors.toMap((entry -> entry.getLong("collaborator.id")), (entry -> entry.getString("colstatus")), (v1, v2) -> v1)
                        ),
                        (v1, v2) -> v1
                ));
        // The activity name is read from the first stored group, so oldReviewGroupObjs must not be
        // empty and all groups are taken to share one activity.
        String activityName = oldReviewGroupObjs[0].getString("reviewactivity.name");

        // Group names come from the stored groups only; a group present only in the new array gets
        // neither a name nor a diff.
        Map<Long, String> groupNameMap = Arrays.stream(oldReviewGroupObjs).collect(
                Collectors.toMap(groupObj -> groupObj.getLong("id"), (groupObj -> groupObj.getString("name")), (v1, v2) -> v1)
        );

        mergeCollaboratorSendMsg(newCollaborateMap, oldCollaborateMap, groupNameMap, activityName);
    }

    @Override
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds) {
        // The stored state is loaded here by id, while the caller supplies the new state already
        // as a map.
        DynamicObject[] oldReviewGroupObjs = reviewGroupService.listReviewGroup(reviewGroupIds);
        if (HRArrayUtils.isEmpty(oldReviewGroupObjs)) {
            return;
        }
        String activityName = oldReviewGroupObjs[0].getString("reviewactivity.name");

        Map<Long, String> groupNameMap = Arrays.stream(oldReviewGroupObjs).collect(
                Collectors.toMap(groupObj -> groupObj.getLong("id"), (groupObj -> groupObj.getString("name")), (v1, v2) -> v1)
        );
        // Unlike the other overload, a user appearing twice in one group keeps the last status,
        // since put overwrites.
        Map<Long, Map<Long,String>> oldGroupCollaStatusMap = new HashMap<>(16);
        long reviewGroupId;
        Map<Long,String> collaStatusMap;
        long userId;
        String colStatus;
        for (DynamicObject oldReviewGroupObj : oldReviewGroupObjs) {
            reviewGroupId = oldReviewGroupObj.getLong("id");
            collaStatusMap = new HashMap<>(16);
            DynamicObjectCollection entryEntity = oldReviewGroupObj.getDynamicObjectCollection("entryentity");
            if (!HRCollUtil.isEmpty(entryEntity)) {
                for (DynamicObject entry : entryEntity) {
                    userId = entry.getLong("collaborator.id");
                    colStatus = entry.getString("colstatus");
                    collaStatusMap.put(userId,colStatus);
                }
            }
            // A group with no entries still gets an empty map, so every user with status 1 in its
            // new state counts as joining.
            oldGroupCollaStatusMap.put(reviewGroupId,collaStatusMap);
        }
        mergeCollaboratorSendMsg(groupCollaStatusMap, oldGroupCollaStatusMap, groupNameMap, activityName);
    }

    /**
     * Diffs each stored group against its new state: a removed user whose old status was 1 stops;
     * a kept user whose status changed starts if the new status is 1 and stops otherwise; an added
     * user starts if its status is 1. Example: old {u1:1, u2:0}, new {u2:1, u3:1} gives stop [u1]
     * and begin [u2, u3].
     */
    public void mergeCollaboratorSendMsg(Map<Long, Map<Long, String>> newGroupCollaStatusMap, Map<Long, Map<Long, String>> oldGroupCollaStatusMap,
                                         Map<Long, String> groupNameMap, String activityName) {
        String colStatus;
        String newColStatus;
        List<Long> beginCollaUserIds;
        List<Long> stopCollaUserIds;
        Map<Long, List<Long>> groupBeginCollaUserIdsMap = new HashMap<>(16);
        Map<Long, List<Long>> groupStopCollaUserIdsMap = new HashMap<>(16);
        Map<Long, String> newCollaborateMap;
        Map<Long, String> oldCollaborateMap;
        for (Map.Entry<Long, Map<Long, String>> oldGroupCollaEntry : oldGroupCollaStatusMap.entrySet()) {
            Long groupId = oldGroupCollaEntry.getKey();
            oldCollaborateMap = oldGroupCollaEntry.getValue();
            // Every group key of the old map must also be a key of the new map, since the lookups
            // below use the result directly.
            newCollaborateMap = newGroupCollaStatusMap.get(groupId);
            beginCollaUserIds = new ArrayList<>(10);
            stopCollaUserIds = new ArrayList<>(10);
            for (Map.Entry<Long, String> oldEntry : oldCollaborateMap.entrySet()) {
                Long collaboratorId = oldEntry.getKey();
                colStatus = oldEntry.getValue();
                if (!newCollaborateMap.containsKey(collaboratorId)) {
                    // 删除协作人
                    if ("1".equals(colStatus)) {
                        stopCollaUserIds.add(collaboratorId); // 删除且状态为继续协作，为移除协作者情况
                    }
                    continue;
                }
                newColStatus = newCollaborateMap.get(collaboratorId);
                // The old status must be non-null because equals is called on it; a change between
                // two statuses other than 1 still counts as stopping.
                if (!colStatus.equals(newColStatus)) {
                    if ("1".equals(newColStatus)) {
                        // 状态改为继续协作时，给协作人员发送加入协作通知
                        beginCollaUserIds.add(collaboratorId);
                    } else {
                        // 状态改为非继续协作时，给协作人员发送停止协作通知
                        stopCollaUserIds.add(collaboratorId);
                    }
                }
            }
            Set<Long> userIds = new HashSet<>(newCollaborateMap.keySet());
            userIds.removeAll(oldCollaborateMap.keySet());
            for (Long userId : userIds) {
                newColStatus = newCollaborateMap.get(userId);
                if ("1".equals(newColStatus)) {
                    beginCollaUserIds.add(userId);
                }
            }
            groupBeginCollaUserIdsMap.put(groupId,beginCollaUserIds);
            groupStopCollaUserIdsMap.put(groupId,stopCollaUserIds);
        }

        // Inverts group to users into user to group names, so a user who starts in two groups gets
        // both names in one message.
        Map<Long,List<String>> beginCollaUserGroupMap = getUserToGroupNameMap(groupNameMap, groupBeginCollaUserIdsMap);
        Map<Long,List<String>> stopCollaUserGroupMap = getUserToGroupNameMap(groupNameMap, groupStopCollaUserIdsMap);

        // Users with the same set of group names share a key. Example: u1 starts in A and B, u2 in
        // B and A; both get key A#B and one message goes to [u1, u2].
        Pair<Map<String, List<Long>>, Map<String, List<String>>> beginSameGroupUserInfo = getSameGroupUserInfo(beginCollaUserGroupMap);
        // 加入协作的用户按所在评审组组合分组，相同组合合并发送消息通知
        Map<String, List<Long>> beginSameGroupUserIdsMap = beginSameGroupUserInfo.getLeft();
        Map<String, List<String>> beginSameGroupNameMap = beginSameGroupUserInfo.getRight();

        Pair<Map<String, List<Long>>, Map<String, List<String>>> stopSameGroupUserInfo = getSameGroupUserInfo(stopCollaUserGroupMap);
        // 停止协作的用户按所在评审组组合分组，相同组合合并发送消息通知
        Map<String, List<Long>> stopSameGroupUserIdsMap = stopSameGroupUserInfo.getLeft();
        Map<String, List<String>> stopSameGroupNameMap = stopSameGroupUserInfo.getRight();

        String sameGroupKey;
        List<Long> userIds;
        List<String> groupNameList;
        // One begin message goes out per distinct group-name set, addressed to every user with
        // that set; stop messages follow after all begin messages.
        for (Map.Entry<String, List<Long>> sameGroupUserIdsEntry : beginSameGroupUserIdsMap.entrySet()) {
            sameGroupKey = sameGroupUserIdsEntry.getKey();
            userIds = sameGroupUserIdsEntry.getValue();
            groupNameList = beginSameGroupNameMap.get(sameGroupKey);
            // 发送消息通知加入协作
            sendBeginCollaMsg(userIds, activityName, groupNameList);
        }
        for (Map.Entry<String, List<Long>> sameGroupUserIdsEntry : stopSameGroupUserIdsMap.entrySet()) {
            sameGroupKey = sameGroupUserIdsEntry.getKey();
            userIds = sameGroupUserIdsEntry.getValue();
            groupNameList = stopSameGroupNameMap.get(sameGroupKey);
            // 发送消息通知终止协作
            sendStopCollaMsg(userIds, activityName, groupNameList);
        }
    }

    /**
     * Returns a key-to-user-ids map on the left and a key-to-group-names map on the right; both
     * use the same key, so the caller pairs users with names by key.
     */
    private Pair<Map<String, List<Long>>, Map<String, List<String>>> getSameGroupUserInfo(Map<Long, List<String>> userGroupMap) {
        Map<String, List<Long>> sameGroupUserIdsMap = new HashMap<>(16);
        Map<String, List<String>> sameGroupNameMap = new HashMap<>(16);
        String sameGroupNameKey;
        Long userId;
        List<String> groupNames;
        List<Long> userIds;
        for (Map.Entry<Long, List<String>> userGroupEntry : userGroupMap.entrySet()) {
            userId = userGroupEntry.getKey();
            groupNames = userGroupEntry.getValue();
            // Sorting in place makes the key independent of the order groups were visited; it
            // reorders the lists held in userGroupMap.
            Collections.sort(groupNames);
            sameGroupNameKey = StringUtils.join(groupNames, "#");
            userIds = sameGroupUserIdsMap.get(sameGroupNameKey);
            // An absent key yields null, so a new list is created and put back; existing lists are
            // appended to and put again under the same key.
            if (HRCollUtil.isEmpty(userIds)) {
                userIds = new ArrayList<>(10);
            }
            userIds.add(userId);
            sameGroupUserIdsMap.put(sameGroupNameKey, userIds);
            sameGroupNameMap.put(sameGroupNameKey, groupNames);
        }
        return Pair.of(sameGroupUserIdsMap, sameGroupNameMap);
    }

    /**
     * Builds user id to the names of every group in which that user starts or stops; a user in n
     * groups gets a list of n names, and a group id absent from groupNameMap adds a null name.
     */
    private Map<Long, List<String>> getUserToGroupNameMap(Map<Long, String> groupNameMap, Map<Long, List<Long>> groupCollaUserIdsMap) {
        Map<Long, List<String>> userGroupNamesMap = new HashMap<>(16);
        Long groupId;
        String groupName;
        List<Long> userIds;
        List<String> groupNameList;
        for (Map.Entry<Long, List<Long>> groupCollaUserEntry : groupCollaUserIdsMap.entrySet()) {
            groupId = groupCollaUserEntry.getKey();
            groupName = groupNameMap.get(groupId);
            userIds = groupCollaUserEntry.getValue();
            for (Long userId : userIds) {
                groupNameList = userGroupNamesMap.get(userId);
                if (HRCollUtil.isEmpty(groupNameList)) {
                    groupNameList = new ArrayList<>(10);
                }
                groupNameList.add(groupName);
                userGroupNamesMap.put(userId, groupNameList);
            }
        }
        return userGroupNamesMap;
    }

    /**
     * Builds the join notification: the localized title also serves as the tag, the content names
     * the current request user, the activity and the joined group names, and the message goes to
     * all listed users with sender id 0 and no link, business id or entity number.
     */
    private void sendBeginCollaMsg(List<Long> beginCollaUserIds, String activityName, List<String> groupNames) {
        String title = ResManager.loadKDString("盘点活动协作通知", "ReviewCollaboratorServiceImpl_0", "tdc-oatr-business");
        String userName = RequestContext.get().getUserName();
        String separator = ResManager.loadKDString("、", "ReviewCollaboratorServiceImpl_3", "tdc-oatr-business");
        String groupName = StringUtils.join(groupNames, separator);
        String content = ResManager.loadKDString("{0}向你分配了{1}中{2}的协作工作",
                "ReviewCollaboratorServiceImpl_1", "tdc-oatr-business", new Object[]{userName, activityName, groupName});

        String contentUrl = null;
        Long senderId = 0L;
        String tag = ResManager.loadKDString("盘点活动协作通知", "ReviewCollaboratorServiceImpl_0", "tdc-oatr-business");
        Long bizDataId = null;
        String entityNumber = null;
        BosMessageService.sendMessage(title, content, contentUrl, senderId, beginCollaUserIds, tag, bizDataId, entityNumber);
    }

    /**
     * Same message layout as sendBeginCollaMsg, using the stop resource keys for the title, tag
     * and content.
     */
    private void sendStopCollaMsg(List<Long> stopCollaUserIds, String activityName, List<String> groupNames) {
        String title = ResManager.loadKDString("盘点活动协作停止通知", "ReviewCollaboratorServiceImpl_2", "tdc-oatr-business");
        String userName = RequestContext.get().getUserName();
        String separator = ResManager.loadKDString("、", "ReviewCollaboratorServiceImpl_3", "tdc-oatr-business");
        String groupName = StringUtils.join(groupNames, separator);
        String content = ResManager.loadKDString("{0}停止了你对于{1}中{2}的协作工作",
                "ReviewCollaboratorServiceImpl_4", "tdc-oatr-business", new Object[]{userName, activityName, groupName});

        String contentUrl = null;
        Long senderId = 0L;
        String tag = ResManager.loadKDString("盘点活动协作停止通知", "ReviewCollaboratorServiceImpl_2", "tdc-oatr-business");
        Long bizDataId = null;
        String entityNumber = null;
        BosMessageService.sendMessage(title, content, contentUrl, senderId, stopCollaUserIds, tag, bizDataId, entityNumber);
    }

}
