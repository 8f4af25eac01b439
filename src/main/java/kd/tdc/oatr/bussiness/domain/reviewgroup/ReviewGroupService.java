/*
 * Reads and writes review-group records of oatr_reviewgroup through one static helper shared by
 * every method and instance. Each query method builds QFilter conditions on id, reviewactivity.id,
 * number or entry fields, and returns DynamicObject rows or a single object. initOneGroup creates
 * an activity's group numbered "default", which queryDefaultReviewGroup later finds.
 * listReviewGroupByGroup feeds the collaborator map and name list. The map feeds the group-id
 * overload of hasPermCollaborator, which checks the current request's user against that group's
 * collaborators.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

public class ReviewGroupService {

    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * 计数
     *
     * @param filters filters
     * @return int
     */
    public int count(QFilter[] filters) {
        // The entity name is passed again explicitly next to the filters, although the helper is
        // already bound to it.
        return REVIEW_GROUP_HELPER.count("oatr_reviewgroup", filters);
    }

    /**
     * List review group
     *
     * @param ids id
     * @return {@link DynamicObject[]}
     */
    public DynamicObject[] listReviewGroup(List<Long> ids) {
        QFilter groupIdFilter = new QFilter("id", "in", ids);
        // Unlike the queryOriginalArray methods below, this uses query and also loads
        // entryentity.colstatus with the collaborator fields.
        return REVIEW_GROUP_HELPER.query("id,reviewactivity,entryentity.collaborator,entryentity.collaborator.number,entryentity.colstatus", new QFilter[]{groupIdFilter});
    }

    /**
     * Save review group
     *
     * @param reviewGroups review groups
     */
    public void saveReviewGroup(DynamicObject[] reviewGroups) {
        // An empty array returns early, so the helper's save is not called.
        if (HRArrayUtils.isEmpty(reviewGroups)) {
            return;
        }
        REVIEW_GROUP_HELPER.save(reviewGroups);
    }

    /**
     * Init one group
     *
     * @param pkValue pk value
     */
    public void initOneGroup(Object pkValue) {
        DynamicObject reviewGroup = REVIEW_GROUP_HELPER.generateEmptyDynamicObject();
        reviewGroup.set("reviewactivity", pkValue);
        // The new group is given sortnum 1 and enable "1", so it starts as the activity's first
        // enabled group.
        reviewGroup.set("sortnum", 1);
        reviewGroup.set("enable", "1");
        reviewGroup.set("status", "C");
        // Name and description are read from localized resources by key in the tdc-oatr-business
        // project, not stored as fixed text.
        reviewGroup.set("name", ResManager.getLocaleString("默认盘点组","ReviewGroupService_0","tdc-oatr-business"));
        // queryDefaultReviewGroup matches on this number to find the activity's default group
        // again.
        reviewGroup.set("number", "default");
        reviewGroup.set("description", ResManager.getLocaleString("默认生成的盘点组，盘点活动下对象使用工具一致时使用。","ReviewGroupService_1","tdc-oatr-business"));
        REVIEW_GROUP_HELPER.saveOne(reviewGroup);
    }

    /**
     * id 是否存在
     *
     * @param id id
     * @return boolean
     */
    public boolean isExists(Object id) {
        return REVIEW_GROUP_HELPER.isExists(id);
    }

    /**
     * 判断是否存在
     *
     * @param qFilter filter
     * @return boolean
     */
    public boolean isExists(QFilter[] qFilter) {
        return REVIEW_GROUP_HELPER.isExists(qFilter);
    }




    /**
     * List review group by activity
     *
     * @param reviewActivityId 评审活动id
     * @return {@link DynamicObject[]}
     */
    public DynamicObject[] listReviewGroupByActivity(Object reviewActivityId) {
        QFilter filterActivityId = new QFilter("reviewactivity.id", "=", reviewActivityId);
        // The alias "collaborator.number" renames the entry collaborator's number column in each
        // flat row.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.collaborator.number collaborator.number", new QFilter[]{filterActivityId});
    }

    /**
     * 查询默认盘点组
     */
    public DynamicObject queryDefaultReviewGroup(Object reviewActivityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", reviewActivityId);
        QFilter defaultFilter = new QFilter("number", "=", "default");
        // Both filters are passed together, so only the row numbered "default" under this activity
        // is returned.
        return REVIEW_GROUP_HELPER.queryOne(new QFilter[]{activityFilter, defaultFilter});

    }


    /**
     * List review group by group
     *
     * @param reviewGroupId 评审组id
     * @return {@link DynamicObject[]}
     */
    public DynamicObject[] listReviewGroupByGroup(List<Long> reviewGroupId) {
        QFilter filterGroupId = new QFilter("id", "in", reviewGroupId);
        // The aliases collaborator.number and collaborator.name name the flat columns;
        // listReviewGroupCollaboratorName reads the name column.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.collaborator.number collaborator.number,entryentity.collaborator.name collaborator.name", new QFilter[]{filterGroupId});
    }

    /**
     * List review group by coll id
     *
     * @param reviewActivityId 评审活动id
     * @return {@link DynamicObject[]}
     */
    public DynamicObject[] listReviewGroupByCollId(Object reviewActivityId) {
        QFilter filterActivityId = new QFilter("reviewactivity.id", "=", reviewActivityId);
        // Besides collaborator and colstatus, it loads each entry's adminorg, position, job and
        // std_position for the activity's groups.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.colstatus,entryentity.adminorg,entryentity.position,entryentity.job,entryentity.std_position", new QFilter[]{filterActivityId});
    }

    public DynamicObject getReviewGroupById(Object id) {
        QFilter filter = new QFilter("id", "=", id);
        return REVIEW_GROUP_HELPER.queryOriginalOne("id,name,number", new QFilter[]{filter});

    }

    public DynamicObject getReviewGroupByColId(Object reviewActivityId, Object collaboratorId) {
        QFilter filterActivityId = new QFilter("reviewactivity.id", "=", reviewActivityId);
        // This matches the entry row's id (entryentity.id), whereas getReviewGroupByBosUser
        // matches entryentity.collaborator.
        QFilter filterCollId = new QFilter("entryentity.id", "=", collaboratorId);

        return REVIEW_GROUP_HELPER.queryOriginalOne("id,name,number,reviewactivity,entryentity.collaborator,entryentity.collaborator.name", new QFilter[]{filterCollId, filterActivityId});
    }

    /**
     * 查询所有盘点组
     */
    public DynamicObject[] getReviewGroupByActivityId(Object reviewActivityId) {
        QFilter filterActivityId = new QFilter("reviewactivity.id", "=", reviewActivityId);
        // Only the id and the entry collaborator are loaded, which keeps rows small when every
        // group of an activity is read.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,entryentity.collaborator", new QFilter[]{filterActivityId});

    }

    /**
     * 业务单元 调整人权限 查询
     */
    public DynamicObject[] getReviewGroupByBosUser(Object reviewActivityId, long bosUserid) {
        QFilter filterActivityId = new QFilter("reviewactivity.id", "=", reviewActivityId);
        // A group passes when any entry's collaborator equals the given user id, within the given
        // activity.
        QFilter filterCollId = new QFilter("entryentity.collaborator", "=", bosUserid);

        return REVIEW_GROUP_HELPER.queryOriginalArray("id,name,number,reviewactivity,entryentity.collaborator", new QFilter[]{filterCollId, filterActivityId});
    }

    /**
     * 盘点组人key-id,value-盘点组人id
     *
     * @param reviewGroupId 评审组id
     * @return {@link Map}<{@link Long}, {@link List}<{@link Long}>>
     */
    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> reviewGroupId){
        DynamicObject[] reviewGroupObj = this.listReviewGroupByGroup(reviewGroupId);
        // Each returned row gives one collaborator, grouped under its group id; for example rows
        // (10, user 1), (10, user 2), (11, user 3) give {10: [1, 2], 11: [3]}. A group with no
        // rows gets no key at all.
        return Arrays.stream(reviewGroupObj).collect(Collectors.groupingBy(obj -> obj.getLong("id"),
                Collectors.mapping(obj -> obj.getLong("entryentity.collaborator"), Collectors.toList())));
    }

    /**
     * 盘点组人姓名
     *
     * @param reviewGroupId 评审组id
     * @return {@link List}<{@link String}>
     */
    public List<String> listReviewGroupCollaboratorName(Long reviewGroupId){
        DynamicObject[] reviewGroupObj = this.listReviewGroupByGroup(Collections.singletonList(reviewGroupId));
        // This reads one name per returned row in row order, so a collaborator that appears on two
        // rows is listed twice.
        return Arrays.stream(reviewGroupObj).map(obj -> obj.getString("collaborator.name")).collect(Collectors.toList());
    }

    public boolean hasPermCollaborator(List<Long> collaborationIds) {
        // 当前登录用户
        final long currUserId = RequestContext.get().getCurrUserId();

        // An empty list gives false before any lookup. Otherwise currUserId is boxed to Long, and
        // contains compares it by equals with each id.
        return !CollectionUtils.isEmpty(collaborationIds) && collaborationIds.contains(currUserId);
    }

    public boolean hasPermCollaborator(long groupId) {
        Map<Long, List<Long>> reviewGroupCollaborationIdMap = this.listReviewGroupCollaboratorMap(Lists.newArrayList(groupId));
        // get returns null when the group had no rows, and that null is passed on to the list
        // overload unchanged.
        List<Long> collaborationIds = reviewGroupCollaborationIdMap.get(groupId);
        return hasPermCollaborator(collaborationIds);
    }
}
