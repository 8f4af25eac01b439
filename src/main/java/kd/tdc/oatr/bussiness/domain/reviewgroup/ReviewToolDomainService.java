/*
 * Forwards each call to one of four static helpers: oatr_reviewtool, oatr_innertoolentity,
 * oatr_outertoolentity or oatr_reviewoutertool. It adds no checks or state of its own.
 */
package kd.tdc.oatr.bussiness.domain.reviewgroup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具相应操作service
 */
public class ReviewToolDomainService {

    private static final HRBaseServiceHelper REVIEW_TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    private static final HRBaseServiceHelper INNER_TOOL_ENTITY_HELPER = new HRBaseServiceHelper("oatr_innertoolentity");

    private static final HRBaseServiceHelper OUTER_TOOL_ENTITY_HELPER = new HRBaseServiceHelper("oatr_outertoolentity");

    private static final HRBaseServiceHelper OUTER_TOOL_HELPER = new HRBaseServiceHelper("oatr_reviewoutertool");

    /**
     * 更新内部工具
     */
    public void updateReviewInnerTool( DynamicObject[] objs) {
        // Inner tools are written through the oatr_innertoolentity helper with update, not save.
        INNER_TOOL_ENTITY_HELPER.update(objs);
    }

    /**
     * 更新外部工具
     */
    public void updateReviewOuterTool( DynamicObject[] objs) {
        OUTER_TOOL_ENTITY_HELPER.update(objs);
    }

    /**
     * 保存盘点工具
     */
    public void saveReviewTool(DynamicObject obj) {
        // Saving and updating a review tool use different helper calls, saveOne here and
        // updateDataOne below.
        REVIEW_TOOL_HELPER.saveOne(obj);
    }

    /**
     * 更新盘点工具
     */
    public void updateReviewTool( DynamicObject obj) {
        REVIEW_TOOL_HELPER.updateDataOne(obj);
    }

    /**
     * 根据条件删除外部工具
     */
    public void deleteOuterToolByFilter(QFilter[] qFilters) {
        // Every oatr_reviewoutertool record matching the given filters is deleted in one call.
        OUTER_TOOL_HELPER.deleteByFilter(qFilters);
    }


}
