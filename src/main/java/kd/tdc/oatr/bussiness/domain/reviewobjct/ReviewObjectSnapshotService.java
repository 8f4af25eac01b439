package kd.tdc.oatr.bussiness.domain.reviewobjct;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评审对象: 点快照信息接口服务
 **/
public interface ReviewObjectSnapshotService {

    /**
     * 快照人员点信息
     *
     * @param reviewActivityDOArr 评审活动数据
     */
    void personInfoSnapshot(DynamicObject[] reviewActivityDOArr);
}
