/* Stand-in for the talent-pool app's (tdc/talp) service ITALPService. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class TALPService {

    /**
     * Stores each recommended talent as a talp_talentrecommend row of its pool (a talp_talentpool row; an unknown
     * pool throws before any is stored) and answers {"success": true, "data": ids of the stored rows}.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> saveTalentRecommend(Map<String, Object> param) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) param.get("data")) {
            if (Store.get("talp_talentpool", item.get("recommendintopool")) == null) {
                throw new KDBizException("no talent pool " + item.get("recommendintopool"));
            }
            DynamicObject row = new DynamicObject(new DynamicObjectType("talp_talentrecommend"));
            row.set("org", param.get("org"));
            row.set("recommendsource", param.get("recommendsource"));
            item.forEach(row::set);
            rows.add(row);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(Store.put(row).getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", ids);
        return result;
    }
}
