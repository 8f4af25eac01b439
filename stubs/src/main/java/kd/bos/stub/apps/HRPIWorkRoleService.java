/* Stand-in for the person app's (hrmp/hrpi) IHRPIWorkRoleService: direct superiors from its hrpi_empsuprel rows. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRPIWorkRoleService {

    /** Person id -> [{"person.id": superior person id}], from the rows {person, superior} of the persons. */
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject rel : Store.select("hrpi_empsuprel", new QFilter("person", "in", personIds).toArray())) {
            result.computeIfAbsent(rel.getLong("person"), k -> new ArrayList<>())
                    .add(Collections.singletonMap("person.id", rel.getLong("superior")));
        }
        return result;
    }
}
