/* Stand-in for the position app's (hrmp/hbpm) service IPositionService. */
package kd.bos.stub.apps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PositionService {

    /** {"data": {"hisdata": [{"boid", "id"} of each hbpm_positionhr version in force on the date]}}. */
    public Map<String, Object> queryPositionHis(List<Long> positionIds, Date date) {
        return Collections.singletonMap("data",
                Collections.singletonMap("hisdata", Versions.inForce("hbpm_positionhr", "boid", positionIds, date)));
    }
}
