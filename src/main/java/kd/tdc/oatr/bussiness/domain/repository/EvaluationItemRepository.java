/*
 * Reads historical versions of evaluation items from oatr_evaluationitem through one shared
 * instance. For each item it picks the single version whose effective period covers a given day.
 */
package kd.tdc.oatr.bussiness.domain.repository;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估项仓储：评估项的历史版本
 */
public class EvaluationItemRepository {

    private static final EvaluationItemRepository INSTANCE = new EvaluationItemRepository();

    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_evaluationitem");

    public static EvaluationItemRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询评估项在某日生效的历史版本：非当前版本、已生效或已失效（不含待生效、临时），生效期间含该日；
     * 每个评估项至多一个（期间重叠时取生效日期最晚的）
     *
     * @param boIds 评估项id
     * @param date 日期
     * @return 历史版本，不为null
     */
    public DynamicObject[] queryHis(List<Long> boIds, LocalDate date) {
        // The date becomes midnight in the JVM default time zone, so the bsed and bsled
        // comparisons use the start instant of that day.
        Date day = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        QFilter[] filters = new QFilter[] {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0"),
            new QFilter("datastatus", "in", new String[] {"1", "2"}), new QFilter("bsed", "<=", day),
            new QFilter("bsled", ">=", day)};
        // Rows arrive with the newest bsed first, so putIfAbsent keeps the latest-starting version
        // for each boid. For example, two overlapping versions of one item starting on day 10 and
        // day 3 leave only the day-10 one. The LinkedHashMap keeps that order in the returned
        // array.
        Map<Long, DynamicObject> hisByBoId = new LinkedHashMap<>();
        for (DynamicObject his : REPOSITORY.query("id,boid,number,name,bsed,bsled", filters, "bsed desc")) {
            hisByBoId.putIfAbsent(his.getLong("boid"), his);
        }
        return hisByBoId.values().toArray(new DynamicObject[0]);
    }
}
