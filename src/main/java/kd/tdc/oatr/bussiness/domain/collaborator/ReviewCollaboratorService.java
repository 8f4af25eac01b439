/*
 * Declares collaborator operations on review activities: historical vid sync, work-info filling
 * for new entries, collaborator recount, and join or leave notifications.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface ReviewCollaboratorService {
    /**
     * 历史vid 数据同步
     */
    void personInfoSnapshot(DynamicObject[] reviewActivityDOArr);

    /**
     * 为新增的协作人补齐职位、职务、行政组织、标准岗位信息
     *
     * @param reviewCollaboratorDOCol 协作人分录
     */
    void fillWorkInfo(DynamicObjectCollection reviewCollaboratorDOCol);

    /**
     * 更新协作人数
     */
    void updateActivityCollaboratorNum(long activityId);

    /**
     * 评审组保存后发送消息通知加入或移出协作
     *
     * @param newReviewGroupObjs 待保存的评审组实体
     * @param oldReviewGroupObjs 已保存的评审组实体
     */
    void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs);

    /**
     * Overload taking the new state as a map of group id to collaborator user id to status, plus
     * the ids of the stored groups to compare against.
     */
    void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds);
}
