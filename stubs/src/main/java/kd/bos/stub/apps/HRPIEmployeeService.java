/* Stand-in for the person app's (hrmp/hrpi) IHRPIEmployeeService, answered from its stored rows. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRPIEmployeeService {

    /** The rows of the attached entity of the persons (and the filter) as flat maps. */
    public List<Map<String, Object>> listBatchEmployeeByPerson(List<Long> personIds, QFilter qFilter, String attachEntityName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : Store.select(attachEntityName, new QFilter[] {new QFilter("person", "in", personIds), qFilter})) {
            result.add(flat(row));
        }
        return result;
    }

    /** A row as a map, a reference x keyed "x_id" with its id (as the HR services answer). */
    private static Map<String, Object> flat(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : row.rawValues().entrySet()) {
            boolean ref = row.isReference(e.getKey());
            map.put(ref ? e.getKey() + "_id" : e.getKey(), ref ? row.referenceId(e.getKey()) : e.getValue());
        }
        return map;
    }
}
