package kd.sdk.tdc.oatr.reviewobject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 盘点对象-人才档案二开扩展服务（SDK 扩展点，由 HRPlugInProxyFactory 调用已注册的实现）
 */
public interface IReviewObjectTalentFileExtService {

    /**
     * 追加查询人才档案的过滤条件
     *
     * @param params   参数：source（来源），activityId（盘点活动 id，非 0 时才有）
     * @param qFilters 已有过滤条件，扩展实现向其中追加
     */
    default void setQueryTalentFileQFilter(Map<String, Object> params, List<QFilter> qFilters) {
    }

    /**
     * 加入盘点对象时的扩展校验
     *
     * @param talentFileObjs      待加入的人才档案
     * @param talentFilePkNumbers 人才档案 id 与编号
     * @param reviewActivity      盘点活动
     * @param errInfoMap          校验错误信息，扩展实现按人才档案 id 追加
     */
    default void addReviewObjValidate(DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers,
            DynamicObject reviewActivity, Map<Long, List<String>> errInfoMap) {
    }
}
