/*
 * Manages per-person online calibration rows of the oatr_onlinecalibration entity. Each row links
 * a person, a review object, a review activity and a calibration session.
 * generateOnlineCalibration brings a session's rows in line with its review objects. It adds the
 * missing rows, seeds calibratebefore from getCalibrateResultBefore, and deletes rows whose
 * objects have left the session range. finishCalibrate copies the pre-calibration value into rows
 * that have no result. The other methods are filtered queries, updates and deletes over the same
 * entity.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnlineCalibrationDomainService {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 查询某校准会话下的所有在线校准信息，用于初始化在线校准页面
     *
     * @param calibrateSessionId 校准会话业务id
     * @return 在线校准数据对象数组
     */
    public DynamicObject[] listOnlineCalibrationData(Long calibrateSessionId) {

        // Returns every row of the session with the fields the calibration page needs.
        QFilter sessionIdFilter = new QFilter("calibratesession", QCP.equals, calibrateSessionId);

        return SERVICE_HELPER.query("id,person,calibrateresult,calibratereason,calibratebefore,reviewactivity,reviewobject,calibratesession",
                new QFilter[]{sessionIdFilter});
    }

    /**
     * Rows that already have a result keep it; the others take their calibratebefore value as the
     * result. Every row passed in, changed or not, goes into one update call.
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {

        // One timestamp is shared by all rows modified in this call.
        Date now = new Date();

        for (DynamicObject onlineCalibration : calibrateObjs) {
            String calibrateResult = onlineCalibration.getString("calibrateresult");
            if (HRStringUtils.isNotEmpty(calibrateResult)) {
                continue;
            }

            String calibrateBefore = onlineCalibration.getString("calibratebefore");

            onlineCalibration.set("calibrateresult", calibrateBefore);

            long currUserId = RequestContext.get().getCurrUserId();
            onlineCalibration.set("modifier", currUserId);
            onlineCalibration.set("modifytime", now);

        }
        // An empty list skips the update call.
        if (!calibrateObjs.isEmpty()) {
            SERVICE_HELPER.update(calibrateObjs.toArray(new DynamicObject[0]));
        }
    }

    public DynamicObject[] queryOnlineCalibrateInfo(String props, QFilter[] filters) {

        return SERVICE_HELPER.query(props, filters);
    }

    public void updateOnlineCalibrateInfo(DynamicObject[] calibrateObjs) {
        SERVICE_HELPER.update(calibrateObjs);
    }

    public void deleteByCalibrateSessionId(long calibrateSessionId) {
        // Deletes every online calibration row of the given session.
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calibrateSessionId);
        SERVICE_HELPER.deleteByFilter(new QFilter[]{sessionFilter});
    }

    /**
     * 生成在线校准数据
     *
     * @param activityId         活动业务id
     * @param calibrateSessionId 校准会话业务id
     * @param reviewObjIds       在当前校准会话保存范围内的评估对象业务id
     */
    public void generateOnlineCalibration(long activityId, long calibrateSessionId, List<Long> reviewObjIds, DynamicObject[] reviewObjectData, String talentMapId) {
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calibrateSessionId);
        // Loads the rows already saved for this session so that no review object gets a second
        // row.
        DynamicObject[] calibrations = SERVICE_HELPER.query("person,reviewobject,calibratesession,calibratesession.talentmap", new QFilter[]{sessionFilter});

        // Computed once for all supplied review objects; see getCalibrateResultBefore for how each
        // value is chosen.
        Map<Long, String> calibrateResultMap = getCalibrateResultBefore(reviewObjectData, talentMapId);

        // 当前校准会话生成在线校准数据时，需要进行去重
        List<Long> hasSaveReviewObjIds = Arrays.stream(calibrations)
                .map(calibration -> calibration.getLong("reviewobject.id")).collect(Collectors.toList());
        List<DynamicObject> onlineCalibrations = Lists.newArrayList();
        for (DynamicObject reviewObjectDatum : reviewObjectData) {
            long reviewObjId = reviewObjectDatum.getLong("id");
            // Only review objects with no saved row get a new one; existing rows keep their
            // values.
            if (!hasSaveReviewObjIds.contains(reviewObjId)) {
                DynamicObject onlineCalObj = SERVICE_HELPER.generateEmptyDynamicObject();
                onlineCalObj.set("person", reviewObjectDatum.getLong("personboid"));
                // Person comes from personboid, and employee from the talent file's employee id on
                // the review object data.
                onlineCalObj.set("employee", reviewObjectDatum.getLong("talentfile.employee.id"));
                onlineCalObj.set("calibratesession", calibrateSessionId);
                onlineCalObj.set("reviewobject", HRDyObjectPropUtil.getId(reviewObjectDatum));
                onlineCalObj.set("reviewactivity", activityId);
                long currUserId = RequestContext.get().getCurrUserId();
                Date now = new Date();
                onlineCalObj.set("creator", currUserId);
                onlineCalObj.set("createtime", now);
                onlineCalObj.set("modifier", currUserId);
                onlineCalObj.set("modifytime", now);
                String calibrateResult = calibrateResultMap.get(reviewObjId);
                // An empty or missing earlier result leaves calibratebefore unset on the new row.
                if (HRStringUtils.isNotEmpty(calibrateResult)) {
                    onlineCalObj.set("calibratebefore", calibrateResult);
                }
                onlineCalibrations.add(onlineCalObj);
            }
        }

        // New rows are saved before the delete. The id list used below was read before this save,
        // so new rows are never deleted here.
        SERVICE_HELPER.save(onlineCalibrations.toArray(new DynamicObject[0]));

        // 删除已不在校准会话范围内的记录
        hasSaveReviewObjIds.removeAll(reviewObjIds);

        // Deletes saved rows whose review object id is not in reviewObjIds. E.g. with saved ids 1,
        // 2 and 3, and with 2 and 4 both supplied and in range, a row is created for 4 and rows 1
        // and 3 are deleted.
        QFilter qFilter = new QFilter("reviewobject.id", QCP.in, hasSaveReviewObjIds);
        SERVICE_HELPER.deleteByFilter(new QFilter[]{sessionFilter, qFilter});
    }

    /**
     * 获取评估对象校准前结果
     *
     * @param reviewObjectData 评估对象数据
     * @param talentMapKey     人才地图id
     * @return key:评估对象业务id，value:校准前结果
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String talentMapKey) {
        // Keyed by review object id, so Collectors.toMap throws IllegalStateException if two
        // review objects share an id. The value is the mapvalue of the first entryentity_map row
        // whose mapkey equals talentMapKey. Otherwise it is the mapbeforevalue of the first
        // matching entryentity_mapbefore row, and otherwise an empty string.
        return Arrays.stream(reviewObjectData).collect(Collectors.toMap(reviewObject -> reviewObject.getLong("id"), reviewObject -> {
                    DynamicObjectCollection entryEntityMap = reviewObject.getDynamicObjectCollection("entryentity_map");
                    if (CollectionUtils.isNotEmpty(entryEntityMap)) {
                        // A current map row wins over a before row; e.g. with talentMapKey "7",
                        // rows keyed "7" in both collections yield the entryentity_map value.
                        Optional<DynamicObject> mapObj = entryEntityMap.stream().filter(map -> HRStringUtils.equals(talentMapKey, map.getString("mapkey"))).findFirst();
                        if (mapObj.isPresent()) {
                            return mapObj.get().getString("mapvalue");
                        }
                    }
                    DynamicObjectCollection entryEntityMapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                    if (CollectionUtils.isNotEmpty(entryEntityMapBefore)) {
                        Optional<DynamicObject> mapBeforeObj = entryEntityMapBefore.stream().filter(mapBefore -> HRStringUtils.equals(talentMapKey, mapBefore.getString("mapbeforekey"))).findFirst();
                        if (mapBeforeObj.isPresent()) {
                            return mapBeforeObj.get().getString("mapbeforevalue");
                        }
                    }
                    return "";
                }
        ));
    }

    public DynamicObject[] queryReviewByCalibration(long calibrationSessionId) {
        QFilter calibrationFilter = new QFilter("calibratesession.id", QCP.equals, calibrationSessionId);
        // Loads the review object id and the person's headsculpture field for every row of the
        // session.
        return SERVICE_HELPER.query("reviewobject.id,person.headsculpture", new QFilter[]{calibrationFilter});
    }

    /**
     * 更新在线校准中的人才地图校准前数据
     */
    public void updateOnlineCalibrateResultBefore(List<DynamicObject> onlineCalibrationData, String talentMap, DynamicObject[] reviewObjectData) {

        // Uses the same lookup as row generation. A row whose review object is missing from
        // reviewObjectData gets calibratebefore set to null.
        Map<Long, String> reviewMapBeforeValueMap = getCalibrateResultBefore(reviewObjectData, talentMap);

        for (DynamicObject onlineCalibration : onlineCalibrationData) {
            long reviewObjId = onlineCalibration.getLong("reviewobject.id");
            onlineCalibration.set("calibratebefore", reviewMapBeforeValueMap.get(reviewObjId));
        }
        // Skips the update call when no rows were given.
        if (!onlineCalibrationData.isEmpty()) {
            SERVICE_HELPER.update(onlineCalibrationData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 通过活动和评估对象业务id查询在线校准数据
     *
     * @param activityId   活动业务id
     * @param reviewObjIds 评估对象业务id
     * @return 在线校准数据对象数组
     */
    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);
        QFilter objFilter = new QFilter("reviewobject.id", QCP.in, reviewObjIds);
        // Uses queryOriginalArray and returns rows of this activity whose review object id is in
        // the list.
        return SERVICE_HELPER.queryOriginalArray("id,calibratesession,reviewobject", new QFilter[]{activityFilter, objFilter});
    }

    /**
     * 查询在线校准数据
     *
     * @param calibrateSessionIds 会话id
     * @return 在线校准数据对象数组
     */
    public DynamicObject[] getOnlineCalibration(List<Long> calibrateSessionIds) {
        QFilter idFilter = new QFilter("calibratesession.id", QCP.in, calibrateSessionIds);
        // Returns rows belonging to any of the listed sessions.
        return SERVICE_HELPER.queryOriginalArray("id,calibratesession,reviewobject", new QFilter[]{idFilter});
    }
}
