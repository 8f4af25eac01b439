/*
 * Maintains which review groups inner and outer review tools belong to, and saves tools by
 * choosing between insert and update. Tool rows are loaded by id through an HRBaseServiceHelper
 * bound to each entity. Their multi-select group collections are edited in memory, and the whole
 * loaded array is then handed to ReviewToolDomainService to persist.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewToolDomainService;

public class ReviewToolApplicationService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewtool");
    /**
     * Each helper is bound to one entity name, and the inner and outer tool rows are loaded
     * through their own helper.
     */
    private static final HRBaseServiceHelper INNER_TOOL_HELPER = new HRBaseServiceHelper("oatr_innertoolentity");
    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");

    private final ReviewToolDomainService toolDomainService = ServiceFactory.getService(ReviewToolDomainService.class);


    /**
     * Keys are tool ids; each value maps a group id to whether the tool should be used in that
     * group.
     */
    public void updateReviewInnerTool(Map<Long, Map<Long, Boolean>> groupOfInnerTool) {
        // Rows are loaded for every key. Ids with no stored row are simply absent from the array.
        DynamicObject[] innerToolArray = INNER_TOOL_HELPER.loadDynamicObjectArray(groupOfInnerTool.keySet().toArray());
        if (innerToolArray == null || innerToolArray.length == 0) {
            return;
        }
        for (DynamicObject reviewInnerTool : innerToolArray) {
            DynamicObjectCollection innerGroupFromDataBase = reviewInnerTool.getDynamicObjectCollection("inner_reviewgroup");
            // The ids are captured before any edit, so the "already present" test below uses the
            // stored state, not entries added in this loop.
            List<Long> innerGroupIdsFromDataBase = innerGroupFromDataBase.stream().map(inner -> inner.getLong("fbasedataid.id")).collect(Collectors.toList());
            Map<Long, Boolean> groupIsUseMap = groupOfInnerTool.get(reviewInnerTool.getLong("id"));
            // A tool with no entry or an empty map keeps its groups unchanged but is still saved
            // below.
            if (CollectionUtils.isEmpty(groupIsUseMap)) {
                continue;
            }
            // true with a group not yet present adds an entry whose fbasedataid is the group id.
            // false removes every entry for that group. true with the group already present
            // changes nothing.
            groupIsUseMap.forEach((groupId, isUse) -> {
                if (isUse && !innerGroupIdsFromDataBase.contains(groupId)) {
                    DynamicObject innerGroup = innerGroupFromDataBase.addNew();
                    innerGroup.set("fbasedataid", groupId);
                } else if (!isUse) {
                    innerGroupFromDataBase.removeIf(inner -> inner.getLong("fbasedataid.id") == groupId);
                }
            });
        }

        // Every loaded tool is saved, including those left unchanged.
        toolDomainService.updateReviewInnerTool(innerToolArray);
    }

    /**
     * Same rules as updateReviewInnerTool, applied to outer tools and their outer_reviewgroup
     * collection.
     */
    public void updateReviewOuterTool(Map<Long, Map<Long, Boolean>> groupOfOuterTool) {
        DynamicObject[] outerToolArray = OUTER_TOOL_HELPER.loadDynamicObjectArray(groupOfOuterTool.keySet().toArray());
        if (outerToolArray == null || outerToolArray.length == 0) {
            return;
        }
        for (DynamicObject reviewOuterTool : outerToolArray) {
            DynamicObjectCollection outerGroupFromDataBase = reviewOuterTool.getDynamicObjectCollection("outer_reviewgroup");
            List<Long> outerGroupIdsFromDataBase = outerGroupFromDataBase.stream().map(outer -> outer.getLong("fbasedataid.id")).collect(Collectors.toList());
            Map<Long, Boolean> groupIsUseMap = groupOfOuterTool.get(reviewOuterTool.getLong("id"));
            if (CollectionUtils.isEmpty(groupIsUseMap)) {
                continue;
            }
            // true adds a missing group, false removes all matching entries, and true for an
            // existing group does nothing.
            groupIsUseMap.forEach((groupId, isUse) -> {
                if (isUse && !outerGroupIdsFromDataBase.contains(groupId)) {
                    DynamicObject outerGroup = outerGroupFromDataBase.addNew();
                    outerGroup.set("fbasedataid", groupId);
                } else if (!isUse) {
                    outerGroupFromDataBase.removeIf(outer -> outer.getLong("fbasedataid.id") == groupId);
                }
            });
        }
        toolDomainService.updateReviewOuterTool(outerToolArray);
    }

    public void saveReviewTool(DynamicObject dynamicObject) {
        // A null primary key, or one equal to Long 0, is treated as new and inserted; any other
        // value is updated. equals(0L) matches only a Long zero.
        if(dynamicObject.getPkValue()== null || dynamicObject.getPkValue().equals(0L)){
            toolDomainService.saveReviewTool(dynamicObject);
        }else {
            toolDomainService.updateReviewTool(dynamicObject);
        }

    }

    /**
     * Deletion is passed straight to the domain service with the caller's filters.
     */
    public void deleteOuterToolByFilter(QFilter[] outerFilter){
        toolDomainService.deleteOuterToolByFilter(outerFilter);
    }
}
