/*
 * Declares three operations over a review activity record and a review tool record, each taking
 * platform DynamicObject entities and returning nothing.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import kd.bos.dataentity.entity.DynamicObject;

public interface ReviewToolService {
    void evaluationItemSnapshot(DynamicObject[] reviewActivityDOArr);

    void initReviewTool(DynamicObject activityDO, DynamicObject reviewToolDO);

    void refreshReviewTool(DynamicObject activityDO, DynamicObject reviewToolDO);
}
