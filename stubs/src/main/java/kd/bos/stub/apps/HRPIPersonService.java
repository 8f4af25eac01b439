/* Stand-in for the person app's (hrmp/hrpi) service IHRPIPersonService: person-user relations from its hrpi_perusrrel rows. */
package kd.bos.stub.apps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRPIPersonService {

    /** {"success": true, "data": person id -> {"user": user id}} for the persons of param "person". */
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> param) {
        return relations("person", "user", param.get("person"));
    }

    /** {"success": true, "data": user id -> {"person": person id}}. */
    public Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        return relations("user", "person", userIds);
    }

    private static Map<String, Object> relations(String from, String to, List<Long> ids) {
        Map<Long, Map<String, Long>> data = new HashMap<>();
        for (DynamicObject rel : Store.select("hrpi_perusrrel", new QFilter[] {new QFilter(from, "in", ids)})) {
            data.put(rel.getLong(from), Collections.singletonMap(to, rel.getLong(to)));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
