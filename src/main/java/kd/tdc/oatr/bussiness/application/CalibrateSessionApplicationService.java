/*
 * Coordinates calibration-session operations by fetching session records, reading their talent-map
 * setting and delegating the work to domain and query services obtained from ServiceFactory.
 * Starting a session and validating a waiting one both read the session's talent-map id and load
 * the matching configuration for the session's review activity. The person-count update recounts
 * online calibration records per session and saves the sessions in one batch.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.calibrate.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang3.ArrayUtils;

public class CalibrateSessionApplicationService {

    /**
     * Each construction of this class asks the factory for three new service objects, and a
     * missing mapping makes the constructor throw.
     */
    private final CalibrateSessionService calibrateSessionService = ServiceFactory.getService(CalibrateSessionService.class);
    private final ReviewTalentMapQueryService talentMapQueryService = ServiceFactory.getService(ReviewTalentMapQueryService.class);
    private final OnlineCalibrationDomainService onlineCalibrationService = ServiceFactory.getService(OnlineCalibrationDomainService.class);

    /**
     * 获取环节九宫格模型名称
     * @param activityId 环节id
     */
    public Map<String,String> getSessionTalentMapName(Long activityId){
       return calibrateSessionService.getSessionTalentMapName(activityId);
    }

    /**
     * 开始校准
     * @param sessionId 校准会id
     * @return 未配置九宫格模型时返回 talentMapEmpty
     */
    public String beginCalibrate( Long sessionId){
        DynamicObject calibrateSession = calibrateSessionService.getCalibrateSession(sessionId);
        Long activityId = calibrateSession.getLong("reviewactivity.id");
        String talentMap = calibrateSession.getString("talentmap");
        // When no talent map is set, the domain service is not called and the fixed code
        // talentMapEmpty is returned for the caller to act on. Otherwise the stored string must
        // parse as a Long, or Long.valueOf throws NumberFormatException.
        if(HRStringUtils.isEmpty(talentMap)){
            return "talentMapEmpty";
        }
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(talentMap));
        return calibrateSessionService.beginCalibrate(sessionId,talentMapConfig);
    }

    /**
     * 结束校准
     * @param sessionId 校准会id
     */
    public void finishCalibrate( Long sessionId){
        calibrateSessionService.finishCalibrate(sessionId);
    }

    /**
     * 更新校准会的校准人数
     * @param calibrateIds 校准会id
     */
    public void updateCalibrateSessionPersonNum(List<Long> calibrateIds) {
        //获取校准会
        DynamicObject[] calibrateSessions = calibrateSessionService.listCalibrateSessionById(calibrateIds);
        //获取在线校准人员
        DynamicObject[] onlineCalibrations = onlineCalibrationService.getOnlineCalibration(calibrateIds);
        // Counts online calibration records grouped by their calibratesession id, then writes each
        // session's count. For example, records pointing at sessions 101, 101 and 102 give 2 for
        // 101, 1 for 102 and 0 for a listed session 103 with no records.
        if (ArrayUtils.isNotEmpty(onlineCalibrations)){
            //key：校准会id，value:数量
            Map<Long, Long> calibrateSessionIdPersonNumMap = Arrays.stream(onlineCalibrations).
                    collect(Collectors.groupingBy(obj -> obj.getLong("calibratesession"), Collectors.counting()));
            for (DynamicObject calibrateObj : calibrateSessions) {
                long id = calibrateObj.getLong("id");
                // The map keys are boxed Longs, so the primitive id is autoboxed for the lookup
                // and matches by value.
                Long personNum = calibrateSessionIdPersonNumMap.get(id);
                if (personNum!=null){
                    calibrateObj.set("calibratepersonnum",personNum);
                }else {
                    calibrateObj.set("calibratepersonnum",0);
                }
            }
        }else {
            // With no online calibration records at all, every session is set to zero, so any
            // earlier count is overwritten.
            for (DynamicObject calibrateObj : calibrateSessions) {
                calibrateObj.set("calibratepersonnum",0);
            }
        }
        // Saves every loaded session, including those whose count did not change.
        calibrateSessionService.save(calibrateSessions);
    }

    /**
     * 如果校准会的校准状态为待开始，需要校验九宫格模型中是否存在宫格配置。
     * @param sessionId 校准会id
     */
    public boolean validateWaitStartTalentMap(long sessionId){
        DynamicObject calibrateSession = calibrateSessionService.getCalibrateSession(sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // Only sessions still waiting to start are checked; any other status returns true without
        // loading the talent-map configuration.
        if (!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())){
            return true;
        }
        Long activityId = calibrateSession.getLong("reviewactivity.id");
        String talentMap = calibrateSession.getString("talentmap");
        if (HRStringUtils.isEmpty(talentMap)){
            return false;
        }
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(talentMap));
        if (HRObjectUtils.isEmpty(talentMapConfig)){
            return false;
        }
        // A waiting session is valid only when it has a talent-map id, that id resolves to a
        // configuration for its review activity, and the configuration has at least one
        // talentmapentry row.
        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()){
            return false;
        }
        return true;
    }
}
