/* Stand-in for the position app's (hrmp/hbpm) service IStandardPositionQueryService. */
package kd.bos.stub.apps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class StandardPositionQueryService {

    /** {"data": [{"boid", "id"} of each hbpm_stposition version in force on the date]}. */
    public Map<String, Object> queryStandardPosition(List<Long> standardPositionIds, Date date) {
        return Collections.singletonMap("data", Versions.inForce("hbpm_stposition", "boid", standardPositionIds, date));
    }
}
