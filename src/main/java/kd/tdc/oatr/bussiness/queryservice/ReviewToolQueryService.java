/*
 * Reads review tool records for review activities, along with their inner and outer tool entries,
 * through three HR service helpers bound to fixed entity names. getReviewToolOfReviewGroup builds
 * on getReviewToolByActivityId. That method loads an activity's tool with only its entry fields,
 * and the grouping method regroups those entry ids by review group. getReviewInnerTool and
 * getReviewOuterTool turn lists of entry ids into id-keyed maps of loaded records. The helpers are
 * static and shared by every instance.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewToolDomainService;

public class ReviewToolQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    private static final HRBaseServiceHelper INNER_TOOL_HELPER = new HRBaseServiceHelper("oatr_innertoolentity");
    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");
    private final ReviewToolDomainService toolDomainService = ServiceFactory.getService(ReviewToolDomainService.class);

    /**
     * 根据id获取下盘工具
     * @param pkId
     * @return
     */
    public DynamicObject getReviewToolByPkId(Object pkId){
        // Primary-key lookup on the review tool entity.
        return SERVICE_HELPER.queryOne(pkId);
    }

    /**
     * 根据考察活动获取下盘工具
     * @param activityId
     * @return
     */
    public DynamicObject getReviewToolByActivityId(long activityId){
        // Filters on the referenced activity's id. The selected fields cover both entry tables, so
        // the grouping method can read questionnaires, outer tools, evaluation items and review
        // groups without a second query.
        QFilter groupFilter = new QFilter("reviewactivity.id","=", activityId);
       return SERVICE_HELPER.queryOne("id,entryentity_inner.questionnaire," +
                "entryentity_inner.inner_reviewgroup,entryentity_outer.outer_tool," +
                "entryentity_outer.evaluationitem,entryentity_outer.outer_reviewgroup",
                        new QFilter[]{groupFilter});
    }

    /**
     * 根据考察活动Id查询工具id
     * @param activityId
     * @return
     */
    public Long queryReviewToolId(long activityId){
        // Reads only the id column as original data; the null check below covers an activity that
        // has no review tool.
        DynamicObject dynamicObject = SERVICE_HELPER.queryOriginalOne("id", new QFilter("reviewactivity","=", activityId));
        if (dynamicObject == null){
            return null;
        }
        return dynamicObject.getLong("id");
    }
    /**
     * 获取分组下的下盘工具
     * @param activityId
     * @return
     */
    public Map<Long, List<Long>> getReviewToolOfReviewGroup(long activityId){
        // Maps each review group id to the ids of the tool entries, inner and outer, assigned to
        // it. An entry in two groups is listed under both: inner entry 7 in groups 1 and 2 plus
        // outer entry 9 in group 2 gives {1=[7], 2=[7, 9]}. If the activity has no tool, the
        // result is an empty mutable map.
        DynamicObject reviewTool = this.getReviewToolByActivityId(activityId);
        Map<Long,List<Long>> reviewToolOfGroup = Maps.newHashMap();
        if (reviewTool == null){
            return reviewToolOfGroup;
        }
        // 获取内盘工具的评议分组
        DynamicObjectCollection innerTools = reviewTool.getDynamicObjectCollection("entryentity_inner");
        if (innerTools != null && innerTools.size() != 0){
            for (DynamicObject innerTool : innerTools) {
                // Each element of this multi-select collection holds the group id under
                // fbasedataid.id.
                DynamicObjectCollection innerReviewGroup = innerTool.getDynamicObjectCollection("inner_reviewgroup");
                if (innerReviewGroup == null || innerReviewGroup.size() == 0){
                    continue;
                }
                for (DynamicObject reviewGroup : innerReviewGroup) {
                        // computeIfAbsent creates the list the first time a group is seen, so
                        // later inner and outer entries append to that same list.
                        reviewToolOfGroup.computeIfAbsent(reviewGroup.getLong("fbasedataid.id"),
                            k -> Lists.newArrayList()).add(innerTool.getLong("id"));
                }
            }
        }
        // 获取外盘工具的评议分组
        DynamicObjectCollection outerTools = reviewTool.getDynamicObjectCollection("entryentity_outer");
        // Returning here still keeps the inner-tool groups already collected.
        if (outerTools == null || outerTools.size() == 0){
            return reviewToolOfGroup;
        }
        for (DynamicObject outerTool : outerTools) {
            DynamicObjectCollection outerReviewGroup = outerTool.getDynamicObjectCollection("outer_reviewgroup");
            if (outerReviewGroup == null || outerReviewGroup.size() == 0){
                continue;
            }
            for (DynamicObject reviewGroup : outerReviewGroup) {
                reviewToolOfGroup.computeIfAbsent(reviewGroup.getLong("fbasedataid.id"),
                        k -> Lists.newArrayList()).add(outerTool.getLong("id"));
            }
        }
        return reviewToolOfGroup;
    }

    /**
     * 根据id获取内盘工具
     * @return
     */
    public Map<Long, DynamicObject> getReviewInnerTool(List<Long> pkIds){
        // Ids with no stored record are simply absent from the resulting map.
        DynamicObject[] dynamicObjects = INNER_TOOL_HELPER.loadDynamicObjectArray(pkIds.toArray(new Object[0]));
        if (dynamicObjects == null || dynamicObjects.length == 0){
            return Maps.newHashMap();
        }
        // Keys each loaded entry by its own id, so callers can look entries up by the ids passed
        // in.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

    /**
     * 根据id获取外盘工具
     * @return
     */
    public Map<Long, DynamicObject> getReviewOuterTool(List<Long> pkIds){
        // Same lookup as getReviewInnerTool, but against the outer tool entry entity.
        DynamicObject[] dynamicObjects = OUTER_TOOL_HELPER.loadDynamicObjectArray(pkIds.toArray(new Object[0]));
        if (dynamicObjects == null || dynamicObjects.length == 0){
            return Maps.newHashMap();
        }
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

}
