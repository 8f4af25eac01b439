/* Stand-in for the job app's (hrmp/hbjm) service IHBJMHisVerService. */
package kd.bos.stub.apps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HBJMHisVerService {

    /** {"data": [{"boid", "id"} of each hbjm_jobhr version in force on the date]}. */
    public Map<String, Object> selectJobHisinfo(List<Long> jobIds, Date date) {
        return Collections.singletonMap("data", Versions.inForce("hbjm_jobhr", "boid", jobIds, date));
    }
}
