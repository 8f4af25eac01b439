/*
 * Keeps one business-data row in oatr_businessdatalist per user and review activity, creating it
 * only on first need. The existence check and the insert both run in required transactions, so the
 * check joins the insert's transaction.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @desc:评估业务数据领域服务
 * 
 **/
public class ReviewBusinessDataListService {
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_businessdatalist");
    /**
     * @desc: 如果没有数据，则生成业务数据
     */
    public void generateData(long userId, long activityId) {
        // The check and the insert share this transaction. Any exception marks it for rollback
        // before being rethrown, so a failed save leaves no partial row.
        try (TXHandle txHandle = TX.required("ReviewBusinessDataListService")) {
            try {
                if (!this.haveBusinessData(Collections.singletonList(userId), activityId)) {
                    DynamicObject dynamicObject = REPOSITORY.generateEmptyDynamicObject();
                    dynamicObject.set("user", userId);
                    dynamicObject.set("reviewactivity", activityId);
                    REPOSITORY.saveOne(dynamicObject);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * @desc: 是否存在业务数据
     * @param userIdList 用户ID列表
     * @param activityId 活动ID
     * @return: boolean
     */
    public boolean haveBusinessData(List<Long> userIdList, long activityId) {
        // Returns true when at least one listed user already has a row for this activity. Under
        // required propagation, a call from generateData runs inside that caller's transaction.
        try (TXHandle txHandle = TX.required("ReviewBusinessDataListService.haveBusinessData")) {
            // 构造查询过滤条件
            QFilter qFilter = new QFilter("user", "in", userIdList);
            qFilter.and(new QFilter("reviewactivity", "=", activityId));

            // 查询是否存在
            return QueryServiceHelper.exists(REPOSITORY.getEntityName(),qFilter.toArray());
        }
    }


}
