/* Stand-in for the HR platform's DynamicObject property helpers (null-safe reads). */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {

    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    public static String getName(DynamicObject obj) {
        return obj == null ? null : obj.getString("name");
    }

    public static String getString(DynamicObject obj, String property) {
        return obj == null ? null : obj.getString(property);
    }
}
