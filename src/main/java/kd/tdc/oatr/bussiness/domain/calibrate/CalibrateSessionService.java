/*
 * Manages calibration session records of the oatr_calibratesession entity: saving, lookups by id
 * or by activity and talent map, and a small status lifecycle. beginCalibrate moves a session from
 * WAIT_START to GOING and copies axis dimensions, card dimensions and map configuration from the
 * first talent map entry. finishCalibrate moves a GOING session to END. Both stamp the current
 * user and time as modifier. getSessionTalentMapName builds display names only for sessions that
 * are in progress or ended.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 评估校准会话信息
 *
 */
public class CalibrateSessionService {

    private static final Log LOG = LogFactory.getLog(CalibrateSessionService.class);

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /**
     * 保存校准会话
     *
     * @param calibrateSessions 校准会话数据对象
     */
    public void saveCalibrateSession(DynamicObject[] calibrateSessions) {
        // A null or empty array returns without calling the helper.
        if (HRArrayUtils.isEmpty(calibrateSessions)) {
            return;
        }

        SERVICE_HELPER.save(calibrateSessions);
    }


    /**
     * 根据业务id获取校准会话数据
     *
     * @param id 校准会话业务id
     * @return 校准会话数据对象
     */
    public DynamicObject getCalibrateSession(Object id) {
        // Uses queryOriginalOne with an id filter and loads only status, activity id and talent
        // map.
        return SERVICE_HELPER.queryOriginalOne("calibratestatus,reviewactivity.id,talentmap"
                , new QFilter("id", QCP.equals, id));
    }

    /**
     * 查询活动下指定人才地图的未开始校准会话
     *
     * @param activityId        活动业务id
     * @param dbTalentMapEntryId 已保存的人才地图分录id
     * @return 校准会话数据对象数组
     */
    public DynamicObject[] listCalibrateSessionByActivityId(long activityId, List<Long> dbTalentMapEntryId) {

        QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);

        // 校准会话未开始

        QFilter statusFilter = new QFilter("calibratestatus", QCP.equals, CalibrateSessionStatusEnum.WAIT_START.getCode());

        // 已保存会话的人才地图
        List<String> stringTalentMapIds = dbTalentMapEntryId.stream().map(String::valueOf).collect(Collectors.toList());
        // Talent map ids are compared in string form, e.g. entry id 1001 becomes "1001". The three
        // filters are combined, so only waiting sessions of this activity whose map is in the list
        // are returned.
        QFilter talentMapFilter = new QFilter("talentmap", QCP.in, stringTalentMapIds);
        return SERVICE_HELPER.query("calibratestatus,talentmap", new QFilter[]{activityFilter, statusFilter, talentMapFilter});
    }

    public DynamicObject[] listCalibrateSessionById(Collection<Long> ids) {

        QFilter idFilter = new QFilter("id", QCP.in, ids);

        // Loads id and calibratepersonnum for each session whose id is in the collection.
        return SERVICE_HELPER.query("id,calibratepersonnum", new QFilter[]{idFilter});
    }

    public void save(DynamicObject[] dynamicObjects) {
        SERVICE_HELPER.save(dynamicObjects);
    }

    /**
     * 获取活动校准会话相关的多个人才地图名称
     * @param activityId 活动业务id
     * @return  <校准会话id,人才地图名称>
     */
    public Map<String, String> getSessionTalentMapName(Long activityId) {
        LOG.info("CalibrateSessionService.getSessionTalentMapName: the param activityId is {}", activityId);

        QFilter activityFilter = new QFilter("reviewactivity",QCP.equals,activityId);

        // In-progress and ended sessions qualify; waiting sessions are left out of the name map.
        String[] status = {CalibrateSessionStatusEnum.GOING.getCode(),CalibrateSessionStatusEnum.END.getCode()};
        QFilter statusFilter = new QFilter("calibratestatus",QCP.in,Arrays.asList(status));

        DynamicObject[] calibrateSessions = SERVICE_HELPER.query("talentmap,calibratestatus,xaxisdim,yaxisdim",
                new QFilter[]{statusFilter, activityFilter});

        // Sized for the query result, though sessions without a talent map or without both axis
        // names are skipped below.
        Map<String, String> talentMapNameMap = Maps.newHashMapWithExpectedSize(calibrateSessions.length);
        // 人才地图名为  横轴维度+纵轴维度
        for (DynamicObject calibrateSession : calibrateSessions) {
            String talentMapId = calibrateSession.getString("talentmap");
            if (HRStringUtils.isEmpty(talentMapId)) {
                continue;
            }
            String xAxisDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("yaxisdim"));
            if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                // The name is the x-axis name, a plus sign, then the y-axis name, e.g. Performance
                // and Potential give "Performance+Potential". The key is the session id as a
                // string.
                String mapName = MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName);
                long sessionId = calibrateSession.getLong("id");
                talentMapNameMap.put(String.valueOf(sessionId), mapName);
            }
        }
        LOG.info("CalibrateSessionService.getSessionTalentMapName: the result is {}", talentMapNameMap);
        return talentMapNameMap;
    }

    /**
     * Returns a status string instead of throwing. It returns talentMapEmpty when the config or
     * its entry list is empty, success when a waiting session is started, and fail for any other
     * stored status.
     */
    public String beginCalibrate(Long sessionId, DynamicObject talentMapConfig) {
        if (HRObjectUtils.isEmpty(talentMapConfig)){
            LOG.error("CalibrateSessionService.beginCalibrate: param sessionId is {}, talent map is empty", sessionId);
            return "talentMapEmpty";
        }
        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()) {
            LOG.error("CalibrateSessionService.beginCalibrate: param sessionId is {}, talent map is empty", sessionId);
            return "talentMapEmpty";
        }
        // Only the first talent map entry is used; any further entries are ignored.
        DynamicObject mapEntry = talentMapEntry.get(0);
        String mapConfigData = mapEntry.getString("talentmapconfig_tag");
        Long xAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("xaxisdim"));
        Long yAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("yaxisdim"));
        DynamicObjectCollection perCardDims = mapEntry.getDynamicObjectCollection("percarddim");
        // Collects the card dimension ids from the fbasedataid_id of each multi-select row.
        List<Long> perCardDimIds = perCardDims
                .stream()
                .map(dim -> dim.getLong("fbasedataid_id"))
                .collect(Collectors.toList());

        // Reloads the session by id so the status check and the changes apply to the stored
        // record.
        DynamicObject calibrateSession =  SERVICE_HELPER.queryOne("calibratestatus,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag,modifier,modifytime", sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // Starting is allowed only from WAIT_START, so a second call for the same session returns
        // fail and changes nothing.
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();

            calibrateSession.set("modifier",currUserId);
            calibrateSession.set("modifytime",now);
            calibrateSession.set("calibratestatus",CalibrateSessionStatusEnum.GOING.getCode());
            calibrateSession.set("xaxisdim",xAxisDimId);
            calibrateSession.set("yaxisdim",yAxisDimId);
            DynamicObjectCollection perCardDim = calibrateSession.getDynamicObjectCollection("percarddim");
            // New rows are appended to any percarddim rows the stored session already holds.
            for (Long perCardDimId: perCardDimIds) {
                DynamicObject perCardDimObj = perCardDim.addNew();
                perCardDimObj.set("fbasedataid",perCardDimId);
            }
            calibrateSession.set("talentmapconfig_tag",mapConfigData);

            // One saveOne writes status, audit fields, dimensions and configuration together.
            SERVICE_HELPER.saveOne(calibrateSession);
            LOG.info("CalibrateSessionService.beginCalibrate: sessionId is {}, beginCalibrate success", sessionId);
            return "success";
        }
        return "fail";
    }

    /**
     * Ends only a GOING session. Any other status leaves the record untouched and the method
     * returns silently.
     */
    public void finishCalibrate(Long sessionId) {
        DynamicObject calibrateSession =  SERVICE_HELPER.queryOne("calibratestatus,modifier,modifytime", sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())) {
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();

            calibrateSession.set("modifier",currUserId);
            calibrateSession.set("modifytime",now);
            calibrateSession.set("calibratestatus",CalibrateSessionStatusEnum.END.getCode());

            SERVICE_HELPER.saveOne(calibrateSession);
            LOG.info("CalibrateSessionService.beginCalibrate: sessionId is {}, finishCalibrate success", sessionId);
        }
    }




}
