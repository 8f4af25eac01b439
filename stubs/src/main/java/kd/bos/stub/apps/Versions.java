/* Stand-in for the HR apps' history model: the version rows of business objects in force on a date. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

final class Versions {

    private Versions() {
    }

    /**
     * One {"boid": business object id, "id": version id} per asked id that has a history version row of the entity
     * (iscurrentversion "0", boProp = the id) whose bsed..bsled holds the day of the date.
     */
    static List<Map<String, Object>> inForce(String entity, String boProp, List<Long> ids, Date date) {
        Date day = DateUtils.truncate(date, Calendar.DATE);
        Map<Long, Map<String, Object>> byBoId = new LinkedHashMap<>();
        for (DynamicObject row : Store.select(entity, new QFilter[] {new QFilter(boProp, "in", ids),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<=", day), new QFilter("bsled", ">=", day)})) {
            Map<String, Object> version = new HashMap<>();
            version.put("boid", row.getLong(boProp));
            version.put("id", row.getPkValue());
            byBoId.put(row.getLong(boProp), version);
        }
        return new ArrayList<>(byBoId.values());
    }
}
