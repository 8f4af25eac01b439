/*
 * Checks through one static helper whether any review plan in oatr_reviewplans matches the filters
 * given.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 评估方案查询服务
 */
public class ReviewPlansQueryService {
    private static final HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplans");

    public boolean isExists(QFilter[] qFilters) {
        return REVIEW_PLAN_HELPER.isExists(qFilters);
    }
}
