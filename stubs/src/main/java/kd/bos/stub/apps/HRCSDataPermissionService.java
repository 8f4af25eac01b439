/* Stand-in for the HR permission app's (hrmp/hrcs) IHRCSDataPermissionService: the data rules the caller set. */
package kd.bos.stub.apps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Store;

public class HRCSDataPermissionService {

    /** Id -> whether the user's data rule on the entity takes the row, for the stored rows the filters select. */
    public Map<Long, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
            QFilter[] filters, Map<String, Object> param) {
        QFilter rule = getDataRule(userId, appId, entityNum, permItemId, param);
        Map<Long, Boolean> result = new HashMap<>();
        for (DynamicObject row : Store.select(entityNum, filters)) {
            result.put(row.getLong("id"), rule == null || rule.test(row));
        }
        return result;
    }

    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> param) {
        return PermissionServiceHelper.getDataRule(userId, appId, entityNum, permItemId);
    }
}
