/*
 * Looks up data permissions for the user of the current request. Two methods call the "hrcs"
 * business data permission service remotely. The third calls the platform permission helper
 * directly. All three pass the same fixed identifier string and take the user id from
 * RequestContext at call time, so they need an active request context. Each logs its result at
 * info level and returns it. None of them catches exceptions.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class PermissionExternalService {

    private static final Log LOG = LogFactory.getLog(PermissionExternalService.class);

    /**
     * 获取人员管理范围
     * @param entityNumber
     * @param permItemId
     * @param propKey
     * @param customParam
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String permItemId, String propKey, Map<String, Object> customParam) {
        // Arguments go to the remote method by position: current user id, fixed identifier, entity
        // number, permission item, property key and custom parameters. The untyped result is cast
        // to AuthorizedOrgResult.
        AuthorizedOrgResult adminOrgAuthorize = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", entityNumber, permItemId, propKey, customParam});
        LOG.info("IHRCSBizDataPermissionService#getUserAdminOrgs:", adminOrgAuthorize);
        return adminOrgAuthorize;
    }

    /**
     * 获取实体标识 对应权限点 对应 维度字段 的授权结果
     * @param entityNumber
     * @param permItemId
     * @param dimNumber
     */
    public DimValueResult getDimValueResult(String entityNumber, String permItemId, String dimNumber){
        // Same service and leading arguments as getUserAdminOrgs, but the remote method is
        // getEntityDimValue and a dimension number replaces the property key and custom
        // parameters.
        DimValueResult dimValueResult = (DimValueResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getEntityDimValue", new Object[]{RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", entityNumber, permItemId, dimNumber});
        LOG.info("PermissionExternalService#getDimValueResult:", dimValueResult);
        return dimValueResult;
    }

    /**
     * 获取有权限的组织
     * @param entityNumber
     * @param permItemId
     */
    public HasPermOrgResult getAllPermOrgs(String entityNumber, String permItemId){
        String orgViewType = "34";
        boolean mustQuery = true;
        // Unlike the other two methods, this one skips the remote HR service and calls
        // PermissionServiceHelper in-process, passing the fixed view type and the mustQuery flag
        // set above.
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                orgViewType, "32J2T2KEXE6T", entityNumber, permItemId, mustQuery);
        LOG.info("PermissionExternalService#getAllPermOrgs:", hasPermOrgResult);
        return hasPermOrgResult;
    }
}
