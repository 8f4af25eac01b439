/*
 * Reads and writes review activity templates through one helper bound to the
 * oatr_reviewactivitytpl entity. Saves and single-template queries go straight to the helper.
 * Reference-count updates take a distributed lock per template and run each change in its own new
 * transaction, reading the stored count afresh.
 */
package kd.tdc.oatr.bussiness.domain.activitytpl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估活动模板服务层
 *
 */
public class ReviewActivityTemplateService {

    private static final HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");
    private static final Log LOG = LogFactory.getLog(ReviewActivityTemplateService.class);

    /**
     * 保存评估活动模板
     *
     * @param objects 评估活动模板数据
     */
    public void save(DynamicObject[] objects) {
        BASE_SERVICE_HELPER.save(objects);
    }


    /**
     * 获取评估活动模板
     *
     * @param activityTplId 评估活动模板id
     * @return 评估活动模板动态对象
     */
    public DynamicObject getReviewActivityTemplate(Object activityTplId) {
        // Loads only the id and the three listed fields of the template whose id equals the
        // argument.
        return BASE_SERVICE_HELPER.queryOne("id,perscopefilter_tag,personscopectlstg,contentchangetime",
                new QFilter[]{
                        new QFilter("id", QCP.equals, activityTplId)
                });
    }

    /**
     * 更新评估活动模板被引用次数
     *
     * @param updateActivityNumOfRef key：评估活动模板数据 value：修改引用个数
     */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> updateActivityNumOfRef) {
        updateActivityNumOfRef.forEach((dynamicObject, updateNum) -> {
            Object pkValue = dynamicObject.getPkValue();
            String lockKey = String.valueOf(pkValue);
            // The lock key is the template's primary key as text, so callers updating the same
            // template wait for each other.
            DLock dLock = DLock.create(lockKey, "review activity template num of ref update");
            // Waits up to 10000 milliseconds; if the lock is not obtained a business exception
            // stops the loop and later map entries are not processed.
            if (!dLock.tryLock(10000)) {
                dLock.unlock();
                dLock.close();
                throw new KDBizException("save review activity fail");
            }
            // A new transaction per template means counts written for earlier map entries stay
            // committed if a later entry fails.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // Re-reads the stored row under the lock rather than using the map key's
                    // values; e.g. a stored actusednum of 3 with an update value of -1 is saved as
                    // 2.
                    DynamicObject curObj = BASE_SERVICE_HELPER.queryOne(dynamicObject.getPkValue());
                    int activityNumOfRef = curObj.getInt("actusednum");
                    curObj.set("actusednum", activityNumOfRef + updateNum);
                    BASE_SERVICE_HELPER.saveOne(curObj);
                } catch (Exception exception) {
                    // Rolls back this template's write before rethrowing; the outer catch wraps
                    // the error as a business exception.
                    txHandle.markRollback();
                    throw exception;
                }
            } catch (Exception exception) {
                throw new KDBizException(exception, new ErrorCode("", "save review activity fail"));
            } finally {
                dLock.unlock();
                dLock.close();
            }
        });
    }

}
