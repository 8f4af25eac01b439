/* Stand-in for the admin-org app's (hrmp/haos) service IHAOSBatchAdminOrgStructQueryService. */
package kd.bos.stub.apps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HAOSBatchAdminOrgStructQueryService {

    /** Per admin org id: {"id": org id, "adminorgstructvid": its haos_adminorgstruct version in force on the date}. */
    public Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> adminOrgIds, Date date, Boolean withHis) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> version : Versions.inForce("haos_adminorgstruct", "adminorg", adminOrgIds, date)) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", version.get("boid"));
            info.put("adminorgstructvid", version.get("id"));
            result.put(String.valueOf(version.get("boid")), info);
        }
        return result;
    }
}
