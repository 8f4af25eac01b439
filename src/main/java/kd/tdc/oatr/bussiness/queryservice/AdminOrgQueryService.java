/*
 * Looks up current-version administrative organization data from two entities: structure rows
 * selected by organization ID, and detail rows selected by structure number. Both queries add
 * iscurrentversion = "1", so older version rows never come back.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgQueryService {
    /**
     * Created once when the class loads and shared by every call. There is one helper per entity.
     */
    private static final HRBaseServiceHelper HAOS_ADMINORGDETAIL_HELPER = new HRBaseServiceHelper(
            "haos_adminorgdetail");

    private static final HRBaseServiceHelper HAOS_ADMINORGSTRUCT_HELPER = new HRBaseServiceHelper(
            "haos_adminorgstruct");
    /**
     * 根据ID获取结构分类数据
     */
    public static DynamicObject[] getAdminstructInfos(List<Long> allAdmOrgBoId) {
        //组织架构对象id
        QFilter qFilter = new QFilter("adminorg", QCP.in, allAdmOrgBoId);
        //取组织架构当前版本数据
        QFilter isCurFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // The two filters are combined, so a row must belong to a listed organization and also be
        // the current version. sourcevid is fetched alongside structlongnumber.
        return HAOS_ADMINORGSTRUCT_HELPER.query(
                "id,structlongnumber,sourcevid,adminorg,iscurrentversion",
                new QFilter[] { qFilter, isCurFilter });
    }



    /**
     * 根据结构编码获取行政组织数据
     */
    public static DynamicObject[] getAdminorgInfos(List<String> structnumbers) {
        //结构编码
        QFilter qFilter = new QFilter("structnumber", QCP.in, structnumbers);
        //取组织架构当前版本数据
        QFilter isCurFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // Uses the same current-version rule as the structure query. boid and sourcevid come back
        // alongside id and name, so callers get every identifier of each match.
        return HAOS_ADMINORGDETAIL_HELPER.query(
                "id,name,boid,sourcevid,structnumber,iscurrentversion",
                new QFilter[] { qFilter, isCurFilter });
    }
}
