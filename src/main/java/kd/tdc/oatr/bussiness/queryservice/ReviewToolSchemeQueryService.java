/*
 * Loads review tool schemes in bulk by id, returning only the listed columns as original data.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;

public class ReviewToolSchemeQueryService {

    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewtoolscheme");

    /**
     * list review tool scheme data by id list
     *
     * @param pkIds
     * @return
     */
    public DynamicObject[] listReviewToolSchemes(List<Long> pkIds) {
        // Skips the database call for an empty id list and returns an empty array instead.
        if (HRCollUtil.isEmpty(pkIds)) {
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", "in", pkIds);
        // entryentity.evaluationitem.id brings back the evaluation item ids of each scheme's entry
        // rows.
        return REPOSITORY.queryOriginalArray("id,createorg,number,name,tooltype,entryentity.evaluationitem.id", new QFilter[]{idFilter});
    }
}
