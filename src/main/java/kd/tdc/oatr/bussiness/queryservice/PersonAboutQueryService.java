/*
 * Gathers person-related data, mostly through remote calls to HR services via HRMServiceHelper or
 * InvokeHandler: current-version person rows, direct superiors in batches of 500, profile card
 * fields, primary personnel files, person-to-user mappings and employment status. Some methods
 * build on others: getUserPersonMap calls getUserByPersonIds, and getPersonInAndQuit calls
 * listBatchEmployeeByPerson. Empty remote results are handled differently by each method: a logged
 * empty map, a thrown KDBizException, or an empty map with no log.
 */
package kd.tdc.oatr.bussiness.queryservice;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.oatr.bussiness.domain.invoke.InvokeHandler;
import kd.tdc.oatr.bussiness.domain.invoke.InvokeParam;

import org.apache.commons.collections4.MapUtils;

/**
 * 人员相关服务
 * <p>
 */
public class PersonAboutQueryService {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(PersonAboutQueryService.class);

    /**
     * 根据人员ID批量获取人员信息
     *
     * @param personIds 人员ID数组
     * @return 人员信息
     */
    public Map<Long, DynamicObject> getPersonInfo(List<Long> personIds) {
        // A new helper is built on each call instead of being held in a static field.
        HRBaseServiceHelper hrpiPerson = new HRBaseServiceHelper("hrpi_person");

        QFilter isCurFilter = new QFilter("iscurrentversion", QCP.equals, "1");

        // Only current-version rows are kept, and only id and boid are read.
        DynamicObject[] persons = hrpiPerson.queryOriginalArray("id,boid",
                new QFilter[] { new QFilter("id", QCP.in, personIds), isCurFilter });

        // Rows are keyed by id, and if two rows share an id the first one is kept.
        return Arrays.stream(persons)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 远程调用：分批获取人员的直接上级
     *
     * @param personIds 人员ID数组
     * @return 人员直接上级信息
     */
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        // An empty list returns an empty map without any remote call.
        if (CollectionUtils.isEmpty(personIds)) {
            return new HashMap<>(0);
        }

        Map<Long, List<Map<String, Object>>> superiorInfo = Maps.newHashMapWithExpectedSize(personIds.size());
        // queryTimes is size / 500 + 1, and toIdx is clamped to size with Math.min. For example,
        // 1200 ids give 3 calls over index ranges 0–500, 500–1000 and 1000–1200.
        int batchNum = 500;
        int size = personIds.size();
        int queryTimes = size / batchNum + 1;
        int fromIdx = 0;
        int toIdx = Math.min(batchNum, size);
        for (int i = 0; i < queryTimes; i++) {
            // subList is a view over the caller's list, so that list must not be structurally
            // changed while the loop runs.
            List<Long> subPersonIds = personIds.subList(fromIdx, toIdx);
            Map<Long, List<Map<String, Object>>> subSuperiorInfo = (Map<Long, List<Map<String, Object>>>) HRMServiceHelper
                    .invokeBizService("hrmp", "hrpi", "IHRPIWorkRoleService", "getDirectSuperior",
                            new Object[] { subPersonIds });
            // Later batches overwrite earlier entries for the same person id.
            superiorInfo.putAll(subSuperiorInfo);
            fromIdx = toIdx;
            toIdx = Math.min(toIdx + batchNum, size);
        }
        // If every batch came back empty, the outcome is logged and a fresh empty map is returned.
        if (CollectionUtils.isEmpty(superiorInfo)) {
            LOGGER.info("IHRPIWorkRoleService#getDirectSuperior return null");
            return Maps.newHashMap();
        }
        return superiorInfo;
    }

    /**
     * 远程调用：获取人员档案卡片版面的字段信息
     *
     * @param ermanFileIds 人员档案ID数组
     * @return 人员档案卡片版面的字段信息
     */
    public List<Map<String, Object>> getCardFields(List<Long> ermanFileIds) {
        // Unlike the superior lookup, an empty card field list is treated as a failure and thrown
        // as a KDBizException.
        List<Map<String, Object>> maps = (List<Map<String, Object>>) HRMServiceHelper.invokeBizService("hr", "hspm",
                "IHSPMService", "getCardFields", new Object[] { ermanFileIds });
        if (CollectionUtils.isEmpty(maps)) {
            throw new KDBizException("IHSPMService#getCardFields return null");
        }
        return maps;
    }

    /**
     * Asks IHSPMService for each person's primary personnel file, keyed by person id. An empty
     * answer is logged with the input ids and raised as a localized KDBizException, so a
     * successful call never returns an empty map.
     */
    public Map<Long, DynamicObject> listPrimaryErmanFile(List<Long> personIds) {
        Map<Long, DynamicObject> ermanFilesMap = (Map<Long, DynamicObject>) HRMServiceHelper.invokeBizService("hr",
                "hspm", "IHSPMService", "listPrimaryErmanFile", new Object[] { personIds });
        if (CollectionUtils.isEmpty(ermanFilesMap)) {
            LOGGER.info("generatorNotJoinedReviewObject_listPrimaryErmanFile is empty, params is {}", personIds);
            throw new KDBizException(
                    ResManager.loadKDString("查询人员档案失败，请稍后再试或联系管理员。", "PersonAboutQueryService_0",
                            "tdc-oatr-business"));
        }
        return ermanFilesMap;
    }

    /**
     * 根据人员ID批量获取用户
     *
     * @param personIds 人员ID
     * @return 用户ID
     */
    public Map<String, Object> getUserByPersonIds(List<Long> personIds) {
        // The remote service takes a map of criteria, so the person ids go under the "person" key.
        // The raw response map is returned without checks.
        Map<String, List<Long>> queryMap = new HashMap<>(4);
        queryMap.put("person", personIds);
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getUserIdByPersonInfo", new Object[] { queryMap });

    }

    /**
     * 人员ID-用户ID映射
     *
     * @param personIds 人员ID
     * @return key-人员ID value-用户ID
     */
    public Map<Long, Long> getUserPersonMap(List<Long> personIds) {
        Map<String, Object> userRet = getUserByPersonIds(personIds);
        // The response carries a success flag. When it is true, "data" maps each person id to a
        // map that holds the user id under "user".
        Boolean success = (Boolean) userRet.get("success");
        if (success) {
            Map<Long, Map<String, Long>> data = (Map<Long, Map<String, Long>>) userRet.get("data");
            // Each person maps to its user id, or to 0L when its inner map is empty. For example,
            // {1001={user=9}, 1002={}} gives 1001→9 and 1002→0.
            return data.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                Map<String, Long> value = entry.getValue();
                if (MapUtils.isNotEmpty(value)) {
                    return value.get("user");
                }
                return 0L;
            }, (k1, k2) -> k1));
        }
        // On a failed call the person ids are logged and an immutable empty map is returned.
        LOGGER.info("IHRPIPersonService#getUserIdByPersonInfo return fail: {}", personIds);

        return Collections.emptyMap();
    }

    /**
     * 根据人员ID批量获取员工信息
     *
     * @param personIds 人员ID
     * @param qFilter 过滤条件
     * @param attachEntityName 附加实体名
     * @return 员工信息
     */
    public List<Map<String, Object>> listBatchEmployeeByPerson(List<Long> personIds, QFilter qFilter,
                                                               String attachEntityName) {
        // InvokeParam names the target service and method. The ids, the filter and the attached
        // entity name are passed on in that order.
        InvokeParam invokeParam = new InvokeParam("hrmp", "hrpi", "IHRPIEmployeeService",
                "listBatchEmployeeByPerson");
        return (List<Map<String, Object>>) InvokeHandler.getInstance().invokeService(invokeParam, personIds, qFilter,
                attachEntityName);

    }

    /**
     * 人员是否在职状态
     */
    public Map<Long, Boolean> getPersonInAndQuit(List<Long> personIds) {
        // No filter is passed, and hrpi_empentrel is named as the attached entity.
        List<Map<String, Object>> employeeInfos = this.listBatchEmployeeByPerson(personIds, null, "hrpi_empentrel");
        if (CollectionUtils.isEmpty(employeeInfos)) {
            return Collections.emptyMap();
        }
        // Each person id maps to true only when its labrelstatusprd_id equals 1020. If a person id
        // appears twice, the first entry wins.
        return employeeInfos.stream()
                .collect(Collectors.toMap(emp -> (Long) emp.get("person_id"), emp -> (Long) emp.get(
                        "labrelstatusprd_id") == 1020L, (k1, k2) -> k1));
    }

}
