/*
 * Coordinates online calibration inside a calibration session by delegating to domain, query and
 * other application services taken from ServiceFactory. Rows are first generated for a session's
 * review objects, or deleted when none remain. beginCalibrate asks the session service to start
 * and then records each row's before-calibration result. Per-person results come in from cards,
 * and finishCalibrate pushes the final results onto the review objects before closing the session.
 * Helpers also collect precondition error codes, convert talent map values between "X(Y)" path
 * form and "Y-X" position form, and gather earlier sessions' results per review object.
 */
package kd.tdc.oatr.bussiness.application;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

public class OnlineCalibrationApplicationService {

    /**
     * Every collaborator is resolved from ServiceFactory when the instance is built; the class
     * keeps no other state between calls.
     */
    private final OnlineCalibrationDomainService calibrationDomainService = ServiceFactory.getService(OnlineCalibrationDomainService.class);
    private final ReviewObjectQueryService reviewObjectQueryService = ServiceFactory.getService(ReviewObjectQueryService.class);
    private final CalibrateSessionQueryService calSessionQueryService = ServiceFactory.getService(CalibrateSessionQueryService.class);
    private final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);
    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);
    private final OnlineCalibrationQueryService calibrationQueryService = ServiceFactory.getService(OnlineCalibrationQueryService.class);


    /**
     * 更新在线校准结果
     *
     * @param calSessionId       校准会话ID
     * @param personCardInfoMap 参与员工信息
     */
    public String updateOnlineCalibrateResult(Long calSessionId, Map<String, PersonCardInfo> personCardInfoMap) {

        // The query is limited to this session and to the persons in the map. Map keys are person
        // ids as strings, and Long.valueOf throws NumberFormatException on a non-numeric key.
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", calSessionId);
        List<Long> personIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        personCardInfoMap.keySet().forEach(personId -> personIds.add(Long.valueOf(personId)));
        QFilter personFilter = new QFilter("person.id", "in", personIds);

        // Only identity fields and the fields rewritten below are loaded, and the same array is
        // written back at the end.
        DynamicObject[] onlineCalFromDB = calibrationDomainService.queryOnlineCalibrateInfo("id,person,calibrateresult,calibratereason,reviewobject,modifier,modifytime",
                new QFilter[]{sessionFilter, personFilter});
        // No matching rows means the session's rows for these persons no longer exist, so
        // "deleted" is returned and nothing is written.
        if (onlineCalFromDB == null || onlineCalFromDB.length == 0){
            return "deleted";
        }
        // A single timestamp is shared by every row changed in this call.
        Date now = new Date();
        for (DynamicObject onlineCalInfo : onlineCalFromDB) {
            String personId = onlineCalInfo.getString("person.id");
            PersonCardInfo personCardInfo = personCardInfoMap.get(personId);
            // A row whose person id string has no card in the map keeps its values, but it is
            // still in the array passed to the update below.
            if (personCardInfo == null){
                continue;
            }
            // getCalibratePath() is dereferenced for every card, so it must be non-null even when
            // the card is not calibrated.
            String afterCalibratePath = personCardInfo.getCalibratePath().getAfterCard();
            // An uncalibrated card clears the stored result to "". A calibrated card converts its
            // after-card path, so "A(3)" is stored as "3-A".
            String calibrateResult = personCardInfo.isCalibrated() ? transCalibratePathToPosition(afterCalibratePath) : "";
            String calibrateReason = personCardInfo.getReason();

            onlineCalInfo.set("calibrateresult", calibrateResult);
            // A null or empty reason is stored as "" rather than null.
            onlineCalInfo.set("calibratereason", HRStringUtils.isNotEmpty(calibrateReason) ? calibrateReason : "");

            long currUserId = RequestContext.get().getCurrUserId();
            onlineCalInfo.set("modifier", currUserId);
            onlineCalInfo.set("modifytime", now);
        }

        // All loaded rows are written in one batch.
        calibrationDomainService.updateOnlineCalibrateInfo(onlineCalFromDB);
        return "success";
    }

    /**
     * 同步在线校准数据
     *
     * @param activityId         评价活动ID
     * @param calibrateSessionId 校准会话ID
     * @param reviewObjIds       校准对象ID
     * @param talentMapId        人才地图ID
     */
    public void syncOnlineCalibrationData(long activityId, long calibrateSessionId, List<Long> reviewObjIds, String talentMapId) {
        // 评价对象已全部移除，删除在线校准数据
        if (reviewObjIds.isEmpty()) {
            // Returning here keeps generation from running with an empty id list; reviewObjIds
            // must not be null.
            calibrationDomainService.deleteByCalibrateSessionId(calibrateSessionId);
            return;
        }
        // 生成在线校准数据
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        // Review object data is loaded for the same ids so that the domain service can build the
        // rows from it.
        calibrationDomainService.generateOnlineCalibration(activityId, calibrateSessionId, reviewObjIds, reviewObjectData, talentMapId);
    }

    /**
     * 开始校准
     *
     * @param onlineCalibrationData onlineCalibrationData
     */
    public void beginCalibrate(List<DynamicObject> onlineCalibrationData) {
        if (CollectionUtils.isEmpty(onlineCalibrationData)) {
            return;
        }
        // 更新校准session状态
        long sessionId = onlineCalibrationData.get(0).getLong("calibratesession.id");
        // Unless the session service answers exactly "success", no before-calibration results are
        // written.
        String beginResult = sessionApplicationService.beginCalibrate(sessionId);
        if (!HRStringUtils.equals(beginResult,"success")){
            return;
        }

        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        String talentMap = calibrateSession.getString("talentmap");
        // One review object id per row, in row order, which is used to load the review object data
        // passed with the talent map key.
        List<Long> reviewObjIds = onlineCalibrationData.stream().map(onlineOriginalObj -> onlineOriginalObj.getLong("reviewobject.id")).collect(Collectors.toList());
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        calibrationDomainService.updateOnlineCalibrateResultBefore(onlineCalibrationData, talentMap, reviewObjectData);
    }

    /**
     * 结束校准
     *
     * @param calibrateObjs calibrateObjs
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        if (CollectionUtils.isEmpty(calibrateObjs)) {
            return;
        }

        // 更新校准结果到评价对象
        long sessionId = calibrateObjs.get(0).getLong("calibratesession.id");
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);

        // A missing session stops the call before any row, review object or session status
        // changes.
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            return;
        }
        String talentMapKey = calibrateSession.getString("talentmap");
        // Builds review object id to final result. An empty calibrateresult falls back to
        // calibratebefore, so a row with result "" and before "2-B" yields "2-B". For a duplicate
        // review object id, the later row's value wins.
        Map<Long, String> calibrateResultMap = calibrateObjs.stream().collect(Collectors.toMap(calibrateObj -> calibrateObj.getLong("reviewobject.id")
                , calibrateObj -> {
            String calibrateResult = calibrateObj.getString("calibrateresult");
            if (HRStringUtils.isNotEmpty(calibrateResult)) {
                return calibrateResult;
            }
            return calibrateObj.getString("calibratebefore");
        }, (v1, v2) -> v2));
        List<Long> reviewObjIds = new ArrayList<>(calibrateResultMap.keySet());
        // 结束在线校准
        calibrationDomainService.finishCalibrate(calibrateObjs);
        // 更新评价对象校准结果
        reviewApplicationService.updateCalibrateResult(reviewObjIds, calibrateResultMap, talentMapKey, sessionId);
        // 更新会话状态
        sessionApplicationService.finishCalibrate(sessionId);
    }


    /**
     * 记录协同数据
     *
     * @param activityId 评价活动ID
     */
    public void recordCollaborationBusinessData(long activityId) {
        reviewApplicationService.recordCollaborationBusinessData(activityId);
    }

    /**
     * 查询校准前结果
     *
     * @param reviewObjectData 校准对象
     * @param talentMapKey     人才地图key
     * @return 校准前结果
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String talentMapKey) {
        return calibrationDomainService.getCalibrateResultBefore(reviewObjectData, talentMapKey);
    }

    /**
     * 开始结束校准的前置校验
     *
     * @param activityId            活动ID
     * @param sessionId             校准sessionID
     * @param collaborationFlag     是否协同
     * @param requireCalibrateStatus 限制校准状态
     * @return errorMsg
     */
    public List<String> validateCalibrateCondition(long activityId, long sessionId, String collaborationFlag, List<String> requireCalibrateStatus) {
        // Errors accumulate as codes. The method returns early only when the activity or session
        // is missing, or when organizers are empty, because later checks need those objects.
        List<String> errorMsg = new ArrayList<>(10);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            errorMsg.add("activityEmptyError");
            return errorMsg;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        // The activity must be in the GOING status; otherwise an error is recorded and checking
        // continues.
        if (!HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), activityStatus)) {
            errorMsg.add("activityStatusError");
        }

        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            errorMsg.add("sessionEmptyError");
            return errorMsg;
        }
        // The session's talent map is checked through the session service, and a false result only
        // adds an error code.
        boolean isMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
        if (!isMapExists) {
            errorMsg.add("talentMapError");
        }
        // The organizer check runs only when collaborationFlag is exactly "1": the current user
        // must be one of the session's organizer ids.
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            DynamicObjectCollection organizers = calibrateSession.getDynamicObjectCollection("organizers");
            // Empty organizers return at once, so the calibrate status check is skipped in that
            // case.
            if (CollectionUtils.isEmpty(organizers)) {
                errorMsg.add("organizerError");
                return errorMsg;
            }
            List<Long> organizerIds = organizers.stream().map(organizer -> organizer.getLong("fbasedataid_id")).collect(Collectors.toList());
            long currUserId = RequestContext.get().getCurrUserId();
            if (!organizerIds.contains(currUserId)) {
                errorMsg.add("organizerError");
            }
        }
        String curCalibrateStatus = calibrateSession.getString("calibratestatus");
        // requireCalibrateStatus must not be null. An empty list always yields
        // calibrateStatusError.
        if (!requireCalibrateStatus.contains(curCalibrateStatus)) {
            errorMsg.add("calibrateStatusError");
        }
        return errorMsg;
    }

    /**
     * 获取当前会话下校准对象关联的评价工具ID
     *
     * @param sessionId 校准会话ID
     */
    public List<Long> queryOnlineCalibrateReviewTool(long sessionId) {
        DynamicObject[] onlineCalibrationData = calibrationDomainService.listOnlineCalibrationData(sessionId);
        // Takes the id of each row's reviewobject reference. The result comes from
        // getReviewObjectReviewGroup for those ids.
        List<Long> reviewObjIds = Arrays.stream(onlineCalibrationData).map(onlineCalibration -> HRDyObjectPropUtil.getId(onlineCalibration.getDynamicObject("reviewobject"))).collect(Collectors.toList());
        return reviewObjectQueryService.getReviewObjectReviewGroup(reviewObjIds);
    }


    public DynamicObject[] queryOnlineCalibrate(String props, QFilter[] filters) {
        return calibrationDomainService.queryOnlineCalibrateInfo(props, filters);
    }

    /**
     * 将人才地图路径转换为人才地图位置
     *
     * @param calibratePath 人才地图路径
     * @return 人才地图位置
     */
    public String transCalibratePathToPosition(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        // Splits on either parenthesis: "A(3)" gives ["A","3"], because the trailing empty piece
        // is dropped, and returns "3-A". Input with no parentheses gives one piece, and "A(3)B"
        // gives three pieces; both return "".
        String[] split = calibratePath.trim().split("[()]");
        if (split.length != 2) {
            return "";
        }
        return MessageFormat.format("{0}-{1}", split[1], split[0]);
    }

    /**
     * 将人才地图位置转换为人才地图路径
     *
     * @param calibratePosition 人才地图位置
     * @return 人才地图路径
     */
    public String transCalibratePositionToPath(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        // Inverse of the method above: "3-A" splits into ["3","A"] and becomes "A(3)". Any value
        // without exactly one dash, such as "3-A-B", returns "".
        String[] split = calibratePosition.trim().split("-");
        if (split.length != 2) {
            return "";
        }
        return MessageFormat.format("{0}({1})", split[1], split[0]);
    }

    public Map<Long, List<Map<String, String>>> queryCalibrationHistory(long sessionId, String talentMapId, List<Long> reviewObjIds) {
        // The current session must exist; its modifytime is the cutoff for earlier sessions.
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        Date modifyTime = calibrateSession.getDate("modifytime");
        DynamicObject[] sessionObjs = calSessionQueryService.listCalibrateSessionByTalentMap(talentMapId);
        // Keeps other sessions on the same talent map whose modifytime is strictly earlier than
        // the current session's. A session with a null time, or a current session with a null
        // time, is excluded.
        List<Long> sessionObjIds = Arrays.stream(sessionObjs).filter(sessionObj -> {
            Date time = sessionObj.getDate("modifytime");
            boolean isBefore = false;
            if (time != null && modifyTime != null) {
                isBefore = time.before(modifyTime);
            }
            boolean isNotCurrentSession = sessionObj.getLong("id") != sessionId;
            return isNotCurrentSession && isBefore;
        }).map(sessionObj -> sessionObj.getLong("id")).collect(Collectors.toList());

        DynamicObject[] onlineCalibrationObjs = calibrationQueryService.listOnlineCalibrationByReviewObject(reviewObjIds, sessionObjIds);
        // Arrays.asList wraps the returned array, so the in-place sort below also reorders that
        // array.
        List<DynamicObject> onlineCalibrationObjList = Arrays.asList(onlineCalibrationObjs);
        // Sorts newest session modify time first. Null rows and null dates are placed before all
        // dated rows.
        onlineCalibrationObjList.sort((o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            Date date1 = o1.getDate("calibratesession.modifytime");
            Date date2 = o2.getDate("calibratesession.modifytime");
            if (date1 == null && date2 == null) {
                return 0;
            }
            if (date1 == null) {
                return -1;
            }
            if (date2 == null) {
                return 1;
            }
            if (date1.after(date2)) {
                return -1;
            }
            if (date2.after(date1)) {
                return 1;
            }
            return 0;
        });

        Map<Long, List<Map<String, String>>> calibrationHistoryData = new HashMap<>(reviewObjIds.size());
        // Groups rows per review object in the sorted order, so each history list is newest first.
        // Review objects with no earlier rows get no key at all.
        for (DynamicObject onlineCalibrationObj : onlineCalibrationObjList) {
            Long reviewObjId = onlineCalibrationObj.getLong("reviewobject.id");
            List<Map<String, String>> hisDataList = calibrationHistoryData.get(reviewObjId);
            if (hisDataList == null) {
                hisDataList = new ArrayList<>(10);
            }
            // Each history entry carries the session name, the before value, the result and the
            // reason under fixed keys.
            Map<String, String> hisDataMap = new HashMap<>(5);
            String sessionName = onlineCalibrationObj.getString("calibratesession.name");
            String beforeCalibrate = onlineCalibrationObj.getString("calibratebefore");
            String calibrateResult = onlineCalibrationObj.getString("calibrateresult");
            String calibrateReason = onlineCalibrationObj.getString("calibratereason");
            hisDataMap.put("sessionName", sessionName);
            hisDataMap.put("beforeCalibrate", beforeCalibrate);
            hisDataMap.put("calibrateResult", calibrateResult);
            hisDataMap.put("calibrateReason", calibrateReason);
            hisDataList.add(hisDataMap);
            calibrationHistoryData.put(reviewObjId, hisDataList);
        }
        return calibrationHistoryData;
    }
}
