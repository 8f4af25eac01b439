/*
 * Reads online calibration rows, which link a person, review object, review activity and
 * calibration session to a calibrated result and the value before calibration. Lookups go by
 * session, by primary key, or by review object and session together, mostly as original arrays
 * with dotted fields for the linked records. queryCalibrationSessionAdjustNum runs a DataSet
 * pipeline: it loads the sessions' rows, keeps those whose result was changed, groups them by
 * session and counts them. All methods share one static helper and keep no per-call state.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 在线校准查询服务
 * <p>
 */
public class OnlineCalibrationQueryService {

    /**
     * Bound to oatr_onlinecalibration and created once for the whole class.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper(
            "oatr_onlinecalibration");

    /**
     * 获取在线校准原始数据
     *
     * @param calibrateSessionId 校准会话ID
     * @return 在线校准
     */
    public DynamicObject[] getOnlineCalibrationOriginalData(final Long calibrateSessionId) {
        QFilter sessionIdFilter = new QFilter("calibratesession", QCP.equals, calibrateSessionId);
        // Filtering on calibratesession matches the session's id. It returns every person
        // calibrated in that session with before and after values and the linked activity and
        // session names.
        return SERVICE_HELPER.queryOriginalArray(
                "id,person.id,person.number,person.name,person.headsculpture,calibrateresult,calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,"
                        + "reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.number",
                new QFilter[] { sessionIdFilter });
    }

    /**
     * 获取在线校准原始数据
     *
     * @param  pkIds 主键ID
     * @return 在线校准
     */
    public DynamicObject[] listOnlineCalibrationOriginalData(final List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        // Uses the same field list as the by-session query, so callers get the same row shape
        // whichever key they start from.
        return SERVICE_HELPER.queryOriginalArray(
                "id,person.id,person.number,person.name,person.headsculpture,calibrateresult,calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,"
                        + "reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.number",
                new QFilter[] { idFilter });

    }

    /**
     * 获取在线校准关联的评审对象
     *
     * @param  pkIds 主键ID
     * @return 在线校准
     */
    public DynamicObject[] listOnlineCalibrationReviewObjId(final List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        // Reads only the id and the linked review object id, for callers that need just that
        // mapping.
        return SERVICE_HELPER.queryOriginalArray(
                "id,reviewobject.id",
                new QFilter[] { idFilter });
    }

    /**
     * 获取在线校准
     *
     * @param  pkId ID
     * @return 在线校准
     */
    public DynamicObject getOnlineCalibration(final Long pkId) {
        QFilter idFilter = new QFilter("id", QCP.in, pkId);
        // Adds employee.id, which the list queries leave out, and returns a single original row.
        return SERVICE_HELPER.queryOriginalOne(
                "id,reviewobject.id,person.id,employee.id,calibrateresult,calibratereason,calibratebefore",
                new QFilter[] { idFilter });
    }

    /**
     * 人员是否已存在在线校准
     *
     * @param calSessionId 校准会话ID
     * @param personId 人员ID
     * @return 是否已存在在线校准，true-存在 false-不存在
     */
    public boolean isOnlinePersonExists(final Long calSessionId, final Long personId) {
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals,
                calSessionId);

        QFilter personFilter = new QFilter("person.id", QCP.equals, personId);

        // Both filters must match, so the check is true only if this person already has a row in
        // this session. The dotted id paths compare the linked records' keys.
        return SERVICE_HELPER.isExists(new QFilter[] { sessionFilter, personFilter });
    }

    /**
     * 根据评审对象和校准会话获取在线校准
     *
     * @param reviewObjectIds 评审对象ID
     * @param sessionIds 校准会话ID
     * @return 在线校准
     */

    public DynamicObject[] listOnlineCalibrationByReviewObject(final List<Long> reviewObjectIds,
                                                              final List<Long> sessionIds) {
        QFilter idFilter = new QFilter("reviewobject", QCP.in, reviewObjectIds);

        QFilter sessionFilter = new QFilter("calibratesession", QCP.in, sessionIds);

        // Both IN filters apply together, so a row must belong to a listed review object and a
        // listed session. The field list adds calibratesession.modifytime to what the other list
        // queries read.
        return SERVICE_HELPER.queryOriginalArray(
                "id,person.id,person.number,person.name,person.headsculpture,calibrateresult,calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,"
                        + "reviewobject.id,calibratesession.id,calibratesession.name,calibratesession.number,calibratesession.modifytime",
                new QFilter[] { idFilter, sessionFilter });

    }

    /**
     * 查询在线校准的校准结果和校准前数据不一致的，按校准会话分组和数量
     *
     * @param sessionIds 校准会话ID
     * @return 在线校准的校准结果和校准前数据不一致的数量
     */
    public Map<Long, Integer> queryCalibrationSessionAdjustNum(final List<Long> sessionIds) {
        // Sized by the number of sessions requested. Sessions with no adjusted rows never get an
        // entry, so callers should treat a missing key as zero.
        Map<Long, Integer> resultMap = new HashMap<>(sessionIds.size());
        // 先查会话内所有关联的在线校准数据
        QFilter sessionFilter = new QFilter("calibratesession", QCP.in, sessionIds);
        // The class name serves as the algo key for this DataSet.
        DataSet dataSet = SERVICE_HELPER.queryDataSet(this.getClass().getName(),
                "id,calibratesession,calibrateresult,calibratebefore", new QFilter[] { sessionFilter });
        // Closing here releases the empty DataSet, because the close calls at the end are not
        // reached on this path.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return resultMap;
        }
        // 按照校准结果和校准前数据不一致过滤
        dataSet = dataSet.filter(new FilterFunction() {
            private static final long serialVersionUID = 152330357246737052L;

            @Override
            public boolean test(Row row) {
                String calibrateBefore = row.getString("calibratebefore");
                String calibrateResult = row.getString("calibrateresult");
                // 校准结果不为空，且二者不相等，即为校准结果有调整
                return HRStringUtils.isNotEmpty(calibrateResult)
                        && !HRStringUtils.equals(calibrateBefore, calibrateResult);
            }
        });
        // 按校准会话分组
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "calibratesession" });
        // "count" names the column that the loop below reads back with getInteger.
        groupbyDataSet = groupbyDataSet.count("count");
        DataSet dataSetResult = groupbyDataSet.finish();
        // Each result row holds one session id and its count of adjusted rows.
        for (Row row : dataSetResult) {
            Long sessionId = row.getLong("calibratesession");
            Integer count = row.getInteger("count");
            resultMap.put(sessionId, count);
        }
        // Both the filtered set and the grouped result are closed after the counts have been
        // copied into the map.
        dataSet.close();
        dataSetResult.close();

        return resultMap;
    }

}
