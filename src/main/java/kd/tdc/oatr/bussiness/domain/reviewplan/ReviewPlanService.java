/*
 * Adds a per-plan change to the activitynum count of review plan rows. Each map entry takes a
 * distributed lock on the plan's primary key, rereads the row, adds the change, saves it in its
 * own new transaction, and then releases the lock. Because entries commit one at a time, a failure
 * stops the loop but leaves earlier entries saved.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewPlanService {
    private static final HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplans");

    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> updateActivityReviewPlanNumOfRef) {
        updateActivityReviewPlanNumOfRef.forEach((dynamicObject, updateNum) -> {
            Object pkValue = dynamicObject.getPkValue();
            String lockKey = String.valueOf(pkValue);
            DLock dLock = DLock.create(lockKey, "review activity template num of ref update");
            // If the lock is not obtained within the tryLock timeout of 10000, this throws
            // KDBizException, so concurrent changes to one plan run one after another.
            if (!dLock.tryLock(10000L)) {
                dLock.unlock();
                dLock.close();
                throw new KDBizException("save review activity fail");
            }
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // The row is reread under the lock instead of using the passed object, so the
                    // change applies to the latest stored count; for example, stored 3 with
                    // updateNum -1 saves 2.
                    DynamicObject curObj = REVIEW_PLAN_HELPER.queryOne(dynamicObject.getPkValue());
                    int activityNumOfRef = curObj.getInt("activitynum");
                    curObj.set("activitynum", activityNumOfRef + updateNum);
                    REVIEW_PLAN_HELPER.saveOne(curObj);
                } catch (Exception exception) {
                    // Marking rollback before rethrowing keeps a failed save from committing, and
                    // the outer catch wraps the failure in KDBizException.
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
