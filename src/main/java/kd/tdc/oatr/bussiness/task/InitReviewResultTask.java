/*
 * Repairs finished review activities, then syncs their results. updateReviewActivityFinishTime
 * runs first and fills a missing finish time from the modify time. For finished calibration
 * sessions, it then finds which session last touched each review object on each talent map, and
 * writes that session into the object's map entries that lack one. syncReviewResult afterwards
 * passes the ids of all finished activities to the application service. Each step creates its own
 * HR service helpers.
 */
package kd.tdc.oatr.bussiness.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 补充已完成盘点活动的完成时间、校准会话并同步盘点结果的后台任务
 */
public class InitReviewResultTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);

    private final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Finish times and session links are written before the sync runs.
        updateReviewActivityFinishTime();
        syncReviewResult();
    }

    /**
     * 自动同步盘点结果
     */
    private void syncReviewResult() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // Only activities in the END status are passed on for syncing.
        QFilter statusFilter = new QFilter("activitystatus","=",ActivityStatusEnum.END.getCode());

        DynamicObject[] activities = serviceHelper.query("id",new QFilter[]{statusFilter});
        // With no finished activity, the application service is not called.
        if (HRArrayUtils.isEmpty(activities)) {
            log.info("InitReviewResultTask activity is empty.");
            return;
        }
        List<Long> activityIds = Arrays.stream(activities).map(activity -> activity.getLong("id")).collect(Collectors.toList());
        log.info("InitReviewResultTask param: activityIds = {}", activityIds);
        reviewApplicationService.syncReviewResult(activityIds);

    }

    private void updateReviewActivityFinishTime() {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        QFilter actStatusFilter = new QFilter("activitystatus","=",ActivityStatusEnum.END.getCode());
        // Only finished activities without a finish time are loaded, so later runs leave
        // already-filled rows alone.
        QFilter finishTimeFilter = new QFilter("finishtime","is null",null);
        DynamicObject[] activities = serviceHelper.query("id,finishtime,modifytime", new QFilter[]{actStatusFilter,finishTimeFilter});
        if(HRArrayUtils.isEmpty(activities)){
            return;
        }
        List<DynamicObject> updateActivities = Lists.newArrayListWithExpectedSize(activities.length);
        for (DynamicObject activity : activities) {
            Date finishTime = activity.getDate("finishtime");
            if (finishTime==null){
                // Older records get their last modify time as their finish time.
                activity.set("finishtime", activity.getDate("modifytime"));// 旧数据补充
                updateActivities.add(activity);
            }
        }
        serviceHelper.update(updateActivities.toArray(new DynamicObject[0]));// 更新数据
        // 根据在线盘点获取最新盘点时间-----------------------------------------------------
        serviceHelper = new HRBaseServiceHelper("oatr_calibratesession");
        QFilter statusFilter = new QFilter("calibratestatus", "=",CalibrateSessionStatusEnum.END.getCode());
        // Only sessions whose calibration status is END count. Each session's talentmap value is
        // the map key later matched against review object entries.
        DynamicObject[] sessionObjs = serviceHelper.query("number,reviewactivity,talentmap", new QFilter[]{statusFilter});
        List<Long> sessionIds = Arrays.stream(sessionObjs).map(sessionObj -> sessionObj.getLong("id")).collect(Collectors.toList());
        // The merge function keeps the first value if a session id repeats, which avoids toMap's
        // duplicate-key exception.
        Map<Long, String> talentMapKeyMap = Arrays.stream(sessionObjs).collect(Collectors.toMap(sessionObj -> sessionObj.getLong("id"), sessionObj -> sessionObj.getString("talentmap"), (v1, v2) -> v1));
        HRBaseServiceHelper onlineServiceHelper = new HRBaseServiceHelper("oatr_onlinecalibration");
        QFilter sessionFilter = new QFilter("calibratesession", "in", sessionIds);
        DynamicObject[] onlineObjs = onlineServiceHelper.query("reviewactivity,calibratesession,reviewobject,modifytime",
                new QFilter[]{sessionFilter});
        // Both maps share one composite key: activity id, talent map key and review object id
        // concatenated, so 12, "A" and 34 give "12A34". sessionIdDateMap holds the latest modify
        // time seen for a key, and sessionIdMap holds the session that produced it.
        Map<String,Long> sessionIdMap = Maps.newHashMapWithExpectedSize(onlineObjs.length);
        Map<String,Long> sessionIdDateMap = Maps.newHashMapWithExpectedSize(onlineObjs.length);
        for (DynamicObject onlineObj : onlineObjs) {
            Date modifyTime = onlineObj.getDate("modifytime");
            long actId = onlineObj.getLong("reviewactivity.id");
            long sessionId = onlineObj.getLong("calibratesession.id");
            String mapKey = talentMapKeyMap.get(sessionId);
            long reviewObjId = onlineObj.getLong("reviewobject.id");
            String key = actId + mapKey + reviewObjId;
            Long time = sessionIdDateMap.get(key);
            // An equal or later modify time replaces the stored one, so among ties the row read
            // last wins.
            if (time == null || time <= modifyTime.getTime()) {
                sessionIdDateMap.put(key, modifyTime.getTime());
                sessionIdMap.put(key, sessionId);
            }
        }
        // 获取盘点对象数据
        List<Long> reviewObjectIds = Arrays.stream(onlineObjs).map(onlineObj -> onlineObj.getLong("reviewobject.id")).distinct().collect(Collectors.toList());
        HRBaseServiceHelper objectServiceHelper = new HRBaseServiceHelper("oatr_reviewobject");
        // The ids were made distinct above, so each review object is loaded once even if several
        // online calibration rows point to it.
        QFilter idFilter = new QFilter("id", "in", reviewObjectIds);
        DynamicObject[] reviewObjects = objectServiceHelper.query("id,reviewactivity,reviewstatus,talentfile,talentfile.employee,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,entryentity_map.calibratesession",
                new QFilter[]{idFilter});
        for (DynamicObject reviewObject : reviewObjects) {
            long actId = reviewObject.getLong("reviewactivity.id");// 考察活动
            long reviewObjId = reviewObject.getLong("id");
            DynamicObjectCollection entryEntityMap = reviewObject.getDynamicObjectCollection("entryentity_map");
            for (DynamicObject entry : entryEntityMap) {
                long sId = entry.getLong("calibratesession.id");
                // Entries already linked to a session keep that link; only entries with session id
                // 0 are filled.
                if (sId != 0){
                    continue;
                }
                String mapKey = entry.getString("mapkey");
                String key = actId + mapKey + reviewObjId;
                // The key is rebuilt the same way as above, so the entry receives the session
                // chosen for its activity, map and object. With no match, null is set.
                Long sessionId = sessionIdMap.get(key);
                entry.set("calibratesession", sessionId);
            }
        }
        // Saves every loaded review object, including those where no entry changed.
        objectServiceHelper.update(reviewObjects);
    }
}
