/*
 * Reads calibration session records from oatr_calibratesession through one shared helper: single
 * and batch lookups by primary key, ended sessions for a talent map, a total count and a raw
 * DataSet query. The methods keep no state beyond the static helper and the algo key, so they can
 * be called in any order.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 校准会话查询
 * <p>
 */
public class CalibrateSessionQueryService {
    /**
     * 校准会话实体类型
     */
    private static final HRBaseServiceHelper SERVICE_HELPER =
            new HRBaseServiceHelper("oatr_calibratesession");
    /**
     * 查询DataSet时使用的AlgoKey
     */
    private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService";

    /**
     * 根据主键ID获取校准会话
     *
     * @param pkId 主键ID
     * @return 校准会话
     */
    public DynamicObject getCalibrateSession(final Long pkId) {
        // Selects a wider field list than the batch lookup, adding calibratepersonnum and
        // modifytime, and returns one object for the given key.
        return SERVICE_HELPER.queryOne(
                "id,reviewactivity,talentmap,calibratestatus,organizers,calibratereason,calibratepersonnum,writeway,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag,modifytime", pkId);
    }

    /**
     * 根据主键ID批量获取校准会话
     *
     * @param pkIds 主键ID
     * @return 校准会话
     */
    public DynamicObject[] listCalibrateSession(final List<Long> pkIds) {

        final QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        // Unlike the single lookup, calibratepersonnum and modifytime are not fetched, so callers
        // that need them must use getCalibrateSession.
        return SERVICE_HELPER
                .query("id,reviewactivity,talentmap,calibratestatus,organizers,calibratereason,"
                        + "writeway,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag", new QFilter[] { idFilter });
    }


    /**
     * 根据人才地图获取状态为C的校准会话
     *
     * @param talentMap 人才地图
     * @return 校准会话（原始数据）
     */
    public DynamicObject[] listCalibrateSessionByTalentMap(String talentMap){
        QFilter talentMapFilter = new QFilter("talentmap", QCP.equals, talentMap);
        // Only sessions whose status equals the END enum code match, whatever their review
        // activity.
        QFilter calibrateStatusFilter = new QFilter("calibratestatus", QCP.equals, CalibrateSessionStatusEnum.END.getCode());

        // Unlike the other lookups, this one uses queryOriginalArray and reads only the five
        // listed fields.
        return SERVICE_HELPER
                .queryOriginalArray("id,reviewactivity,talentmap,calibratestatus,modifytime", new QFilter[] { talentMapFilter,calibrateStatusFilter });
    }

    /**
     * 获取所有的校准会话数量
     *
     * @return 所有的校准会话数量
     */
    public int countCalibrateSession() {
        // An empty filter array applies no condition, so every session row of the entity is
        // counted.
        return SERVICE_HELPER.count(SERVICE_HELPER.getEntityName(), new QFilter[0]);
    }

    /**
     * 根据过滤条件获取查询结果
     *
     * @param field 指定字段
     * @param filters 过滤条件
     * @param orderBy 排序
     * @param limit 返回行数上限
     * @return DataSet结果集
     */
    public DataSet queryDataSet(final String field, final QFilter[] filters, final String orderBy,
                                final int limit) {
        // ALGO_KEY tags the DataSet query with this class name, and limit caps the number of rows.
        // The returned DataSet is left open for the caller.
        return SERVICE_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }

}
