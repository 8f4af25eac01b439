/* Stand-in for the platform's org service: the root org is the stored bos_org row without a parent. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (org.getLong("parent") == 0L) {
                return org.getLong("id");
            }
        }
        throw new IllegalStateException("no root org (bos_org row without parent) is stored");
    }
}
