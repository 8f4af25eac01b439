/* Stand-in for the admin-org app's (hrmp/haos) service IHAOSBatchAdminOrgInfoQueryService. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HAOSBatchAdminOrgInfoQueryService {

    /** Per admin org id: {"id": org id, "vid": its haos_adminorghr version in force on the date}. */
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> adminOrgIds, Date date) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> version : Versions.inForce("haos_adminorghr", "boid", adminOrgIds, date)) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", version.get("boid"));
            info.put("vid", version.get("id"));
            result.put(String.valueOf(version.get("boid")), info);
        }
        return result;
    }

    /** The orgs below the given ones: current haos_adminorgstruct rows whose long number extends theirs. */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<DynamicObject> structs = Store.select("haos_adminorgstruct", new QFilter("iscurrentversion", "=", "1").toArray());
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject parent : structs) {
            if (orgIds.contains(parent.getLong("adminorg_id"))) {
                for (DynamicObject struct : structs) {
                    if (struct.getString("structlongnumber").startsWith(parent.getString("structlongnumber") + "!")) {
                        result.add(Collections.singletonMap("orgId", struct.getLong("adminorg_id")));
                    }
                }
            }
        }
        return result;
    }
}
