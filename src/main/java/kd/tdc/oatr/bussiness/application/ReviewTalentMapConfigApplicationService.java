/*
 * Fronts talent map lookups for a review activity. Each public method returns a new empty map for
 * missing input. Otherwise it loads the activity through ReviewTalentMapQueryService, passes it to
 * ReviewTalentMapService, and logs the inputs together with the result. Only the grid position
 * lookup logs rejected input as an error.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activity.ReviewTalentMapService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;

public class ReviewTalentMapConfigApplicationService {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapConfigApplicationService.class);

    private final ReviewTalentMapQueryService talentMapQueryService = ServiceFactory.getService(ReviewTalentMapQueryService.class);
    private final ReviewTalentMapService reviewTalentMapService = ServiceFactory.getService(ReviewTalentMapService.class);

    /**
     * 根据数据值返回对应网格中格子坐标位置
     *
     * @param personDimensionData key1:维度编码 key2:人员id 值：维度编码对应的值
     * @return Map<人才地图key, Map<人才地图格子id, 人才地图格子名称>>
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, Long activityId) {
        // A null or zero activityId, or an empty data map, is rejected with an empty mutable map.
        // personDimensionData itself must not be null, because isEmpty is called on it.
        if (personDimensionData.isEmpty() || activityId == null || activityId == 0) {
            LOG.error("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params exists empty value, personDimensionData={},activityId={}", personDimensionData, activityId);
            return Maps.newHashMap();
        }
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        // The outer map of the result is keyed by talent map key, and each inner map goes from
        // grid cell id to cell name.
        Map<String, Map<Long, String>> talentMapGridPositionInfo = reviewTalentMapService.getTalentMapGridPosition(personDimensionData, activity);
        // The full input and result maps are written at info level, so large inputs produce large
        // log lines.
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params is personDimensionData={},activityId={}, the result is {}", personDimensionData, activityId, talentMapGridPositionInfo);
        return talentMapGridPositionInfo;
    }

    /**
     * 获取人才地图名称
     *
     * @param activityId 活动id
     * @return Map<人才地图key, 人才地图名称>
     */
    public Map<String, String> getTalentMapName(Long activityId) {
        // Unlike the other two methods, an invalid id here returns quietly without an error log.
        if (activityId == null || activityId == 0) {
            return Maps.newHashMap();
        }
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        Map<String, String> talentMapNameInfo = reviewTalentMapService.getTalentMapNameInfo(activity);
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapName: param activityId={}, the result={}",activityId,talentMapNameInfo);
        return talentMapNameInfo;
    }


    /**
     * 校验维度数据
     *
     * @return Map<维度编码, Map<人员id, Map<值类型, Object>>>
     */
    public Map<String, Map<Long, Map<String, Object>>> validateDimensionData(Map<String, Map<Long, Object>> personDimensionData, Long activityId) {
        // Uses the same guard as getTalentMapGridPosition but logs nothing when input is rejected.
        if (personDimensionData.isEmpty() || activityId == null || activityId == 0) {
            return Maps.newHashMap();
        }
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);
        // The result is keyed by dimension code, then person id, then value type, as built by the
        // domain service.
        Map<String, Map<Long, Map<String, Object>>> validateDimensionDataResult = reviewTalentMapService.validateDimensionData(personDimensionData, activity);
        LOG.info("ReviewTalentMapConfigApplicationService.validateDimensionData: personDimensionData={}, activityId={}, the result={}",personDimensionData,activityId,validateDimensionDataResult);
        return validateDimensionDataResult;

    }

}
