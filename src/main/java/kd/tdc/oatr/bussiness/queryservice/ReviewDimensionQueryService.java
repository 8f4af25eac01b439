/*
 * Looks up review dimensions in oatr_reviewdimension by id list, primary key or number, reading
 * only id, number and name.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 评估维度查询服务
 */
public class ReviewDimensionQueryService {
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewdimension");

    public List<DynamicObject> getReviewDimensions(List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] reviewDimensions = REPOSITORY.query("id,number,name", new QFilter[]{idFilter});
        // A null or empty result becomes a new empty list, so callers get a list they can always
        // add to.
        return reviewDimensions != null && reviewDimensions.length != 0 ? Lists.newArrayList(Arrays.asList(reviewDimensions)) : Lists.newArrayListWithCapacity(0);
    }

    public DynamicObject getReviewDimension(Long pkId) {
        // A null or zero id returns null without a query.
        return pkId != null && pkId != 0L ? REPOSITORY.queryOne("id,number,name", pkId) : null;
    }

    public DynamicObject getReviewDimension(String number) {
        // An empty number returns null without a query; otherwise the number must match exactly.
        return HRStringUtils.isEmpty(number) ? null : REPOSITORY.queryOne("id,number,name", new QFilter("number", "=", number));
    }
}
