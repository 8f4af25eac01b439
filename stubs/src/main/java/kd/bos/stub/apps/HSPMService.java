/* Stand-in for the person-file app's (hr/hspm) service IHSPMService, answered from its hspm_ermanfile rows. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HSPMService {

    /** Person id -> the person's primary file. */
    public Map<Long, DynamicObject> listPrimaryErmanFile(List<Long> personIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject file : Store.select("hspm_ermanfile",
                new QFilter[] {new QFilter("person", "in", personIds), new QFilter("isprimary", "=", "1")})) {
            result.put(file.getLong("person"), file);
        }
        return result;
    }

    /** The card fields of the files: person_id, position_id, job_id, adminorg_id, stdposition_id. */
    public List<Map<String, Object>> getCardFields(List<Long> ermanFileIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject file : Store.select("hspm_ermanfile", new QFilter[] {new QFilter("id", "in", ermanFileIds)})) {
            Map<String, Object> fields = new HashMap<>();
            for (String field : new String[] {"person", "position", "job", "adminorg", "stdposition"}) {
                fields.put(field + "_id", file.get(field));
            }
            result.add(fields);
        }
        return result;
    }
}
