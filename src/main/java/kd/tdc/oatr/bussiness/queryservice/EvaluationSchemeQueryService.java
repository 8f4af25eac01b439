/*
 * Batch-loads evaluation schemes by primary key. For each scheme it returns the creating org, the
 * dimension's id, number and name, and the evaluation item ids from its entry rows.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;

/**
 * 评估方案查询
 * <p>
 */
public class EvaluationSchemeQueryService {

    /**
     * 仓储访问对象
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper(
            "oatr_evaluationscheme");

    /**
     * 根据主键ID批量获取评估方案
     * 
     * @param pkIds 主键ID
     * @return 评估方案
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> pkIds) {
        // An empty id list returns an empty array right away, so no query with an empty IN filter
        // is sent.
        if (HRCollUtil.isEmpty(pkIds)) {
            return new DynamicObject[] {};
        }

        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        return REPOSITORY.queryOriginalArray(
                "id,createorg,dimension.id,dimension.number,dimension.name,entryentity.evaluationitem.id",
                new QFilter[] { idFilter });
    }

}
