/*
 * Fetches evaluation item rows by primary key, together with the id, number and name of each row's
 * linked capacity item, through one shared helper.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 底层维度查询服务
 */
public class EvaluationItemQueryService {

    /**
     * 仓储访问对象
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper(
            "oatr_evaluationitem");

    /**
     * 查询底层维度
     * 
     * @param pkIds 主键ID
     * @return 底层维度
     */
    public DynamicObject[] queryEvaluationItem(List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);

        // Dotted fields pull the linked capacity item's columns into the same row, so no second
        // query is needed.
        return REPOSITORY.queryOriginalArray("id,capacityitem.id,capacityitem.number,capacityitem.name",
                new QFilter[] { idFilter });
    }

}
