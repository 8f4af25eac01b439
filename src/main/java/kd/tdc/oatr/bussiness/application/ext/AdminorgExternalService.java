/*
 * Fetches every subordinate organization of a batch of organization ids as of a given date by
 * invoking the batch admin-org query service in the "haos" HR service. The remote result is cast
 * to a list of maps. Any failure is logged with its message and stack trace, then rethrown
 * unchanged.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class AdminorgExternalService {

    private static final Log LOG = LogFactory.getLog(AdminorgExternalService.class);

    /**
     * 批量获取所有下级组织
     * @param orgIdList 组织id
     * @param date 时间点
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date date) {
        // This empty list is only a default; the remote result replaces it, and on failure the
        // exception propagates so it is never returned.
        List<Map<String, Object>> allSubOrg = new ArrayList<>(10);
        try {
            allSubOrg = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                    "haos", "IHAOSBatchAdminOrgInfoQueryService",
                    "batchGetAllSubOrg", new Object[]{orgIdList, date});
        } catch (Exception exp) {
            LOG.error("kd.tdc.oatr.bussiness.application.ext.AdminorgExternalService.batchGetAllSubOrg error:{}", exp.getMessage(), exp);
            throw exp;
        }
        return allSubOrg;
    }
}
