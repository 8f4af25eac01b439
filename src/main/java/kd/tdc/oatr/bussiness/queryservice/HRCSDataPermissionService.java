/*
 * Delegates data-permission checks on oatr_reviewobject to the hrcs IHRCSDataPermissionService
 * through HRMServiceHelper, passing fixed identifier strings along with the user id. One method
 * asks which review object ids a user may access, another returns the user's data rule as a
 * filter, and a batch method repeats the first for each user.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 调用hrcs开放服务
 */
public class HRCSDataPermissionService {

    /**
     * 判断dataId是否满足数据规则
     *
     * @param userId userId
     * @param reviewObjIds 数据标识
     * @return Item: dataId, Value:true=有权限 / false=无权限
     */
    public Map<Long, Boolean> getUserPermissionData(long userId, List<Long> reviewObjIds) {
        // The review object ids travel as an IN filter on id, with an empty map as the last
        // argument. The untyped remote result is cast straight to a Boolean map keyed by data id.
        return (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSDataPermissionService",
                "matchDataRule", new Object[] { userId, "32J2T2KEXE6T", "oatr_reviewobject",
                        "47150e89000000ac",
                        new QFilter[] { new QFilter("id",QCP.in,reviewObjIds) }, Collections.emptyMap() });
    }

    public QFilter getDataRule(long userId) {
        // Uses the same service and identifiers as matchDataRule but sends no filter, and returns
        // the rule itself as a QFilter the caller can add to its own queries.
        return (QFilter) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSDataPermissionService", "getDataRule",
                new Object[] { userId, "32J2T2KEXE6T", "oatr_reviewobject",
                        "47150e89000000ac",
                        Collections.emptyMap() });
    }


    /**
     * 批量获取人员的权限数据
     * @param userIds userId's list
     * @param reviewObjIds 数据标识
     * @return Item: userId, Value:Map<dataId , true=有权限 / false = 无权限>
     */
    public Map<Long, Map<Long, Boolean>> listUserPermissionData(final Set<Long> userIds, final List<Long> reviewObjIds) {
        Map<Long, Map<Long, Boolean>> userPermissionDataMap = Maps.newHashMapWithExpectedSize(userIds.size());

        // Makes one remote call per user, so the cost grows with userIds.size(). Each result is
        // stored under its user id as returned.
        for (Long userId : userIds) {
            Map<Long, Boolean> userPermissionData = getUserPermissionData(userId, reviewObjIds);

            userPermissionDataMap.put(userId, userPermissionData);
        }

        return userPermissionDataMap;
    }

}
