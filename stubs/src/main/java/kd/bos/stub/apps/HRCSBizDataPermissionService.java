/* Stand-in for the HR permission app's (hrmp/hrcs) IHRCSBizDataPermissionService: the permitted orgs the caller set. */
package kd.bos.stub.apps;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class HRCSBizDataPermissionService {

    public AuthorizedOrgResult getUserAdminOrgs(long userId, String appId, String entityNum, String permItemId,
            String propKey, Map<String, Object> customParam) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, "34", appId, entityNum, permItemId, true);
        return new AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
    }

    /** The permitted values of an org dimension: all, or the permitted orgs. */
    public DimValueResult getEntityDimValue(long userId, String appId, String entityNum, String permItemId, String dimNumber) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, "34", appId, entityNum, permItemId, true);
        return new DimValueResult(orgs.hasAllOrgPerm(), new ArrayList<Object>(orgs.getHasPermOrgs()));
    }
}
