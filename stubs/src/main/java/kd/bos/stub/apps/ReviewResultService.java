/* Stand-in for the talent-file app's (tdc/tdcs) review-result service IReviewResultService. */
package kd.bos.stub.apps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ReviewResultService {

    /** Stores each record as a tdcs_reviewresult row of its talent file, replacing the row of the same activity, map and person. */
    public void syncReviewResult(List<Map<String, Object>> records) {
        for (Map<String, Object> record : records) {
            for (DynamicObject old : Store.select("tdcs_reviewresult", new QFilter[] {
                    new QFilter("activityid", "=", record.get("activityid")), new QFilter("mapkey", "=", record.get("mapkey")),
                    new QFilter("person", "=", record.get("person"))})) {
                Store.delete("tdcs_reviewresult", old.getPkValue());
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType("tdcs_reviewresult"));
            record.forEach(row::set);
            Store.put(row);
        }
    }
}
