package kd.tdc.oatr.bussiness.domain.collaborator;

import kd.bos.dataentity.entity.DynamicObject;

public interface ReviewToolService {
    void evaluationItemSnapshot(DynamicObject[] evaluationItemDOArr);

    void initReviewTool(DynamicObject reviewToolDO, DynamicObject activityDO);

    void refreshReviewTool(DynamicObject reviewToolDO, DynamicObject activityDO);
}
